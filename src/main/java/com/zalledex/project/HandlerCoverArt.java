/*
 * Shows the album cover for a song in an ImageView, reading a cover.jpg from the song's folder
 * when it holds data and otherwise clearing the image and starting DownloadCoverArt with the
 * artist, album and song path. run touches the ImageView directly, so it needs the thread that
 * owns that view.
 */
package com.zalledex.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;

public class HandlerCoverArt implements Runnable{

	private String TAG = "ZalleDex DownloadCoverArt File...";
	private String artist, albumName, dirPath;
	private ImageView imgView;
	private Context c;
	
	public HandlerCoverArt(Context context, ImageView playerImg,
			String artistName, String album, String filePath) {
		this.c = context;
		this.imgView = playerImg;
		this.artist = artistName;
		this.albumName = album;
		this.dirPath = filePath;
	}
	
	@Override
	public void run() {
		
		// The cover is kept in the song's folder; DownloadCoverArt takes the song's path itself.
		String folder = dirPath.substring(0, dirPath.lastIndexOf("/"));
        File file = new File(folder + "/cover" + ".jpg");


		// A cover of one byte or less is treated as missing and fetched again.
		if(file.exists() && file.length() > 1) {

			try {
				Bitmap bm = ScaleResizeBitmap.work(file);
                imgView.setImageBitmap(bm);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}else{
			// The old cover is cleared first so no other song's image stays shown while the
			// download runs.
			imgView.setImageBitmap(null);
			DownloadCoverArt downloadImg = new DownloadCoverArt(c, imgView);
            downloadImg.execute(this.artist, albumName, dirPath);
		}
	}
}
