/*
 * Tests Audio505333_PlaylistManager through its intents: save and load round trips, failures with
 * their status extra, expanding a playlist from resource arrays, cancelling a queued load, and how
 * the stored status answers isLoading, isExpanding and isSaving.
 */
package com.jalvaro.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class PlaylistManagerTest extends AppTest {
	/**
	 * Actions and broadcasts use this prefix, but extras use the shorter one below.
	 */
	private static final String PREFIX = "com.jalvaro.laguran.Audio505333.PlaylistManager.";
	private static final String EXTRA = "com.jalvaro.laguran.PlaylistManager.extra.";

	private List<Intent> broadcasts() {
		return listen(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
	}

	/**
	 * These are explicit intents, so start() can find the service class from their component.
	 */
	private Intent action(String name, String fileName) {
		return new Intent(PREFIX + "action." + name, null, app, Audio505333_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", fileName);
	}

	/**
	 * A playlist with every header field set and no items.
	 */
	private static Playlist header() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "Title");
		expander.description = "Description";
		expander.author = "Author";
		expander.version = "2";
		expander.language = "es";
		return expander.build();
	}

	@Test
	public void saveThenLoadGivesTheSamePlaylist() throws Exception {
		final List<Intent> received = broadcasts();
		// Two files, two titles, two types and one description, so the second item has no
		// description.
		Audio505333_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "Title")
				.expand(new String[] { "http://a/1.mp3", "http://a/2.mp3" }, new String[] { "One", "Two" },
						new String[] { "First" }, new String[] { "audio", "audio" }).build());
		start(action("SAVE", "saved"));
		// A successful save leaves the stored status SAVED.
		assertEquals(List.of("PLAYLIST_SAVED"), actions(received));
		assertEquals(LoadStatus.SAVED, Audio505333_PlaylistManager.getStatus(app));

		// With the playlist cleared, the loaded one can only come from the file.
		Audio505333_PlaylistManager.setCurrentPlaylist(null);
		start(Audio505333_PlaylistManager.createLoadIntent(app, "saved"));
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions(received));
		assertEquals("pl", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist loaded = Audio505333_PlaylistManager.getCurrentPlaylist();
		assertEquals("Title", loaded.title);
		assertEquals(2, loaded.items.size());
		assertEquals("http://a/2.mp3", loaded.items.get(1).file);
		assertEquals("Two", loaded.items.get(1).title);
		// A missing description comes back as an empty string.
		assertEquals("", loaded.items.get(1).description);
		// A successful load leaves the status FRESH.
		assertEquals(LoadStatus.FRESH, Audio505333_PlaylistManager.getStatus(app));
	}

	@Test
	public void saveWithoutPlaylistAndLoadOfMissingOrStaleFileFail() throws Exception {
		final List<Intent> received = broadcasts();
		start(action("SAVE", "saved"));
		// Saving with no playlist fails with ERROR_SAVING.
		assertEquals(List.of("ERROR"), actions(received));
		assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));

		start(Audio505333_PlaylistManager.createLoadIntent(app, "missing"));
		// A file that doesn't exist is reported as NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED", actions(received).get(1));
		assertEquals("NOT_FOUND", received.get(1).getStringExtra(EXTRA + "STATUS"));

		Audio505333_PlaylistManager.setCurrentPlaylist(header());
		start(action("SAVE", "saved"));
		// The file is now at least 20 ms old, past the 10 ms limit below, so the load reports
		// STALE.
		Thread.sleep(20);
		start(Audio505333_PlaylistManager.createLoadIntent(app, "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("PLAYLIST_NOT_LOADED", actions(received).get(3));
		assertEquals("STALE", received.get(3).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandMakesOneTrackPerFileKeepsTheHeaderAndSaves() throws Exception {
		final List<Intent> received = broadcasts();
		Audio505333_PlaylistManager.setCurrentPlaylist(header());
		// Each array is passed by resource id, and SAVE_AFTER_EXPANDING makes the expand save as
		// well, which gives two broadcasts.
		start(action("EXPAND", "expanded")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(received));
		final String[] files = app.getResources().getStringArray(R.array.playlist_files);
		final Playlist expanded = Audio505333_PlaylistManager.getCurrentPlaylist();
		assertEquals(files.length, expanded.items.size());
		// The expanded playlist is also handed to AudioService as the same instance.
		assertSame(expanded, AudioService.playlist);
		assertEquals(files[2], expanded.items.get(2).file);
		// The header of the playlist that was present before expanding is kept.
		assertEquals(List.of("pl", "Title", "Description", "Author", "2", "es"), List.of(expanded.id, expanded.title,
				expanded.description, expanded.author, expanded.version, expanded.language));

		Audio505333_PlaylistManager.setCurrentPlaylist(null);
		// Loading it again gives back all the items and the header.
		start(Audio505333_PlaylistManager.createLoadIntent(app, "expanded"));
		final Playlist loaded = Audio505333_PlaylistManager.getCurrentPlaylist();
		assertEquals(files.length, loaded.items.size());
		assertEquals("Author", loaded.author);
	}

	@Test
	public void cancelEndsAQueuedLoad() throws Exception {
		final List<Intent> received = broadcasts();
		Audio505333_PlaylistManager.setCurrentPlaylist(header());
		start(action("SAVE", "saved"));
		// Built directly so that its worker looper can be paused before any intent is handled.
		final ServiceController<Audio505333_PlaylistManager> controller =
				Robolectric.buildService(Audio505333_PlaylistManager.class).create();
		final Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		// While the looper is paused, both commands below queue up: the load, then the cancel.
		shadowOf(worker).pause();
		controller.withIntent(Audio505333_PlaylistManager.createLoadIntent(app, "saved")).startCommand(0, 1);
		controller.withIntent(action("CANCEL", null)).startCommand(0, 2);
		shadowOf(worker).unPause();
		idle();
		// The cancel reaches the load before it completes, so there is no PLAYLIST_LOADED, only
		// ERROR with CANCELLED_LOADING.
		assertEquals(List.of("PLAYLIST_SAVED", "ERROR"), actions(received));
		assertEquals("CANCELLED_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(LoadStatus.CANCELLED_LOADING, Audio505333_PlaylistManager.getStatus(app));
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// With nothing stored, the status is UNKNOWN.
		assertEquals(LoadStatus.UNKNOWN, Audio505333_PlaylistManager.getStatus(app));
		// Each row holds the status, then isLoading, isExpanding and isSaving; EXPANDING counts as
		// all three, and SAVING counts only as saving.
		final String[][] cases = { { "LOADING", "true", "false", "false" }, { "EXPANDING", "true", "true", "true" },
				{ "SAVING", "false", "false", "true" }, { "FRESH", "false", "false", "false" } };
		for (String[] c : cases) {
			app.getSharedPreferences("com.jalvaro.laguran.Audio505333.PlaylistManager", 0).edit().putString("STATUS", c[0]).commit();
			assertEquals(c[0], Audio505333_PlaylistManager.getStatus(app).name());
			assertEquals(c[0], Boolean.parseBoolean(c[1]), Audio505333_PlaylistManager.isLoading(app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), Audio505333_PlaylistManager.isExpanding(app));
			assertEquals(c[0], Boolean.parseBoolean(c[3]), Audio505333_PlaylistManager.isSaving(app));
		}
	}
}
