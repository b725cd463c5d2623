/*
 * Loads an audio cache map on a worker thread, makes it available through AudioCacheService, and
 * reports the outcome by local broadcast.
 */
package com.jalvaro.laguran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME into a map and registers it under that name, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
		// Stays ERROR when the second catch runs, so a broadcast always goes out.
		String result = "ERROR";
		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException ex) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		final Intent i = new Intent("com.jalvaro.laguran.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.FILENAME", filename);
		i.putExtra("com.jalvaro.laguran.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.jalvaro.laguran.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
