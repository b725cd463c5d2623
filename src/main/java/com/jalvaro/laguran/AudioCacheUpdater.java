/*
 * Marks one key downloaded and writes the map file, inheriting the foreground notification from
 * AudioCacheSaver. The reply repeats every extra, so senders can tell which key it concerns.
 */
package com.jalvaro.laguran;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY and PATH as downloaded in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else that file's, else a new one) and saves that file. SAVED or ERROR carries
 * the start intent's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.jalvaro.laguran.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.jalvaro.laguran.extra.KEY");
		String result = "ERROR";
		if ("com.jalvaro.laguran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				// A registered map is changed in place, so its readers see the change; a loaded or
				// new map is not registered, and only the file changes.
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException ex) {
						map = new AudioCacheMap(null);
					}
				}
				map.setPath(key, intent.getStringExtra("com.jalvaro.laguran.extra.PATH"));
				map.setDownloaded(key, true);
				// Status is set last, so the status listener, if any, sees the path and the flag
				// already set.
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		final Intent i = new Intent("com.jalvaro.laguran.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
