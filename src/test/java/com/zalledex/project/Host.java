package com.zalledex.project;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Plays the device around the app: starts what the app starts and waits for its tasks. */
final class Host {

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher activity, resolved from the manifest as a home screen would. */
	static ZalleDex launch() {
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("no launcher in the manifest", i);
		return (ZalleDex) start(i);
	}

	static Activity start(Intent i) {
		try {
			Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity that from started last, now created and shown. */
	static Activity follow(Activity from, Class<? extends Activity> expected) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", i);
		ComponentName c = i.getComponent();
		if (!c.getClassName().equals(expected.getName()))
			fail("started " + c.getClassName() + ", not " + expected.getName());
		return start(i);
	}

	static void wifiConnected() {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** What the device does with a startService call: creates MyService, lists it, gives it the command. */
	static void runStartedService() {
		Intent i = shadowOf(app()).getNextStartedService();
		assertNotNull("no service was started", i);
		running(true);
		Robolectric.buildService(MyService.class, i).create().startCommand(0, 1);
	}

	static void running(boolean yes) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), MyService.class);
		shadowOf(app().getSystemService(ActivityManager.class))
				.setServices(yes ? Collections.singletonList(info) : Collections.emptyList());
	}

	/** Runs the main looper and lets background tasks go on until done holds. */
	static void waitUntil(String what, Callable<Boolean> done) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (done.call())
					return;
				if (System.nanoTime() > end)
					fail("timed out waiting for " + what);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper's clock run on, as the animations and delayed posts need. */
	static void passTime(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null);
	}

	static void savePrefs(String... keysAndValues) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		for (int k = 0; k < keysAndValues.length; k += 2)
			e.putString(keysAndValues[k], keysAndValues[k + 1]);
		e.commit();
	}
}
