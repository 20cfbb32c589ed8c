/*
 * Shows a bar that plays the song path stored in default shared preferences under "lastsong", with
 * play, pause/resume, stop, a seek bar and a back button. It listens for preference changes, so a
 * new lastsong updates the label and enables the buttons. getNameOfSource builds that label from
 * MediaStore and starts a cover-art load. One MediaPlayer is reused by resetting it before each
 * setDataSource and is released when the view leaves the window.
 */
package com.zalledex.project;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class CustomNavbar extends LinearLayout implements View.OnClickListener,
SharedPreferences.OnSharedPreferenceChangeListener, SeekBar.OnSeekBarChangeListener {

	private TextView playersrc;
	private ImageView playerImg;
	private ImageButton playbtn, pausebtn, stopbtn;
	private SeekBar seek;
	
	Context c;
	SharedPreferences prefs;
	String lastSongPath;
	
	/**
	 * Created once with the view; reset() before each play returns it to idle, so setDataSource is
	 * legal again.
	 */
	MediaPlayer player = new MediaPlayer();
	Handler seekHandler = new Handler();
	
	public CustomNavbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		c= context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// An empty string means no song has been chosen yet, which keeps the playback buttons
		// disabled below.
		lastSongPath = prefs.getString("lastsong","");
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.navbar, this);
		
		ImageButton backbtn = (ImageButton) view.findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		
		playersrc = (TextView) view.findViewById(R.id.playersrc);
		playersrc.setText( getNameOfSource(lastSongPath) );		
		
		playerImg = (ImageView) view.findViewById(R.id.albumcover);
		
		seek = (SeekBar) view.findViewById(R.id.seekbar);
		seek.setOnSeekBarChangeListener(this);
		
		playbtn = (ImageButton) view.findViewById(R.id.playBtn);
		playbtn.setOnClickListener(this);
		
		pausebtn = (ImageButton) view.findViewById(R.id.pauseBtn); 
		pausebtn.setOnClickListener(this);
			       
		stopbtn = (ImageButton) view.findViewById(R.id.stopBtn); 
		stopbtn.setOnClickListener(this);
		
		if ( lastSongPath.length() <1 || lastSongPath == null ) {
			playbtn.setEnabled(false);
			pausebtn.setEnabled(false);
			stopbtn.setEnabled(false);
		}
		
		// The inflated navbar layout must contain an AdView with id adView, or findViewById
		// returns null and the constructor throws.
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Only GONE stops playback; INVISIBLE keeps the song playing, and reset() leaves the
		// player ready for the next play press.
		if (visibility == View.GONE) {
			player.stop();
			player.reset();
		}
	}
	
	// The player's native resources go with the bar, when its activity is finished or recreated.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the pending seek-bar callback first keeps it from touching a released player.
		seekHandler.removeCallbacks(updateSeekBar);
		player.release();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The cast requires the bar to have been inflated with an Activity context.
			c.startActivity(new Intent(c, ZalleDex.class) );
			((Activity) c).finish();
			break;
		case R.id.playBtn:			
			try {
				// Resetting first lets play be pressed again, which restarts the song from the
				// beginning.
				player.reset();
				player.setDataSource(lastSongPath);
				Log.i("Nav",lastSongPath);
				// prepare() is synchronous and blocks the UI thread until the file is ready; a bad
				// path throws IOException, which is only printed, and the player stays idle.
				player.prepare();  			                              
				player.start();                 
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						player.reset();
					}
				});
				
				// Seek bar units are milliseconds, matching getDuration and getCurrentPosition, so
				// a 3-minute song gives max 180000.
				seek.setMax(player.getDuration());
				seek.setProgress(0);
				seekHandler.postDelayed(updateSeekBar, 1000);
				
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();					
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.pauseBtn:			
			if ( player.isPlaying() )
				player.pause();
			else 
				player.start();
			break;
		case R.id.stopBtn:
			player.stop();
			player.reset();
			break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
		// Any key change re-reads lastsong; buttons are enabled only for a path longer than one
		// character and are never disabled again here.
		lastSongPath = prefs.getString("lastsong","");
		
		if (lastSongPath.length() >1) {
			playbtn.setEnabled(true);
			pausebtn.setEnabled(true);
			stopbtn.setEnabled(true);
		}
		
		playersrc.setText( getNameOfSource(lastSongPath));
	}

	// retries showing the name of the last song
	Runnable retry = new Runnable() {
		public void run() {
			playersrc.setText( getNameOfSource(lastSongPath));
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private CharSequence getNameOfSource(String songPath) {
		String label;

		try {
			// The fallback label is the file name without extension, e.g. "/sdcard/Music/Song.mp3"
			// gives "Song"; with no "." the end index is -1, substring throws and the catch
			// returns the whole path.
			label = songPath.substring(songPath.lastIndexOf("/") + 1, songPath.lastIndexOf("."));

			String where = MediaStore.Audio.Media.DATA + " = ?";
			String[] projection = { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID };

			Cursor cursor = c.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					where, new String[] { songPath }, null);

			if (cursor.moveToFirst()) {
				String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

				// A one-character artist is treated as missing; artist "Band" with file "Song"
				// gives "Band - Song".
				if (artist.length() > 1) { // we have name of artist
					label = artist + " - " + label; 

					// The track's ALBUM_ID looks up the album name in the albums table.
					String where2 = MediaStore.Audio.Albums._ID + " = '"+ cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)) + "'";
					String[] projection2 = { MediaStore.Audio.Albums.ALBUM };

					Cursor cursor2 = c.getContentResolver().query(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,projection2, where2, null, null);

					try {
						if (cursor2.moveToFirst()) {
							String albumName = cursor2.getString(cursor2
									.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));

							if (albumName != null && albumName.length() >= 1) {
								if ( playerImg == null ) {
									Log.d("ImageView", "ImageView not attached....");
									playerImg = (ImageView) findViewById(R.id.albumcover);
								}
								
								playerImg.setImageBitmap(null);
								// From Honeycomb on, the cover load runs on the thread pool
								// instead of the serial AsyncTask queue; older releases post
								// HandlerCoverArt to this thread's Handler.
								if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
									new DownloadCoverArt(c, playerImg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, artist, albumName, songPath);
								else {
									Handler h = new Handler();
									h.post( new HandlerCoverArt(c, playerImg, artist, albumName, songPath ) );
								}
							} else {
								if ( playerImg.getDrawable() != null) {
									playerImg.setImageBitmap(null);
								}
							}
						}
						cursor2.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// if we don't have name, retry a bit later
				else {
					Handler h = new Handler();
					h.postDelayed(retry, 1000);
				}
			}
			// we probably showed it too early before MediaStore was updated		
			else {
				Handler h = new Handler();
				h.postDelayed(retry, 1000);
			}
			
			cursor.close();	
			
		} catch (Exception e) {
			e.printStackTrace();
			label = songPath;		
		}

		return label;
	}

	// SeekBar Listener
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking on release resumes playback even if the song was paused; progress is in
		// milliseconds.
		player.seekTo(seekBar.getProgress());
		player.start();
	}
	
	// updates the seek bar every second while playing
	Runnable updateSeekBar = new Runnable() {
		@Override
		public void run() {
			if ( player.isPlaying() ) {
				seek.setProgress(player.getCurrentPosition());
				// Reposting only while playing ends the loop on pause or completion; the play
				// button starts it again.
				seekHandler.postDelayed(updateSeekBar, 1000);
			}
		}
	};
}
