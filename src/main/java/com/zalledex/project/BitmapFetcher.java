/*
 * Picks a placeholder icon for one list entry from a file name's extension, then shows it in an
 * ImageView and stores it in a shared bitmap list. onPreExecute cancels the task when Wi-Fi is
 * down, so onPostExecute never runs. doInBackground maps the extension to a category string.
 * onPostExecute, on the UI thread, decodes the drawable for that category, sets it on the view and
 * writes it into the list at pos.
 */
package com.zalledex.project;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class BitmapFetcher extends AsyncTask<String, Integer, String> {
	
	String TAG = "BitmapFetcher";
	Context c;
	ArrayList<Bitmap> bm;
	ImageView currentView;
	Bitmap bitmap=null;
	int currentViewID;
	int pos;
	
	public BitmapFetcher(Context applicationContext, Activity activity, View view, ArrayList<Bitmap> list, int position) {
		c = applicationContext;
		currentView = (ImageView) view;
		bm = list;
		pos = position;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (!ConnectionChecker.checkConnection(c)) {		
			this.cancel(true);
		}
	}
	
	protected String doInBackground(String... params) {
		// Lower-casing makes the match case-insensitive, so "Song.MP3" yields ext "mp3". A name
		// with no dot gives lastIndexOf -1, so the whole name becomes ext and ends as "undefined".
		String songTitleName = params[0].toLowerCase();
		String ext = songTitleName.substring(songTitleName.lastIndexOf(".")+1,
				songTitleName.length());
		String ch;
		
		if (ext.equals("png"))
			ch="image";
		else if (ext.equals("jpg"))
			ch="image";
		else if (ext.equals("jpeg"))
			ch="image";
		else if (ext.equals("txt"))
			ch="text";
		else if (ext.equals("mp3"))
			ch="music";
		else if (ext.equals("m4a"))
			ch="music";
		else if (ext.equals("mp4"))
			ch="music";
		else if (ext.equals("wav"))
			ch="music";
		else if (ext.equals("avi"))
			ch="music";
		else
			ch = "undefined";
		
		return ch;
	}

	protected void onProgressUpdate(Integer... progress) {
		
	}

	protected void onPostExecute(String result) {
		// bm.set needs pos inside the list's size; otherwise the IndexOutOfBoundsException is
		// caught and only printed, after the view has already been updated.
		currentView.setImageBitmap(null);
		try {
			if (result.equals("undefined")) {
					Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(),
							R.drawable.ic_launcher, null);
					currentView.setImageBitmap(bitmap);
					bm.set(pos, bitmap );
			}
			else if (result.equals("music")) {
				Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(),
						R.drawable.music, null);
				currentView.setImageBitmap(bitmap);
				bm.set(pos, bitmap );
			}
			else if (result.equals("text")) {
				Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(),
						R.drawable.text, null);
				currentView.setImageBitmap(bitmap);
				bm.set(pos, bitmap );
			}
			else if (result.equals("image")) {
				Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(),
						R.drawable.image, null);
				currentView.setImageBitmap(bitmap);
				bm.set(pos, bitmap );
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

}
