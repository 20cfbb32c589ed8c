/*
 * Loads a cover image for an ImageView off the UI thread. params[0] is an image URL or the literal
 * "empty", and params[1] is a folder that may hold a cached cover.jpg. A cached file is read
 * through ScaleResizeBitmap; otherwise the URL is downloaded, decoded and written back as
 * cover.jpg, so the next call uses the cache. onPostExecute sets the bitmap only when one was
 * produced and the view is non-null.
 */
package com.zalledex.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapReturnFromUrl extends AsyncTask<String, Integer, String> {

	Context c;
	private ImageView imgView;
	private Bitmap bitmap = null;
	String TAG = "BitmapReturnFromUrl";

	public BitmapReturnFromUrl(Context applicationContext, ImageView imgV) {
		c = applicationContext;
		imgView = imgV;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (!ConnectionChecker.checkConnection(c)) {		
			this.cancel(true);	
		}
	}

	protected String doInBackground(String... params) {
		String urlString = params[0];

		if (!urlString.equalsIgnoreCase("empty")) {
			File file = new File(params[1] +"/cover.jpg");

			// A file of 0 or 1 bytes is treated as absent and downloaded again.
			if (file.exists() && file.length()>1){
				try {
					bitmap = ScaleResizeBitmap.work(file);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}
			else {
				BitmapFactory.Options options;
				URL newurl;
				try {
					newurl = new URL(urlString);
					options = new BitmapFactory.Options();
					InputStream in = newurl.openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
					// Data that does not decode leaves no file behind.
					if (bitmap != null) try {
						FileOutputStream out = new FileOutputStream(file);
						// The saved copy is re-encoded as JPEG at quality 90, not stored as the
						// original bytes.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Any network or stream failure falls back to the empty drawable.
					bitmap = BitmapFactory.decodeResource(c.getResources(),
							R.drawable.empty);
				}
			}
		} else {
			bitmap = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.empty);
		}

		return urlString;
	}

	protected void onProgressUpdate(Integer... progress) {

	}

	protected void onPostExecute(String result) {
		if (bitmap!=null && imgView!=null) {
			imgView.setImageBitmap(bitmap);
		}
	}
}
