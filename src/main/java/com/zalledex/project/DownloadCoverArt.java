package com.zalledex.project;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Looks up the album cover art by searching for the artist, and shows the
 * cover.jpg of the directory given in the arguments if it already exists
 */
public class DownloadCoverArt extends AsyncTask<String, Integer, String>{

	private String TAG = "ZalleDex DownloadCoverArt File...";
	private Context c;
	private ImageView imgView;
	
	public DownloadCoverArt(Context context, ImageView playerImg) {
		c = context;
		imgView = playerImg;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... st) {
		String artist = st[0].trim();
		String albumName = st[1];
		String dirPath = st[2];
		// This is the song's folder. For example, "/sdcard/Music/Album/Song.mp3" becomes
		// "/sdcard/Music/Album", where the cover is kept.
		dirPath = dirPath.substring(0, dirPath.lastIndexOf("/"));
		
		File file = new File(dirPath + "/" + "cover.jpg");
		
		//check for the existence of the cover-art image
		//if already exists and is > 0,no need to proceed
		if(file.exists() && file.length() > 1){
			return file.getAbsolutePath();
		}
		
		//artist names containing angle brackets are not searched
		else if(artist.contains("<") || artist.contains(">")){
			return file.getAbsolutePath();
		}
		//only proceed if none of these cases are matched
		else{
			Map<String, String> parameters = new HashMap<String, String>();
			// Only spaces are percent-encoded. Other characters in the artist name go into the
			// query unchanged.
			// The search service's address is the "searchurl" setting, by default the iTunes search.
			String search = PreferenceManager.getDefaultSharedPreferences(c).getString("searchurl", "https://itunes.apple.com/search");
			String result = QueryWorker.query(parameters, search + "?term=" + artist.replaceAll(" ", "%20") + "&entity=album");
			
			try {
				JSONObject json = new JSONObject(result);
				JSONArray results = json.getJSONArray("results");
				for(int i = 0; i < results.length(); i++){
					JSONObject album = results.getJSONObject(i);
					String collectionName = album.getString("collectionName");
					// Album names are compared case-insensitively, and only the first matching
					// result is used.
					if(collectionName.toLowerCase().equals(albumName.toLowerCase())){
						String albumArtUrl = album.getString("artworkUrl100");
						new BitmapReturnFromUrl(c, imgView).execute(albumArtUrl, dirPath);
						break;
					}
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Log.d("ZalleDex", "Device sdk build is: " + Build.VERSION.SDK_INT);
				// SDK 9 and below rescan all external storage. Newer versions scan just this one
				// file.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD){
					c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
							Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
				else{
					c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				               Uri.fromFile(file)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}
	
	@Override
	protected void onPostExecute(String st) {
		// A null result clears the image view. A path is shown only if the file holds more than 1
		// byte.
		if(st!=null){
			File file = new File(st);
			if(file.exists() && file.length() > 1){
				try {
					Bitmap bitmap = ScaleResizeBitmap.work(file);
					imgView.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			imgView.setImageBitmap(null);
		}
	}
}
