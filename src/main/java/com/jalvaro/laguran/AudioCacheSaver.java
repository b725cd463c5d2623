/*
 * Persists an in-memory cache map from a foreground service on a worker thread and broadcasts the
 * result locally.
 */
package com.jalvaro.laguran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file, then broadcasts SAVED, or ERROR when no
 * map is registered or the file can't be written. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * The named constructor lets AudioCacheUpdater reuse the foreground setup under its own worker
	 * name.
	 */
	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		// startForeground is called in onCreate because a service started with
		// startForegroundService must call it soon, or Android stops the app.
		super.onCreate();
		// The notification channel is AudioCacheService's, which starts this service.
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		// An unregistered filename gives ERROR without touching the file.
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		final Intent i = new Intent("com.jalvaro.laguran.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
