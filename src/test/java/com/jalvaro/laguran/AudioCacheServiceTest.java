/*
 * Tests AudioCacheService and AudioCacheMap: binding, switching and merging cache files, saving
 * only on change, reloading, deleting a cached file, and how merge settles a key that both maps
 * hold.
 */
package com.jalvaro.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AppTest {
	/**
	 * All broadcast actions share this prefix, and actions() strips it back to the last word.
	 */
	private static final String BROADCAST = "com.jalvaro.laguran.AudioCache.broadcast.";

	private List<Intent> broadcasts() {
		return listen(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR", BROADCAST + "DELETED");
	}

	private AudioCacheService newService() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static Intent action(String name) {
		return new Intent("com.jalvaro.laguran.AudioCache.action." + name);
	}

	private File cachedFile(AudioCacheService service, String key) throws Exception {
		// Creates an empty file in the map's directory and records it as downloaded, which is what
		// makes the key count as cached.
		final File file = new File(service.currentMap.getDirectory(), "track.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		service.currentMap.setPath(key, file.getPath());
		service.setDownloaded(key, true);
		return file;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bindingHandsTheServiceAndSwitchFileLoadsAndMerges() throws Exception {
		// Written to the cache file before the service starts, so switchFile has something to
		// load.
		final AudioCacheMap saved = new AudioCacheMap(null);
		saved.setPath("http://a/1.mp3", "/music/1.mp3");
		saved.setDownloaded("http://a/1.mp3", true);
		saved.save(app, "cache");
		final List<Intent> received = broadcasts();

		final AudioCacheService service = newService();
		assertSame(service, ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService());
		// switchFile starts the load as a service, which runs only in runStartedServices below.
		service.switchFile("cache", false);
		// Set before the load runs; both keys are tracked afterwards, so the loaded map is merged
		// with what is in memory rather than replacing it.
		service.updateStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
		runStartedServices();
		assertEquals(List.of("LOADED"), actions(received));
		assertTrue(service.isCached("http://a/1.mp3"));
		assertEquals("/music/1.mp3", service.getFilePath("http://a/1.mp3"));
		assertTrue(service.isTracked("http://a/2.mp3"));
		// The map is kept in a static registry under its file name.
		assertSame(AudioCacheService.getMap("cache"), service.currentMap);
	}

	@Test
	public void saveCacheWritesChangesForTheNextInstance() throws Exception {
		final List<Intent> statuses = listen(BROADCAST + "STATUS_CHANGE");
		final AudioCacheService service = newService();
		service.switchFile("cache", false);
		runStartedServices();
		final List<Intent> received = broadcasts();
		final File file = cachedFile(service, "http://a/1.mp3");
		service.updateStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
		AppTest.idle();
		assertEquals("DOWNLOADED", statuses.get(0).getStringExtra("com.jalvaro.laguran.extra.STATUS"));
		assertEquals("http://a/1.mp3", statuses.get(0).getStringExtra("com.jalvaro.laguran.extra.FILE"));

		// The DOWNLOADED status changed the map, so this save writes the file and broadcasts
		// SAVED.
		service.onStartCommand(action("SAVE_CACHE").putExtra("com.jalvaro.laguran.extra.ONLY_IF_CHANGED", true), 0, 1);
		runStartedServices();
		assertEquals(List.of("SAVED"), actions(received));
		// Nothing has changed since, so no second SAVED is sent.
		service.onStartCommand(action("SAVE_CACHE").putExtra("com.jalvaro.laguran.extra.ONLY_IF_CHANGED", true), 0, 2);
		runStartedServices();
		assertEquals(List.of("SAVED"), actions(received));

		// Dropping the registered map makes the next service read the file back from disk.
		AudioCacheService.registerMap("cache", null);
		final AudioCacheService next = newService();
		next.switchFile("cache", false);
		runStartedServices();
		assertTrue(next.isTracked("http://a/1.mp3"));
		assertTrue(next.isCached("http://a/1.mp3"));
		assertEquals(file.getPath(), next.getFilePath("http://a/1.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, next.getItem("http://a/1.mp3").status);
		assertFalse(next.isTracked("http://a/2.mp3"));
	}

	@Test
	public void loadCacheReloadsTheCurrentFileOrReportsItMissing() throws Exception {
		final AudioCacheService service = newService();
		service.switchFile("cache", false);
		runStartedServices();
		// Written before listening starts, so only the two loads below are recorded: LOADED, then
		// ERROR once the file is gone.
		service.onStartCommand(action("SAVE_CACHE"), 0, 1);
		runStartedServices();
		final List<Intent> received = broadcasts();
		service.onStartCommand(action("LOAD_CACHE"), 0, 2);
		runStartedServices();
		app.deleteFile("cache");
		service.onStartCommand(action("LOAD_CACHE"), 0, 3);
		runStartedServices();
		assertEquals(List.of("LOADED", "ERROR"), actions(received));

		// A file other than the one in use can be loaded again once its load has ended.
		new AudioCacheMap(null).save(app, "other");
		service.onStartCommand(action("LOAD_CACHE").putExtra("com.jalvaro.laguran.extra.FILENAME", "other"), 0, 4);
		runStartedServices();
		service.onStartCommand(action("LOAD_CACHE").putExtra("com.jalvaro.laguran.extra.FILENAME", "other"), 0, 5);
		// The earlier load has ended, so a second load of other is queued again.
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteRemovesACachedFileOnly() throws Exception {
		final AudioCacheService service = newService();
		final List<Intent> received = broadcasts();
		final File file = cachedFile(service, "http://a/1.mp3");
		// An untracked key has no file to delete.
		assertFalse(service.deleteCachedFile("http://a/2.mp3"));
		service.onStartCommand(action("DELETE").putExtra("com.jalvaro.laguran.extra.FROM_URI", "http://a/1.mp3"), 0, 1);
		AppTest.idle();
		assertFalse(file.exists());
		assertEquals(List.of("DELETED"), actions(received));
		// After DELETE the key stays tracked but goes back to READY.
		assertEquals(CacheItem.Status.READY, service.getItem("http://a/1.mp3").status);
		assertFalse(service.isCached("http://a/1.mp3"));
	}

	@Test
	public void mergeKeepsBothKeysAndItsOwnFile() throws Exception {
		final File own = File.createTempFile("own", ".mp3");
		final File other = File.createTempFile("other", ".mp3");
		final List<String> deleted = new ArrayList<>();
		// The callback records each file the map deletes, together with its key and the third
		// argument.
		final AudioCacheMap map = new AudioCacheMap((key, path, done) -> deleted.add(key + " " + path + " " + done));
		map.setPath("both", own.getPath());
		map.setStatus("mine", CacheItem.Status.READY);
		final AudioCacheMap theirs = new AudioCacheMap(null);
		theirs.setPath("both", other.getPath());
		theirs.setPath("theirs", "/music/theirs.mp3");

		// For the shared key the map keeps its own path, deletes the other map's file, and reports
		// the key, that path and true.
		map.merge(theirs);
		assertTrue(map.contains("mine") && map.contains("theirs"));
		assertEquals(own.getPath(), map.getPath("both"));
		assertTrue(own.exists());
		assertFalse(other.exists());
		assertEquals(List.of("both " + other.getPath() + " true"), deleted);
		own.delete();
	}
}
