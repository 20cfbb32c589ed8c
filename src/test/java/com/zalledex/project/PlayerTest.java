/*
 * Drives the browse screen's player bar under Robolectric. Each test reports Wi-Fi, starts a local
 * AlbumSearchServer and saves its URL as the "searchurl" preference, registers MediaRows as the
 * "media" provider so media store queries return one configured song, and logs on through
 * ShareTest.logOn. lastSong then writes a small file under the app's local folder, fills MediaRows
 * and saves the file as "lastsong", which the bar reacts to. The tests check the bar's buttons and
 * label, the ShadowMediaPlayer state, the shown cover bitmap, the kept cover.jpg, and the exact
 * request paths the search server logged.
 */
package com.zalledex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import albumsearch.AlbumSearchServer;

/** The browse screen's player bar and its album cover, looked up at the album search stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** The device's media store, holding one song: artist, title, album. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Set by lastSong and read by query on each call, so every query answers with the song
		 * from the most recent lastSong.
		 */
		String path, artist, title, album;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns are exactly the requested projection, so a non-matching query still returns
			// a cursor with the right columns and zero rows.
			MatrixCursor c = new MatrixCursor(projection);
			boolean albums = uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
			// On the albums URI a row matches only if the selection text contains the quoted id
			// '7', the album_id this provider hands out. On the media URI it matches only if the
			// first selection argument equals the song's path. Any other URI gets an empty cursor.
			if (albums ? selection.contains("'7'") : uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) && args[0].equals(path)) {
				MatrixCursor.RowBuilder row = c.newRow();
				// Each value is chosen by column name: artist, title and album from the fields,
				// album_id as the Integer 7, and any other column name gets path.
				for (String column : projection)
					row.add(column.equals("artist") ? artist : column.equals("title") ? title
							: column.equals("album") ? album : column.equals("album_id") ? (Object) 7 : path);
			}
			return c;
		}

		/**
		 * onCreate returns true so the provider counts as loaded; the write methods change nothing
		 * and report zero rows.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * Created in setUp and stopped in stopSearch after each test; its requests() log is what the
	 * cover tests compare.
	 */
	AlbumSearchServer search;
	MediaRows media;
	DirectoryLists d;
	CustomNavbar bar;

	@Before
	public void setUp() throws Exception {
		Host.wifiConnected();
		search = new AlbumSearchServer(Paths.get("stubs/albumsearch/catalogue.tsv"), 0);
		Host.savePrefs("searchurl", search.searchUrl());
		// MediaStore's URIs use the authority "media", so registering MediaRows there sends the
		// app's media queries to it.
		media = Robolectric.setupContentProvider(MediaRows.class, "media");
		d = ShareTest.logOn();
		// The bar is found by position, as the first child of parentLayout, not by its own id.
		bar = (CustomNavbar) ((ViewGroup) d.findViewById(R.id.parentLayout)).getChildAt(0);
	}

	@After
	public void stopSearch() {
		search.stop();
	}

	/** A downloaded song, known to the media store with that artist and album, saved as the last song. */
	File lastSong(String path, String artist, String album) throws Exception {
		File song = ShareTest.local(path);
		song.getParentFile().mkdirs();
		// Three bytes are enough for the bar to see a file; the play length comes from the media
		// info each test registers, not from these bytes.
		Files.write(song.toPath(), new byte[] { 1, 2, 3 });
		media.path = song.getPath();
		media.artist = artist;
		media.title = "Song";
		media.album = album;
		// Saving lastsong is what the bar reacts to: before it the buttons are disabled, after it
		// play and stop are enabled.
		Host.savePrefs("lastsong", song.getPath());
		return song;
	}

	/** The bitmap that the bar's albumcover view shows, or null. */
	android.graphics.Bitmap cover() {
		android.graphics.drawable.Drawable shown = ((ImageView) bar.findViewById(R.id.albumcover)).getDrawable();
		// Assumes the view holds a BitmapDrawable; any other drawable type throws
		// ClassCastException here.
		return shown == null ? null : ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
	}

	@Test
	public void playerBarPlaysTheLastSong() throws Exception {
		assertFalse(bar.findViewById(R.id.playBtn).isEnabled());
		assertFalse(bar.findViewById(R.id.pauseBtn).isEnabled());
		assertFalse(bar.findViewById(R.id.stopBtn).isEnabled());

		File song = lastSong("Brass Harbor/Low Tide/01 Gulls.mp3", "Brass Harbor", "Demos");
		// Registers a 4000 ms duration with no preparation delay for this file's data source; the
		// 4000 is what the seekbar's max must show after play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		assertTrue(bar.findViewById(R.id.playBtn).isEnabled());
		assertTrue(bar.findViewById(R.id.stopBtn).isEnabled());
		// The label is the artist, " - ", then the file name without ".mp3": "Brass Harbor" + " -
		// " + "01 Gulls". MediaRows' title "Song" is not used.
		assertEquals("Brass Harbor - 01 Gulls", ((TextView) bar.findViewById(R.id.playersrc)).getText().toString());

		ShadowMediaPlayer player = Shadow.extract(bar.player);
		bar.findViewById(R.id.playBtn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(song.getPath()), player.getDataSource());
		assertEquals(4000, ((SeekBar) bar.findViewById(R.id.seekbar)).getMax());
		// Pause toggles: this click pauses, the next one resumes to STARTED.
		bar.findViewById(R.id.pauseBtn).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		bar.findViewById(R.id.pauseBtn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		bar.findViewById(R.id.stopBtn).performClick();
		assertFalse(bar.player.isPlaying());

		bar.findViewById(R.id.back).performClick();
		assertTrue(d.isFinishing());
		Host.follow(d, ZalleDex.class);
	}

	@Test
	public void coverOfTheMatchingAlbumIsFetchedAndKept() throws Exception {
		File song = lastSong("Aurora Lane/Night Drive/01 Neon.mp3", "Aurora Lane", "NIGHT drive");
		File kept = new File(song.getParentFile(), "cover.jpg");
		// A length above one byte means the cover was written to cover.jpg beside the song, not
		// just shown.
		Host.waitUntil("the cover", () -> cover() != null && kept.length() > 1);
		// Exactly two requests, in order: the artist search with its space encoded as %20, then
		// the artwork fetch.
		assertEquals(List.of("/search?term=Aurora%20Lane&entity=album", "/artwork/1.png"), search.requests());
	}

	@Test
	public void noMatchingAlbumLeavesTheCoverEmpty() throws Exception {
		File song = lastSong("Aurora Lane/Demos/01 Neon.mp3", "Aurora Lane", "Demos");
		// The broadcast naming cover.jpg marks the end of the lookup even though no cover was
		// found.
		Host.waitUntil("the search", () -> shadowOf(Host.app()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getData() != null && i.getData().getPath().endsWith("/cover.jpg")));
		Host.passTime(100);
		assertNull(cover());
		assertFalse(new File(song.getParentFile(), "cover.jpg").exists());
		// Only the search was made; with no matching album no artwork is fetched.
		assertEquals(List.of("/search?term=Aurora%20Lane&entity=album"), search.requests());
	}

	@Test
	public void aKeptCoverIsShownWithoutADownload() throws Exception {
		File folder = ShareTest.local("Brass Harbor/Low Tide");
		folder.mkdirs();
		File kept = new File(folder, "cover.jpg");
		Files.copy(Paths.get("src/main/res/drawable/music.png"), kept.toPath());
		File song = lastSong("Brass Harbor/Low Tide/01 Gulls.mp3", "Brass Harbor", "Low Tide");
		Host.waitUntil("the cover", () -> cover() != null);
		// Before Honeycomb the bar posts HandlerCoverArt instead; it shows the same kept cover.
		ImageView older = new ImageView(Host.app());
		// Run directly on the test thread, so the drawable is set by the time run returns.
		new HandlerCoverArt(Host.app(), older, "Brass Harbor", "Low Tide", song.getPath()).run();
		assertNotNull(((BitmapDrawable) older.getDrawable()).getBitmap());
		Host.passTime(100);
		// An existing cover.jpg is shown without any request to the search server.
		assertEquals(List.of(), search.requests());
		assertEquals("cover.jpg is left open", 0, openCount(kept));
	}

	/** How many of this process's open files are f (Linux's /proc/self/fd). */
	static long openCount(File f) throws Exception {
		// toRealPath resolves links, so it compares equal to what readSymbolicLink returns for the
		// same open file; it throws if f does not exist.
		Path target = f.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (IOException closed) {
					// A descriptor can close between listing and reading its link; such entries
					// count as not matching.
					return false;
				}
			}).count();
		}
	}
}
