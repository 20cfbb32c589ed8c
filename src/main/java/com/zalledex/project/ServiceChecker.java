/*
 * Reports whether MyService is running by scanning every running service the ActivityManager lists
 * and comparing its class name with MyService's.
 */
package com.zalledex.project;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceChecker {
	static boolean isMyServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (MyService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
