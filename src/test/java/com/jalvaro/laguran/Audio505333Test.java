/*
 * Drives the Audio505333 activity against a real AudioCacheService that bindService hands back,
 * and checks the track list, the download started by a tap, and the track info dialog or toast
 * shown on a long click.
 */
package com.jalvaro.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Audio505333Test extends AppTest {
	/**
	 * Created for each test and returned for every bind, so the test and the activity share one
	 * instance.
	 */
	private AudioCacheService cache;

	@Before
	public void bindableCache() {
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	private ListView start() throws Exception {
		final ActivityController<Audio505333> controller = Robolectric.buildActivity(Audio505333.class).setup();
		// Robolectric lists the bind among the started services; binding calls no onStartCommand.
		assertEquals(AudioCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Runs the playlist work that the activity started, so the list is filled before it is
		// returned.
		runStartedServices();
		return controller.get().findViewById(R.id.tracks);
	}

	private static String row(ListView tracks, int position) {
		return ((TextView) tracks.getAdapter().getView(position, null, tracks).findViewById(android.R.id.text1)).getText().toString();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, and idles the loopers each round so that results
		// posted from worker threads reach the main thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			AppTest.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private String trackInfo(ListView tracks) throws InterruptedException {
		assertTrue(tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0));
		// A ProgressDialog is itself an AlertDialog, so it is excluded in order to wait past the
		// progress shown while the info loads.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void firstStartExpandsAndSavesTheSecondLoadsAndATapDownloads() throws Exception {
		ListView tracks = start();
		assertEquals(3, tracks.getAdapter().getCount());
		assertEquals("Track one", row(tracks, 0));
		// The first start has filled the list and switched the cache to the audio_cache file.
		assertEquals("audio_cache", cache.currentFile);

		// Clearing the playlist makes the next start load the copy saved by the first start
		// instead of expanding it again.
		Audio505333_PlaylistManager.setCurrentPlaylist(null);
		tracks = start();
		assertEquals(LoadStatus.FRESH, Audio505333_PlaylistManager.getStatus(app));
		assertEquals("Track three", row(tracks, 2));

		// A tap on position 1 starts FileDownloader for the second URL in playlist_files.
		tracks.performItemClick(null, 1, 1);
		final Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], download.getStringExtra("com.jalvaro.laguran.extra.FROM_URI"));
	}

	@Test
	public void trackInfoOfACachedTrackComesFromItsMetadataOrFromTheItemWhenItCantBeOpened() throws Exception {
		final ListView tracks = start();
		final String url = app.getResources().getStringArray(R.array.playlist_files)[0];
		final File file = new File(app.getFilesDir(), "track1.mp3");
		file.createNewFile();
		cache.currentMap.setPath(url, file.getPath());
		cache.setDownloaded(url, true);
		// Every opened file descriptor maps to the data source track1, so the artist added below
		// is what the empty file reports.
		DataSource.setFileDescriptorTransform((fd, offset) -> "track1");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track1"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		assertEquals("Title: Track one\nArtist: The Artist\nDescription: The first track", trackInfo(tracks));

		// A folder exists but can't be opened as a file.
		cache.currentMap.setPath(url, app.getFilesDir().getPath());
		// The artist line drops out, and the title and description come from the playlist item.
		assertEquals("Title: Track one\nDescription: The first track", trackInfo(tracks));
	}

	@Test
	public void trackInfoOfATrackNotCachedComesFromThePlaylistElseAToast() throws Exception {
		final ListView tracks = start();
		// Only the first track gets a title and a description, and that is the track long-clicked
		// at position 0.
		Audio505333_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "Title")
				.expand(app.getResources().getStringArray(R.array.playlist_files), new String[] { "From the playlist" },
						new String[] { "Its description" }, new String[0]).build());
		assertEquals("Title: From the playlist\nDescription: Its description", trackInfo(tracks));

		Audio505333_PlaylistManager.setCurrentPlaylist(null);
		// With no playlist and the track not cached, no info can be found, so a toast appears
		// instead of a dialog.
		tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoLoaderTellsWhyNoItemCame() {
		final List<Integer> codes = new ArrayList<>();
		final TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
			@Override
			public void onLoaded(PlaylistItem playlistItem) {
				codes.add(0);
			}

			@Override
			public void onError(String errorMessage, int code) {
				codes.add(code);
			}
		};
		final TrackInfoLoader loader = new TrackInfoLoader(app);
		// No playlist yet gives -1.
		loader.load("http://a/1.mp3", callback);
		Audio505333_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "Title").build());
		// An empty playlist gives -2.
		loader.load("http://a/1.mp3", callback);
		app.getSharedPreferences("com.jalvaro.laguran.Audio505333.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// A stored LOADING status gives -3 even though a playlist is set.
		loader.load("http://a/1.mp3", callback);
		assertEquals(List.of(-1, -2, -3), codes);
	}
}
