/*
 * Reports whether Wi-Fi is connected and shows a long toast when it is not; mobile data is not
 * checked, so a device on cellular only gets false.
 */
package com.zalledex.project;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class ConnectionChecker {

	static
	boolean checkConnection(Context c) {
		boolean connected = true;
		
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ( netInfo==null || !netInfo.isConnected() ) {
			Toast.makeText(c, "Problem with connection....Please try again", Toast.LENGTH_LONG).show();
			connected = false;
		}
		return connected;
	}
}
