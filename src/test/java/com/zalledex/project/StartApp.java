package com.zalledex.project;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import albumsearch.AlbumSearchServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the launcher ZalleDex from the manifest, then a log-on
 * to the share given by -Dhost, -Duser and -Dpassword (default: the Samba stand-in in stubs/samba)
 * and the browse screen's first listing, with the album search stand-in as the cover search. It prints each screen's views. Not part of the test run:
 * README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws java.io.IOException {
		Host.wifiConnected();
		AlbumSearchServer search = new AlbumSearchServer(Paths.get("stubs/albumsearch/catalogue.tsv"), 0);
		Host.savePrefs("searchurl", search.searchUrl());
		final ZalleDex z = Host.launch();
		Host.waitUntil("FillData", () -> true);
		print(z);
		z.ipaddr.setText(System.getProperty("host", "127.0.0.1"));
		z.username.setText(System.getProperty("user", "zalle"));
		z.password.setText(System.getProperty("password", "zalle-pass1"));
		z.submit.performClick();
		Host.waitUntil("the log-on", () -> z.isFinishing() || z.submit.getVisibility() == View.VISIBLE);
		if (!z.isFinishing()) {
			print(z);
			return;
		}
		final DirectoryLists d = (DirectoryLists) Host.follow(z, DirectoryLists.class);
		ShareTest.listed(d);
		print(d);
		ListView list = d.findViewById(R.id.listView1);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			System.out.println("  listing: " + d.arrlist.get(i).get("title")
					+ ("true".equals(d.arrlist.get(i).get("isDirectory")) ? "/" : ""));
	}

	private static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View v, String indent) {
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (v.getVisibility() != View.VISIBLE)
			return;
		System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
		if (v instanceof ViewGroup && !(v instanceof ListView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
