package com.zalledex.project;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SyncAll extends Activity {
	/**
	 * Walks an SMB share folder by folder:
	 * - Files are inserted into the download queue
	 * - Subfolders are inserted into the folder queue and synced in turn
	 * - When no folders are left, the download service is started
	 */

	Context context;
	
	/*  Connection info  */


	private String ipaddress;

	private String user;

	private String pass;

	private String directorylist;
	
	ScrollView scroll;
	TextView text;
	
	private ProgressDialog mProgressDialog;

	int currentFolderIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_all_layout);
		
		// stop service if running
	    if(ServiceChecker.isMyServiceRunning(getApplicationContext())) {
	    	// Stops any running download so the service is started afresh once the folder walk
	    	// ends. Also clears all of this app's notifications.
	    	stopService(new Intent(SyncAll.this, MyService.class));  	
    	    NotificationManager mManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
    	    mManager.cancelAll();
	    }
		
		text = (TextView)findViewById(R.id.tv);
		scroll = (ScrollView)findViewById(R.id.scrollView1);
		text.setText("");
		
		context = getApplicationContext();
		
		/** Progress dialog set up **/
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(0);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCanceledOnTouchOutside(false);
	
		// get the intent extras to get connection info
		Bundle bundle = getIntent().getExtras();
		
		if (bundle != null){
			// All four extras must be present; a missing key makes trim throw.
			directorylist = bundle.getString("dir").trim();
			ipaddress = bundle.getString("IPaddress").trim();
			user = bundle.getString("username").trim();
			pass = bundle.getString("password").trim();
			mProgressDialog.setMessage("Syncing...Please Wait\n" +directorylist);
		} else {
			mProgressDialog.setMessage("Nothing found to sync...");
		}
		
		new StartSync().execute(directorylist);
	}
	
	/**
	 * Lists one folder per run. onPostExecute then takes the next folder from the table and starts
	 * a new StartSync, so only one folder is listed at a time, in whatever order getAllTitles
	 * returns them.
	 */
	private class StartSync extends AsyncTask<String, Object, String> {
		int totalSize;
        String currentName;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            /**
             * 
             * Check network connection first
             * cancel if there is none/weak connection
             * 
             */
            if(!ConnectionChecker.checkConnection(getApplicationContext())) {
            	// Cancelling before doInBackground means onCancelled runs instead of
            	// onPostExecute. No further folder is taken, the service is not started, and the
            	// progress dialog is closed.
            	this.cancel(true);
            	mProgressDialog.dismiss();
            	return;
            }
            
            mProgressDialog.setMax(0);
            
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... st) {
        	
        	// check network connection to proceed
        	if(ConnectionChecker.checkConnection(getApplicationContext())) {
        	
	        	// credentials for the share
	    		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, user, pass);
	    	
	    		// resolve the NetBIOS name to an IP address
	    		try {
	    			// On failure ipaddress keeps its previous value, which is then used as
	    			// written.
	    			ipaddress = NbtAddress.getByName(ipaddress).getHostAddress();
	    		} catch (UnknownHostException e1) {
	    			e1.printStackTrace();
	    		}
	    		
	    		// st[0] is relative to the share root. jcifs gives directory names with a trailing
	    		// slash, so st[0] + f.getName() builds the next folder path, e.g. "music/" +
	    		// "live/" gives "music/live/".
	    		String url = "smb://" + ipaddress + "/" + st[0];
	    		
	    		// try to get the directories
	    		try {
					SmbFile dir = new SmbFile(url, auth);
					int prog=0;
					
					// totalSize is only the progress bar's maximum; the loop below lists the
					// folder again.
					totalSize = dir.listFiles().length;
					
					// if the file already exists (prevent null pointer for dir)
					if (dir.exists()) {
						// get each of the file names for the current directory
						for (SmbFile f : dir.listFiles()) {
							Log.d("Syncing...", st[0] + f.getName() );
							
							prog++;
							this.publishProgress(prog, f.getName());
							
							currentName = f.getName();

							// if the title file is not empty
							if (currentName != null) {

								// if it's a directory, insert into the directories table
								if (f.isDirectory()) {
									// The database is opened and closed for every entry, so a
									// failure part-way leaves the earlier rows already inserted.
									DBFolderQueue folderqueue = new DBFolderQueue(getApplicationContext());
									folderqueue.open();
	
									Log.i("Sync", "Inserting folder");
									folderqueue.insertTitle(
											st[0] + f.getName(), // the title
											st[0] + f.getName() // note that currName and dir will match for directories
											);
	
									folderqueue.close();
	
								/*** music - put into music table ***/
								} else {
	
									DBQueue queue = new DBQueue(getApplicationContext());
									queue.open();
	
									Log.i("Sync", "Inserting file");
									queue.insertTitle(
											st[0], // the directory
											f.getName() // the title
											);
	
									queue.close();
								}
	
							} // end currName !null
						} // end for loop
					} // end if exists
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SmbException e) {
					e.printStackTrace();
					// The walk stops here and the error is shown instead.
					return e.getMessage();
				}
	    		
        	}
        	
			return null;
        }
        
        @Override
        protected void onProgressUpdate(Object... progress) {
                // The maximum is set here because a folder's size is known only once it is listed;
                // setMax(0) earlier is just a starting value.
                mProgressDialog.setMax(totalSize);
        		mProgressDialog.setProgress((Integer) progress[0]);
                text.append(progress[1]+"\n");
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                mProgressDialog.setMessage("Working on sync...\n" +progress[1]);
        }

        @Override
        protected void onPostExecute(String result)
        {
        			// A folder could not be listed: the queue would be incomplete, so the service is
        			// not started and the screen stays open with the error.
        			if (result != null) {
        				mProgressDialog.dismiss();
        				text.append("Connection Error..." + result + "\n");
        				return;
        			}
        			DBFolderQueue folderqueue = new DBFolderQueue(getApplicationContext());
        			folderqueue.open();

        			Cursor c = folderqueue.getAllTitles();
        			// On an empty cursor moveToFirst returns false, and the getCount check below
        			// keeps getString from running.
        			c.moveToFirst();

        			String folder;

        			// if there are folders left to go through
        			if (c.getCount() > 0 && c != null) {

        				// take the first queued folder off the queue
        				folder = c.getString(c.getColumnIndexOrThrow("dir"));
        				// The row is deleted before the next run starts, so the same folder is
        				// never taken twice.
        				folderqueue.deleteTitle(c
        						.getInt(c.getColumnIndexOrThrow("_id")));

        				// close & sync the next folder
        				c.close();
        				folderqueue.close();
        				
        				new StartSync().execute(folder);

        			/*** call start the service ***/
        			} else {
        				
        				/**
        				 * RECURSION END
        				 */
        				
        				mProgressDialog.dismiss();
        				
        				// delete all the stuff from table_folders & close database
        				folderqueue.deleteAll();
        				c.close();
        				folderqueue.close();

        				/**
        				 * START THE DOWNLOADING SERVICE
        				 */
        				startService(new Intent(context, MyService.class));
        				// The service was started with the application context, so this screen can
        				// be closed right after.
        				finish();
        			}
        }
    }

}
