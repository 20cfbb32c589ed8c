/*
 * Downloads each file queued in the DBQueue table from an SMB share into a ZalleDex folder on
 * external storage, one row at a time on a background thread. For each row the remote dir is
 * mapped to local subfolders, the target path is checked to stay under the base folder, and a
 * missing or empty file is streamed over with the NTLM credentials kept in the default shared
 * preferences. One notification with id 0 is rebuilt per file, updated with the percent copied
 * from onProgressUpdate and cleared in onPostExecute. A row leaves the queue only after a finished
 * copy of a music file, and a stop request ends the whole run.
 */
package com.zalledex.project;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class DownloadMultiFilesFromDB extends AsyncTask<String, Integer,  String>{
	
	private String TAG = "ZalleDex Download File...";
	
    ArrayList<String> fileslist = new ArrayList<String>();
    String outFilePath;
    String fileName;
    long smbLength;
    File outFile;
    /**
     * mManager and notification are set in doInBackground and read by onProgressUpdate and
     * onPostExecute on the UI thread, so progress always updates the builder made for the file
     * being copied.
     */
    NotificationManager mManager;
    NotificationCompat.Builder notification;
    
    private Context c;
    
    public DownloadMultiFilesFromDB(Context context) {
		this.c = context;
	}
    
    /**
     * Compares canonical paths, so "." and ".." segments are resolved first: a target equal to the
     * base or below it followed by a separator returns true, while a sibling such as
     * "ZalleDexOther" fails the prefix test; an IOException from resolving either path counts as
     * outside.
     */
    private static boolean isInsideBase(String base, String path) {
    	try {
    		String basePath = new File(base).getCanonicalPath();
    		String target = new File(path).getCanonicalPath();
    		return target.equals(basePath) || target.startsWith(basePath + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
 
	@Override
	protected String doInBackground(String... params) {
			
			File structure;
			DBQueue db = new DBQueue(c);
			db.open();
			
			Cursor c1 = db.getAllTitles();
            c1.moveToFirst();
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            String ipaddress = prefs.getString("ipaddr", "");
            String user = prefs.getString("username", "");
            String pass = prefs.getString("password", "");
            boolean stopped = false;
       
            for (int ic=0; ic<c1.getCount(); ic++){
            	
            	c1.moveToPosition(ic);
            	
            	String segment; 
            	fileName = c1.getString(c1.getColumnIndex("file"));
            	String directorylist = c1.getString(c1.getColumnIndex("dir"));
            	
            	boolean failed = false;
            	// The local path is rebuilt from the storage root for each row, so the folders of
            	// one row never carry into the next.
            	outFilePath = Environment.getExternalStorageDirectory()+"/ZalleDex";
            	String baseDir = outFilePath;
            	boolean inside = true;
            	
            	String [] folders = directorylist.split("/");
            	// The first six segments of the remote dir are skipped and the rest become local
            	// subfolders; for "Users/u/Music/iTunes/iTunes Media/Music/Artist/Album/" the
            	// split gives eight segments and the file lands in ZalleDex/Artist/Album.
            	for(int k = 6 ; k < folders.length; k++){
            		
            		segment = folders[k];
            		outFilePath= outFilePath + "/" + segment;
            		
            		// A segment such as ".." that climbs above the base ends the row here, before
            		// mkdirs can create anything outside it.
            		if (!isInsideBase(baseDir, outFilePath)) {
            			inside = false;
            			break;
            		}
            		
            		structure = new File(outFilePath);
                    if (!structure.exists()) {
                       structure.mkdirs();
                    }
            	}
            	outFilePath=outFilePath + "/" + fileName;
            	
            	// The row is skipped if any folder or the final file path left the base, or, for
            	// paths without "sdcard-ext", if the form with "/mnt" removed falls outside the
            	// base with "/mnt" removed, since that is the form the output stream writes to.
            	if (!inside || !isInsideBase(baseDir, outFilePath)
            			|| (!outFilePath.contains("sdcard-ext")
            				&& !isInsideBase(baseDir.replace("/mnt",""), outFilePath.replace("/mnt","")))) {
            		continue;
            	}
            
	              SmbFileInputStream in = null;
	              FileOutputStream myOutput = null;
	              try {
	            	  
					// Every file reuses notification id 0, so each new file replaces the previous
					// notice, and tapping it opens the StopService activity through a
					// PendingIntent that FLAG_UPDATE_CURRENT refreshes.
					mManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
					
					Intent stopIntent = new Intent(c,StopService.class);
					
					CharSequence ticker = "Click to stop current sync operation.";
					PendingIntent p = PendingIntent.getActivity(c, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle("Syncing iTunes...");
					inboxStyle.addLine("ZalleDex");
					inboxStyle.addLine("Syncing iTunes...");
					
					notification = 
					new NotificationCompat.Builder(c)
					.setLargeIcon(BitmapFactory.decodeResource(c.getResources(),R.drawable.ic_launcher))
					.setSmallIcon(R.drawable.ic_launcher).setWhen(System.currentTimeMillis())
					.setAutoCancel(true).setTicker(ticker)
					.setContentTitle("Getting file...")
					.setContentInfo(fileName)
					.setContentIntent(p);
					mManager.notify(0, notification.build());

					outFile = new File(outFilePath);
					// A file that already exists with content is not downloaded again, yet it
					// still reaches the media scan and the queue removal below.
					if(!outFile.exists() || outFile.length() < 1 ){
		            	  NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, user,pass);

						  try {
								// Turns a NetBIOS computer name into an IP address; on an
								// UnknownHostException ipaddress keeps its value, and because the
								// field is reused across rows later rows start from the resolved
								// address.
								ipaddress                       = NbtAddress.getByName(ipaddress).getHostAddress();
							} catch (UnknownHostException e2) {
										e2.printStackTrace();
									}

						  // The remote dir is joined directly to the file name, so the stored dir
						  // needs its trailing slash.
						  String  fileUrl          = "smb://"+ipaddress+"/"+directorylist+fileName;
		                    Log.i(TAG,outFilePath);

		                    SmbFile    thisfile      = new SmbFile(fileUrl,auth); 
		                  
		                    smbLength                 = thisfile.length();
		                    
		                    in                        = new SmbFileInputStream(thisfile);    

		                  
							 // Paths on "sdcard-ext" are written as they are; any other path is
							 // written with "/mnt" removed, matching the form checked before the
							 // copy.
							 if(outFilePath.contains("sdcard-ext"))
	    							myOutput = new FileOutputStream(outFilePath);
	    						else
	    							myOutput = new FileOutputStream(outFilePath.replace("/mnt",""));
								
		                    int fileLength  = thisfile.getContentLength();
		                    byte[] buf      = new byte[8196];
		                    int total       = 0, n;

		                    while ((n = in.read(buf)) > 0) {
		                    	
		                    	myOutput.write(buf, 0, n);
		                    	
		                    	total += n;
		                    	
		                    	// The long cast keeps total * 100 from overflowing an int on files
		                    	// over about 21 MB; for 409,600 of 8,192,000 bytes the percent is
		                    	// 5, which triggers the stop check.
		                    	int percent = (int) ((long) total * 100 / fileLength);
		                    	publishProgress(percent);
		                    	
		                    	// check for a stop request every 5 percent
		                    	if(percent % 5 == 0 && !ServiceChecker.isMyServiceRunning(c)){
		                    		// stopped also ends the outer loop below and makes the partial
		                    		// file be deleted there.
		                    		stopped = true;
		                    		break;
		                    	}
		                    }
		                    
		                    // The streams are closed here only on the normal path, including after
		                    // a stop; an IOException goes to the catch, which closes them itself.
		                    myOutput.flush();
		                    in.close();
		                    myOutput.close();
					}
	              } catch (IOException e) {
	                  e.printStackTrace();
	                  // The file is left queued, and its partial copy is removed so that the next run
	                  // downloads it again.
	                  failed = true;
	                  try {
	                	  if(in != null) in.close();
	                	  if(myOutput != null) myOutput.close();
	                  } catch (IOException e1) {
	                	  e1.printStackTrace();
	                  }
	                  outFile.delete();
	              }
        
		// The scan runs for every row that got past the path check, including files that were
		// skipped as present or that failed.
		AndroidMediaScanner.scanner(c, outFilePath);
          
            // Only a completed music file is removed from the queue and stored as lastsong, so
            // failed, stopped or non-music rows stay queued.
            if(isMusicFile.check(outFilePath) && !stopped && !failed){
	            	db.deleteTitle(c1.getInt(c1.getColumnIndexOrThrow("_id")));
	            	prefs.edit().putString("lastsong",outFilePath).commit();
            }
            // A stop removes the partially written file and leaves the remaining rows queued for
            // the next run.
            if(stopped){
            	outFile.delete();
            	break;
            }
         }
            
        c1.close();
		db.close();
			
			return null;}

	protected void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);
    
    notification.setContentText(progress[0] + "% complete");
    mManager.notify(0,notification.build());
     }
   protected void onPostExecute(String result) {

   // mManager is still null when no row got past the path check, since the notification manager is
   // first fetched inside the copy step.
   if(mManager!=null)
       mManager.cancelAll();
   
   }
}
