/*
 * Asks the system media scanner to pick up a file, choosing the broadcast by platform level; any
 * failure is only printed, so callers never see an exception.
 */
package com.zalledex.project;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class AndroidMediaScanner {
	public static void scanner(Context c, String outFilePath) {  
	    try {
	    	Log.d("ZalleDex", "Device sdk build is: "+Build.VERSION.SDK_INT);
	    	// At API 9 or lower, a mount broadcast rescans the whole external storage root; above
	    	// that, only the file at outFilePath is scanned.
	    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
		        c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
		        			Uri.parse("file://" +  Environment.getExternalStorageDirectory() ) ) );
	    	}
	    	else {
	    		c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
	        			Uri.fromFile(new File( outFilePath )) ) );	    		
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

}
