/*
 * Runs real downloads from a local HTTP server through AudioCacheService and FileDownloader, and
 * checks the broadcasts, the progress notification, the saved map, HTTP and content type errors,
 * the offline case, autoplay, and a download that finishes after the cache file has been switched.
 */
package com.jalvaro.laguran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends AppTest {
	private static final String BROADCAST = "com.jalvaro.laguran.AudioCache.broadcast.";
	/**
	 * 40000 zero bytes with one of them set to 7, so a copy that loses or shifts bytes won't
	 * compare equal.
	 */
	private static final byte[] AUDIO = new byte[40000];
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void startServerAndService() throws Exception {
		AUDIO[12345] = 7;
		// Port 0 lets the system pick a free port on the loopback address, and url() reads that
		// port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A good track, a 404, and an HTML page served under an mp3 path.
		serve("/track.mp3", 200, "audio/mpeg", AUDIO);
		serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
		serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		server.start();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Every test starts with the service on the cache file named cache.
		service.switchFile("cache", false);
		runStartedServices();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// The exact body length goes in the headers, so the response has a fixed
			// Content-Length.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download(String url) {
		return new Intent("com.jalvaro.laguran.AudioCache.action.DOWNLOAD").putExtra("com.jalvaro.laguran.extra.FROM_URI", url);
	}

	@Test
	public void downloadCachesTheFileAndSavesTheMap() throws Exception {
		final List<Intent> received = listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED", BROADCAST + "ALREADY_IN_CACHE");
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> shown = new ArrayList<>();
		// The service's receiver, registered first, has handled each PROGRESS by now.
		listen(progress -> shown.add(progress.getLongExtra("com.jalvaro.laguran.extra.PROGRESS_BYTES", 0) + " "
				+ shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) + " "
				+ shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT)),
				"com.jalvaro.laguran.FileDownloader.broadcast.PROGRESS");
		service.onStartCommand(download(url("/track.mp3")), 0, 1);
		// The status is QUEUED right after the command, before FileDownloader has run.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(url("/track.mp3")).status);
		runStartedServices();
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions(received));
		final String path = service.getFilePath(url("/track.mp3"));
		// The last progress has all 40000 bytes, the notification bar at 40000, and the cached
		// file's name as its text.
		assertEquals(AUDIO.length + " " + AUDIO.length + " " + path.substring(path.lastIndexOf('/') + 1), shown.get(shown.size() - 1));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url("/track.mp3")));
		// The saved map on disk also has the track cached.
		assertTrue(AudioCacheMap.load(app, "cache").isCached(url("/track.mp3")));

		// The track is already cached, so true is returned but only ALREADY_IN_CACHE is sent, no
		// downloader starts, and the foreground is stopped.
		assertTrue(service.requestDownload(url("/track.mp3")));
		AppTest.idle();
		assertEquals("ALREADY_IN_CACHE", actions(received).get(3));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
		// This call starts a FileDownloader despite the cached copy, and its intent carries
		// OVERWRITE true.
		assertTrue(service.download(url("/track.mp3"), true, false, null));
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("com.jalvaro.laguran.extra.OVERWRITE", false));
	}

	@Test
	public void anHttpErrorOrAnUnacceptableTypeEndsInError() throws Exception {
		final List<Intent> errors = listen("com.jalvaro.laguran.FileDownloader.broadcast.ERROR");
		assertTrue(service.requestDownload(url("/missing.mp3")));
		assertTrue(service.requestDownload(url("/page.mp3")));
		runStartedServices();
		// The message carries the status code and the reason phrase.
		assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra("com.jalvaro.laguran.extra.ERROR_MESSAGE"));
		// A text/html body is refused, and the file it was written to is removed.
		assertTrue(errors.get(1).getStringExtra("com.jalvaro.laguran.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).status);
		assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page.mp3")).status);
		assertFalse(new File(service.getFilePath(url("/page.mp3"))).exists());
	}

	@Test
	public void noDownloadWhileNotConnected() {
		app.registerReceiver(new NetworkChecker(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// No active network, followed by the connectivity broadcast, makes NetworkChecker record
		// that the device is offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTest.idle();
		// While offline the request is refused: false is returned, no service starts, and the
		// foreground is stopped.
		assertFalse(service.requestDownload(url("/track.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void autoplayIntentIsSentAfterTheDownload() throws Exception {
		final Intent play = new Intent(app, Audio505333.class);
		// AUTOPLAY with a PendingIntent makes the service send that intent once the download ends,
		// which starts the activity.
		service.onStartCommand(download(url("/track.mp3")).putExtra("com.jalvaro.laguran.extra.AUTOPLAY", true)
				.putExtra("com.jalvaro.laguran.extra.AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		runStartedServices();
		assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
		final List<Intent> received = listen(BROADCAST + "DOWNLOADED");
		assertTrue(service.requestDownload(url("/track.mp3")));
		// The file is switched while the download is queued, and the result is recorded in the
		// cache file that was current at the request, not in other.
		service.switchFile("other", false);
		runStartedServices();
		assertEquals(List.of("DOWNLOADED"), actions(received));
		assertFalse(service.isTracked(url("/track.mp3")));
		final AudioCacheMap first = AudioCacheMap.load(app, "cache");
		assertTrue(first.isCached(url("/track.mp3")));
		assertTrue(new File(first.getPath(url("/track.mp3"))).exists());
	}
}
