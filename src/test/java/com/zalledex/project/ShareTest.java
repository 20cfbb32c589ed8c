package com.zalledex.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Log on, browse, download, multi-select and sync all against the Samba share of stubs/samba. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * PASSWORD is the account's right password; the failure tests pass "wrong" or "changed"
	 * instead.
	 */
	static final String USER = "zalle", PASSWORD = "zalle-pass1";
	/**
	 * The folder the log-on opens; queue rows and share paths are built on it, such as TOP +
	 * "Welcome.mp3".
	 */
	static final String TOP = "Users/" + USER + "/Music/iTunes/iTunes Media/Music/";
	/** Where stubs/samba/start lays the share's tree on this machine. */
	static final File SHARE = new File("/tmp/zalledex-smb");

	@Before
	public void wifiIsOn() {
		Host.wifiConnected();
	}

	static ZalleDex submit(String password) {
		final ZalleDex z = Host.launch();
		// The condition is already true, but waitUntil still idles the main looper once, so work
		// posted at launch runs before the fields are filled.
		Host.waitUntil("FillData", () -> true);
		z.ipaddr.setText("127.0.0.1");
		z.username.setText(USER);
		z.password.setText(password);
		z.findViewById(R.id.submit).performClick();
		return z;
	}

	static DirectoryLists logOn() {
		final ZalleDex z = submit(PASSWORD);
		// Finishing marks a successful log-on that has started the next screen.
		Host.waitUntil("the log-on", z::isFinishing);
		DirectoryLists d = (DirectoryLists) Host.follow(z, DirectoryLists.class);
		listed(d);
		return d;
	}

	static void listed(final DirectoryLists d) {
		// The first clock advance lets the screen's delayed posts run; the last lets the rows lay
		// out after the loader hides.
		Host.passTime(300);
		Host.waitUntil("the listing", () -> d.loader.getVisibility() == View.GONE);
		Host.passTime(100);
	}

	static List<String> titles(DirectoryLists d) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < d.arrlist.size(); i++)
			t.add(d.arrlist.get(i).get("title"));
		// Titles come from arrlist, the list's data, not from views, and are sorted so the share's
		// listing order does not matter.
		Collections.sort(t);
		return t;
	}

	static View row(DirectoryLists d, String title) {
		ListView list = d.findViewById(R.id.listView1);
		for (int i = 0; i < list.getChildCount(); i++)
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString()))
				return list.getChildAt(i);
		// Only laid-out child rows are searched; a title not among them fails the test.
		throw new AssertionError(title + " is not listed");
	}

	static void tap(DirectoryLists d, String title) {
		ListView list = d.findViewById(R.id.listView1);
		View r = row(d, title);
		// The child index plus the first visible position gives the adapter position that the item
		// click needs.
		list.performItemClick(r, list.indexOfChild(r) + list.getFirstVisiblePosition(), 0);
		// A zero-length advance runs the tasks posted by the click that are already due.
		Host.passTime(0);
	}

	/** Taps a folder and waits for its listing. */
	static void open(DirectoryLists d, String folder) {
		tap(d, folder);
		listed(d);
	}

	static DirectoryLists nightDrive() {
		DirectoryLists d = logOn();
		open(d, "Aurora Lane");
		open(d, "Night Drive");
		return d;
	}

	static int icon(View row) {
		ImageView icon = row.findViewById(R.id.icon);
		return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	static List<String> queued() {
		DBQueue q = new DBQueue(Host.app()).open();
		Cursor c = q.getAllTitles();
		List<String> files = new ArrayList<String>();
		while (c.moveToNext())
			files.add(c.getString(1) + c.getString(2));
		c.close();
		q.close();
		Collections.sort(files);
		return files;
	}

	static File local(String path) {
		// Local copies live under the ZalleDex folder of external storage, the folder the log-on
		// creates.
		return new File(Environment.getExternalStorageDirectory(), "ZalleDex/" + path);
	}

	/** Waits, leaving the main looper alone, until the service has copied path. */
	static void arrived(String path) throws Exception {
		final File f = local(path);
		final byte[] want = Files.readAllBytes(new File(SHARE, TOP + path).toPath());
		long end = System.currentTimeMillis() + 30000;
		// Done when the length matches and the queue row is gone; after 30 seconds the loop just
		// ends and the byte comparison reports the failure.
		while (!(f.length() == want.length && !queued().contains(TOP + path)) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertArrayEquals(path, want, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void logOnOpensTheMusicFolder() {
		final ZalleDex z = submit(PASSWORD);
		Host.waitUntil("the log-on", z::isFinishing);
		assertEquals("127.0.0.1", Host.pref("ipaddr"));
		assertEquals(USER, Host.pref("username"));
		assertEquals(PASSWORD, Host.pref("password"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ZalleDex").isDirectory());
		// peek leaves the intent queued, so a later follow could still take it.
		Intent i = shadowOf(z).peekNextStartedActivity();
		assertEquals("127.0.0.1", i.getStringExtra("IPaddress"));
		assertEquals(USER, i.getStringExtra("username"));
		assertEquals(PASSWORD, i.getStringExtra("password"));
		// The browse screen is opened at TOP and given the log-on details as extras.
		assertEquals(TOP, i.getStringExtra("dir"));
	}

	@Test
	public void logOnErrors() {
		final ZalleDex z = submit("wrong");
		// A failed log-on shows the submit button again, which is what the wait keys on.
		Host.waitUntil("the log-on", () -> z.submit.getVisibility() == View.VISIBLE);
		TextView err = z.findViewById(R.id.err);
		assertEquals("Connection Error...Logon failure: unknown user name or bad password.", err.getText().toString());
		assertFalse(z.isFinishing());

		// Clearing ipaddr first makes the check below meaningful: a log-on that got as far as
		// saving would store the typed address.
		Host.savePrefs("ipaddr", "");
		final ZalleDex empty = submit("");
		err = empty.findViewById(R.id.err);
		assertTrue(err.getText().toString(), err.getText().toString().contains("needs password"));
		assertEquals(View.VISIBLE, empty.submit.getVisibility());
		Host.passTime(1000);
		assertEquals("no connection was tried", "", Host.pref("ipaddr"));
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void browseOpensFoldersAndGoesBack() {
		DirectoryLists d = logOn();
		assertEquals(List.of("Aurora Lane", "Brass Harbor", "Empty Folder", "Welcome.mp3"), titles(d));
		assertEquals(R.drawable.folder, icon(row(d, "Aurora Lane")));
		assertEquals(R.drawable.music, icon(row(d, "Welcome.mp3")));
		// Folder rows hide their check box.
		assertEquals(View.GONE, row(d, "Aurora Lane").findViewById(R.id.check).getVisibility());

		// The listing logs each name; it must not be the UI thread that does it.
		final Set<Thread> listers = ConcurrentHashMap.newKeySet();
		PrintStream log = ShadowLog.stream;
		// Replacing ShadowLog's stream records which threads print log lines tagged DirectoryLists
		// while the folder is listed.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("/DirectoryLists: "))
					listers.add(Thread.currentThread());
			}
		};
		open(d, "Aurora Lane");
		// The normal log stream is restored before the assertions, so a failure does not leave
		// logs going to the null sink.
		ShadowLog.stream = log;
		assertFalse(listers.isEmpty());
		assertFalse("listed on the UI thread", listers.contains(android.os.Looper.getMainLooper().getThread()));
		open(d, "Night Drive");
		assertEquals(List.of("01 Neon.mp3", "02 Tunnels.mp3", "liner notes.txt"), titles(d));
		assertEquals(R.drawable.text, icon(row(d, "liner notes.txt")));

		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		listed(d);
		// Back moves up a folder instead of closing the screen, so Aurora Lane lists only "Night
		// Drive".
		assertFalse(d.isFinishing());
		assertEquals(List.of("Night Drive"), titles(d));

		// A key down without its key up is enough to go back, here to the top folder.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		listed(d);
		open(d, "Empty Folder");
		// An empty folder shows this text in the visible error view.
		assertEquals("No files/directories found", d.err.getText().toString());
		assertEquals(View.VISIBLE, d.err.getVisibility());
	}

	@Test
	public void leftoverQueueRowsAskAndCanBeDeleted() {
		new DBQueue(Host.app()).open().insertTitle(TOP, "Welcome.mp3");
		// Rows left from an earlier run make the browse screen ask what to do with them.
		new DBFolderQueue(Host.app()).open().insertTitle(TOP + "Brass Harbor/", TOP + "Brass Harbor/");
		logOn();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Last Sync Operation...", shadowOf(dialog).getTitle().toString());
		// The negative button empties both the file queue and the folder queue.
		dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.passTime(300);
		assertEquals(List.of(), queued());
		Cursor folders = new DBFolderQueue(Host.app()).open().getAllTitles();
		assertEquals(0, folders.getCount());
	}

	@Test
	public void leftoverQueueRowsCanBeSyncedAtOnce() {
		new DBQueue(Host.app()).open().insertTitle(TOP, "Welcome.mp3");
		DirectoryLists d = logOn();
		// The positive button keeps the rows and opens StopService.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.passTime(300);
		Host.follow(d, StopService.class);
		assertEquals(List.of(TOP + "Welcome.mp3"), queued());
	}

	@Test
	public void tappedFilesAreDownloaded() throws Exception {
		DirectoryLists d = nightDrive();
		tap(d, "01 Neon.mp3");
		// A tap queues the file at once, as a row of its folder and name.
		assertEquals(List.of(TOP + "Aurora Lane/Night Drive/01 Neon.mp3"), queued());
		Host.runStartedService();
		arrived("Aurora Lane/Night Drive/01 Neon.mp3");

		NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(0);
		// The download shows notification 0, whose content intent opens StopService.
		assertEquals("Getting file...", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(StopService.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		String song = local("Aurora Lane/Night Drive/01 Neon.mp3").getPath();
		// lastsong changes only when the download ends, so it marks the end.
		Host.waitUntil("the end of the download", () -> song.equals(Host.pref("lastsong")));
		assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(
				b -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction()) && song.equals(b.getData().getPath())));
		Host.passTime(100);
		// The notification is cleared after the download ends.
		assertEquals(0, shadowOf(nm).size());

		tap(d, "02 Tunnels.mp3");
		tap(d, "liner notes.txt");
		// One service run fetches both files tapped since the last run.
		Host.runStartedService();
		arrived("Aurora Lane/Night Drive/02 Tunnels.mp3");
		arrived("Aurora Lane/Night Drive/liner notes.txt");
	}

	/** A queued file that the PC no longer has stays queued, and nothing is left of it. */
	@Test
	public void aFailedDownloadStaysQueued() throws Exception {
		DBQueue q = new DBQueue(Host.app()).open();
		q.insertTitle(TOP, "Gone.mp3");
		q.insertTitle(TOP, "Welcome.mp3");
		q.close();
		logOn();
		// The leftover-queue dialog is left unanswered; the service is started directly and the
		// recorded intent is run.
		Host.app().startService(new Intent(Host.app(), MyService.class));
		Host.runStartedService();
		arrived("Welcome.mp3");
		// The missing file keeps its queue row while the file that exists is fetched and removed
		// from the queue.
		assertEquals(List.of(TOP + "Gone.mp3"), queued());
		assertFalse(local("Gone.mp3").exists());
	}

	@Test
	public void multiSelectQueuesTheCheckedFiles() throws Exception {
		DirectoryLists d = nightDrive();
		View multi = d.findViewById(R.id.multi);
		((CheckBox) row(d, "01 Neon.mp3").findViewById(R.id.check)).performClick();
		// Checking one box shows the multi-select panel.
		assertEquals(View.VISIBLE, multi.getVisibility());
		d.findViewById(R.id.selectMulti).performClick();
		Host.passTime(100);
		assertTrue(((CheckBox) row(d, "liner notes.txt").findViewById(R.id.check)).isChecked());
		// Clearing the selection unchecks the boxes, hides the panel and starts no service.
		d.findViewById(R.id.removeMulti).performClick();
		Host.passTime(100);
		assertEquals(View.GONE, multi.getVisibility());
		assertFalse(((CheckBox) row(d, "01 Neon.mp3").findViewById(R.id.check)).isChecked());
		assertNull(shadowOf(Host.app()).peekNextStartedService());

		((CheckBox) row(d, "01 Neon.mp3").findViewById(R.id.check)).performClick();
		// With a box checked, the tapped file joins the selection, as the queue check after
		// submitMulti shows.
		tap(d, "02 Tunnels.mp3");
		d.findViewById(R.id.submitMulti).performClick();
		Host.passTime(100);
		assertEquals(View.GONE, multi.getVisibility());
		assertEquals(List.of(TOP + "Aurora Lane/Night Drive/01 Neon.mp3", TOP + "Aurora Lane/Night Drive/02 Tunnels.mp3"), queued());
		Host.runStartedService();
		arrived("Aurora Lane/Night Drive/01 Neon.mp3");
		arrived("Aurora Lane/Night Drive/02 Tunnels.mp3");
	}

	@Test
	public void syncAllQueuesTheWholeTreeAndDownloadsIt() throws Exception {
		DirectoryLists d = logOn();
		d.findViewById(R.id.sync_all).performClick();
		final SyncAll s = (SyncAll) Host.follow(d, SyncAll.class);
		Host.waitUntil("the folder walk", s::isFinishing);
		assertEquals(List.of(TOP + "Aurora Lane/Night Drive/01 Neon.mp3", TOP + "Aurora Lane/Night Drive/02 Tunnels.mp3",
				TOP + "Aurora Lane/Night Drive/liner notes.txt", TOP + "Brass Harbor/Low Tide/01 Gulls.mp3", TOP + "Welcome.mp3"),
				queued());
		// The folder queue is empty once the walk ends; every file below TOP, liner notes
		// included, is in the file queue.
		assertEquals(0, new DBFolderQueue(Host.app()).open().getAllTitles().getCount());
		String log = s.text.getText().toString();
		for (String name : List.of("Aurora Lane/", "Night Drive/", "01 Neon.mp3", "liner notes.txt", "Low Tide/", "01 Gulls.mp3", "Welcome.mp3", "Empty Folder/"))
			assertTrue(name + " in " + log, log.contains(name + "\n"));
		Host.runStartedService();
		for (String f : List.of("Aurora Lane/Night Drive/01 Neon.mp3", "Aurora Lane/Night Drive/02 Tunnels.mp3",
				"Brass Harbor/Low Tide/01 Gulls.mp3", "Welcome.mp3"))
			arrived(f);
	}

	/** The PC's password changed since the log-on: the walk stops and says so, and nothing is synced. */
	@Test
	public void syncAllStopsAtAFolderItCannotList() {
		final SyncAll s = (SyncAll) Host.start(new Intent(Host.app(), SyncAll.class).putExtra("IPaddress", "127.0.0.1")
				.putExtra("username", USER).putExtra("password", "changed").putExtra("dir", TOP));
		// Either outcome ends the wait: finishing on success, or text in the log on failure.
		Host.waitUntil("the walk", () -> s.isFinishing() || s.text.getText().length() > 0);
		// The log holds only the error line with its newline; the screen stays open and no service
		// was started.
		assertEquals("Connection Error...Logon failure: unknown user name or bad password.\n", s.text.getText().toString());
		assertFalse(s.isFinishing());
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}
}
