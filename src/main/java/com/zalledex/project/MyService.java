package com.zalledex.project;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Each start command launches a new DownloadMultiFilesFromDB run, so starting again while one is
 * running adds a second run. Clients in the same process can bind through LocalBinder.
 */
public class MyService extends Service{
	
	private String TAG = "ZalleDex Downloader";
	
	private NotificationManager mNM;	
	
	@Override
	public void onCreate() {
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		// create an object of DownloadMultiFiles and begin execution
		new DownloadMultiFilesFromDB(getApplicationContext()).execute("");
		// START_STICKY has the system recreate the service after it is killed; onStartCommand then
		// may get a null intent, which is only logged.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "Removing service...");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Class for clients to access; it hands out this service instance directly.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands back the object itself, so this only works for clients in the same process.
		 */
		MyService getService() {
			return MyService.this;
		}
	}
	
	/**
	 * Posts with id 0, so each call replaces the last notification with that id; FLAG_AUTO_CANCEL
	 * removes it once tapped.
	 */
	private void showNotification() {

		CharSequence text = "";

        Notification notification = new Notification(R.drawable.ic_launcher, "ZalleDex...", System.currentTimeMillis());
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        
        notification.setLatestEventInfo(this, "ZalleDex Downloading...",
                       text, contentIntent);

        // Send the notification.
        mNM.notify(0, notification);
    }
}
