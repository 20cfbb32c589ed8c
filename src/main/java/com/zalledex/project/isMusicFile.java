/*
 * Decides from a file name's extension whether it counts as a playable media file.
 */
package com.zalledex.project;

public class isMusicFile {

	static boolean check(String filename) {

		boolean isMusic = false;
		
		String songTitleName, ext;

		songTitleName = filename.toLowerCase().trim();

		// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so "README" yields
		// the whole name "readme" and returns false.
		ext = songTitleName.substring(songTitleName.lastIndexOf(".") + 1, songTitleName.length());
		
		if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("txt"))
			isMusic = false;
		else if (ext.equals("mp3"))
			isMusic = true;
		else if (ext.equals("m4a"))
			isMusic = true;
		else if (ext.equals("mp4"))
			isMusic = true;
		else if (ext.equals("wav"))
			isMusic = true;
		else if (ext.equals("wma"))
			isMusic = true;
		else if (ext.equals("avi"))
			isMusic = true;

		return isMusic;
	}
}
