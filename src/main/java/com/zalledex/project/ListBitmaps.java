/*
 * Picks a placeholder icon for a file from the extension of its name and shows it in a list row.
 * worker stores its arguments in fields and asks checker for one of four categories. It then
 * clears the ImageView, decodes the matching drawable, and both displays it and writes it into the
 * shared bitmap list at the given position, so that list holds each row's current icon.
 */
package com.zalledex.project;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class ListBitmaps {

	private Context context;
	private ArrayList<Bitmap> bitmaps;
	private ImageView currentView;
	private int pos;

    public void worker(String thisFileName, Context mContext, Activity activity, View convertView, ArrayList<Bitmap> list, int position){
    	context = mContext;
    	// The cast throws ClassCastException if convertView is not an ImageView; that happens
    	// outside the try, so it reaches the caller.
    	currentView = (ImageView) convertView;
		bitmaps = list;
		pos = position;

		String checkExtension = checker(thisFileName);

		// Cleared first so a reused row view shows no stale icon if decoding below fails.
		currentView.setImageBitmap(null);
	     // display different image for different type of file
	     try{
		     if (checkExtension.equals("undefined")) {
		    	 Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, null);
		        currentView.setImageBitmap(bmp);
		        // set needs pos within the list's size; an IndexOutOfBoundsException is caught and
		        // printed below, after the view already shows the icon.
		        bitmaps.set(pos, bmp);
		     }
		     else if (checkExtension.equals("music")) {
	    	 	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.music, null);

		        currentView.setImageBitmap(bmp);
		        bitmaps.set(pos, bmp);
		     }
		     else if (checkExtension.equals("text")) {
	    	 	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.text, null);
		        currentView.setImageBitmap(bmp);
		        bitmaps.set(pos, bmp);
		     }
		     else if (checkExtension.equals("image")) {
	    	 	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.image, null);
		        currentView.setImageBitmap(bmp);
		        bitmaps.set(pos, bmp);
		     }
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

    public String checker(String thisFilename) {
    	String extension = thisFilename.toLowerCase();
    	// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
    	// is kept: "readme" falls through to undefined, while "Song.MP3" gives "mp3", hence music.
    	extension = extension.substring(extension.lastIndexOf(".") + 1, extension.length());
    	String check;
    	// images
    	if (extension.equals("png")) {
    	  check = "image";
    	} else if (extension.equals("jpg")) {
    	  check = "image";
    	} else if (extension.equals("jpeg")) {
    	  check = "image";
    	} 
    	// text
    	else if (extension.equals("txt")) {
    	  check = "text";
    	} else if (extension.equals("pdf")) {
    	  check = "text";
    	} else if (extension.equals("doc")) {
    	  check = "text";
    	} else if (extension.equals("docx")) {
    	  check = "text";
    	} 
    	// audio - video
    	else if (extension.equals("mp3")) {
    	  check = "music";
    	} else if (extension.equals("m4a")) {
    	  check = "music";
    	} else if (extension.equals("mp4")) {
    	  check = "music";
    	} else if (extension.equals("wav")) {
    	  check = "music";
    	} else if (extension.equals("wma")) {
    	  check = "music";
    	} else if (extension.equals("avi")) {
    	  check = "music";
    	} else {
    	  check = "undefined";
    	}
    	return (check);
	}
}
