/*
 * Covers the StopService screen, the EditQueue screen and the three database helpers.
 * openStopService sets what ActivityManager reports for MyService through Host.running, starts
 * StopService and advances the main looper's clock so the screen shows its state; checkMark reads
 * which drawable resource the stop button was given. openEditQueue reaches EditQueue through
 * StopService's edit button and waits until its list has an adapter, so rows inserted into DBQueue
 * beforehand are listed. The database tests call the helpers directly and read back through their
 * cursors.
 */
package com.zalledex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stopping and starting the download service (StopService) and editing its queue (EditQueue). */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

	/**
	 * The flag decides whether MyService appears in the running services list that StopService
	 * reads to choose the red or green mark.
	 */
	static StopService openStopService(boolean running) {
		Host.running(running);
		StopService s = (StopService) Host.start(new Intent(Host.app(), StopService.class));
		// The mark and message are asserted only after this 1600 ms clock advance; the tests never
		// check them sooner.
		Host.passTime(1600);
		return s;
	}

	static int checkMark(StopService s) {
		// getCreatedFromResId returns the resource id the drawable was loaded from, so it compares
		// directly with R.drawable values.
		return shadowOf(((ImageButton) s.findViewById(R.id.stop)).getDrawable()).getCreatedFromResId();
	}

	static String message(StopService s) {
		return ((TextView) s.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void theCheckMarkStopsAndStartsSyncing() {
		NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
		// A posted notification lets the test check that stopping syncing clears it.
		nm.notify(0, new Notification());
		StopService s = openStopService(true);
		assertEquals(R.drawable.redcheck, checkMark(s));
		assertTrue(message(s).startsWith("Syncing currently in progress"));

		s.findViewById(R.id.stop).performClick();
		assertTrue(message(s).startsWith("Please wait"));
		// 100 ms after the click the stop of MyService has been recorded.
		Host.passTime(100);
		assertEquals(MyService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		// The service list is updated by hand, as a device would after the stop, so the next
		// status check sees it stopped.
		Host.running(false);
		assertEquals(0, shadowOf(nm).size());
		Host.passTime(1600);
		assertEquals(R.drawable.greencheck, checkMark(s));
		assertTrue(message(s).startsWith("Syncing stopped"));

		s.findViewById(R.id.stop).performClick();
		// The start takes a longer clock advance, 1700 ms, before the started service and the red
		// mark appear.
		Host.passTime(1700);
		assertEquals(MyService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.redcheck, checkMark(s));
		assertTrue(message(s).startsWith("Syncing currently in progress"));
	}

	@Test
	public void stoppedServiceShowsGreenAndEditOpensTheQueue() {
		StopService s = openStopService(false);
		assertEquals(R.drawable.greencheck, checkMark(s));
		assertTrue(message(s).startsWith("Syncing stopped"));
		s.findViewById(R.id.edit_list).performClick();
		// The edit button stops the service before opening the queue.
		assertEquals(MyService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		Host.follow(s, EditQueue.class);
	}

	static EditQueue openEditQueue() {
		StopService s = openStopService(false);
		s.findViewById(R.id.edit_list).performClick();
		final EditQueue e = (EditQueue) Host.follow(s, EditQueue.class);
		// The adapter is set once the queue is loaded, so a non-null adapter means rows are ready.
		Host.waitUntil("the queue", () -> e.listView.getAdapter() != null);
		Host.passTime(100);
		return e;
	}

	static View row(EditQueue e, int i) {
		// Child index equals list position here because the short list is not scrolled.
		return ((ListView) e.findViewById(R.id.listView1)).getChildAt(i);
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.item)).getText().toString();
	}

	@Test
	public void editQueueListsAndDeletesRows() {
		DBQueue q = new DBQueue(Host.app()).open();
		q.insertTitle("Users/u/Music/", "Song.mp3");
		// The id of the middle row is kept to check after deletion that it is gone from the table.
		long notes = q.insertTitle("Users/u/Music/", "notes.txt");
		q.insertTitle("Users/u/Music/", "cover.jpg");
		q.close();
		final EditQueue e = openEditQueue();
		assertEquals(3, e.listView.getChildCount());
		assertEquals("Song.mp3", title(row(e, 0)));
		// The icon follows the file's extension: .mp3 gets music, .txt text, .jpg image.
		assertEquals(R.drawable.music, ShareTest.icon(row(e, 0)));
		assertEquals(R.drawable.text, ShareTest.icon(row(e, 1)));
		assertEquals(R.drawable.image, ShareTest.icon(row(e, 2)));

		final ListView before = e.listView;
		final Object old = e.listView.getAdapter();
		row(e, 1).findViewById(R.id.delete_img).performClick();
		// Deleting replaces the adapter; waiting for a different adapter object on the same
		// ListView means the reload has finished.
		Host.waitUntil("the reload", () -> before.getAdapter() != null && before.getAdapter() != old);
		Host.passTime(100);
		assertEquals(2, e.listView.getChildCount());
		assertEquals("Song.mp3", title(row(e, 0)));
		assertEquals("cover.jpg", title(row(e, 1)));
		// getTitle on the deleted id returns a cursor with zero rows.
		assertEquals(0, new DBQueue(Host.app()).open().getTitle(notes).getCount());
		assertEquals(2, new DBQueue(Host.app()).open().getAllTitles().getCount());
	}

	@Test
	public void emptyQueueShowsOneRowAndDoneReturns() {
		EditQueue e = openEditQueue();
		assertEquals(1, e.listView.getChildCount());
		assertEquals("Empty", title(row(e, 0)));
		// The single "Empty" row hides its delete button, so there is nothing to delete.
		assertEquals(View.INVISIBLE, row(e, 0).findViewById(R.id.delete_img).getVisibility());
		e.findViewById(R.id.done).performClick();
		assertTrue(e.isFinishing());
		Host.follow(e, StopService.class);
		// Done starts StopService and nothing else.
		assertNull(shadowOf(e).getNextStartedActivity());
	}

	/** A raised DATABASE_VERSION on an install that has the databases: each table starts afresh. */
	@Test
	public void upgradesRecreateEachTable() throws Exception {
		// Opening each helper creates its table before onUpgrade runs on it.
		Object[] dbs = { new DBQueue(Host.app()).open(), new DBFolderQueue(Host.app()).open(), new DBAdapter2(Host.app()).open() };
		new DBQueue(Host.app()).open().insertTitle("Users/u/Music/", "Song.mp3");
		for (Object db : dbs) {
			// Each helper keeps its SQLiteOpenHelper in a private field named DBHelper, read by
			// reflection.
			java.lang.reflect.Field f = db.getClass().getDeclaredField("DBHelper");
			f.setAccessible(true);
			android.database.sqlite.SQLiteOpenHelper helper = (android.database.sqlite.SQLiteOpenHelper) f.get(db);
			// onUpgrade is called directly from version 1 to 2 on the live database; the asserts
			// after the loop show the queued row gone and the other two tables still taking
			// inserts.
			helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
		}
		assertEquals(0, ((DBQueue) dbs[0]).getAllTitles().getCount());
		assertTrue(((DBFolderQueue) dbs[1]).insertTitle("a/", "a/") > 0);
		assertTrue(((DBAdapter2) dbs[2]).insertTitle("1", "a", "x") > 0);
	}

	@Test
	public void dbAdapter2Calls() {
		DBAdapter2 db = new DBAdapter2(Host.app()).open();
		long id = db.insertTitle("978-0-13-468599-1", "Effective Java", "book");
		assertTrue(id > 0);
		android.database.Cursor c = db.getTitle(id);
		// Column 1 holds the first insert argument, 2 the second, 3 the third.
		assertEquals("Effective Java", c.getString(2));
		assertEquals(1, db.getAllTitles().getCount());
		// Both patterns match inside the stored values: "0-13-468" within the first field and
		// "Java" within the title.
		assertEquals(1, db.getLikeTitle("0-13-468", "Java").getCount());
		// An empty first pattern still finds the row by the title fragment alone.
		assertEquals(id, db.getLikeTitle("", "ffective").getLong(0));
		assertEquals(0, db.getLikeTitle("0-13-468", "Python").getCount());
		assertTrue(db.updateTitle(id, "111", "Clean Code", "book"));
		assertEquals(List.of("111", "Clean Code", "book"),
				List.of(db.getTitle(id).getString(1), db.getTitle(id).getString(2), db.getTitle(id).getString(3)));
		assertTrue(db.deleteTitle(id));
		// The second delete of the same id finds no row and returns false.
		assertTrue(!db.deleteTitle(id));
		db.insertTitle("1", "a", "x");
		db.insertTitle("2", "b", "x");
		db.deleteAll();
		assertEquals(0, db.getAllTitles().getCount());
		db.close();
	}
}
