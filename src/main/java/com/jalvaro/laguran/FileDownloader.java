/*
 * Streams one HTTP resource into a local file per intent, in order, on the IntentService worker
 * thread. Each stage is reported by a local broadcast that carries the start extras, so a receiver
 * can match replies to requests. A partial file is deleted on error or cancel.
 */
package com.jalvaro.laguran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one intent at a time, sending ACCEPT_HEADER and
 * refusing a reply whose type is in UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED (when destroyed meanwhile), each with
 * the start intent's extras.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set by onDestroy and checked before each read, so stopping the service ends a running copy
	 * within one buffer.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final File file = new File(intent.getStringExtra("com.jalvaro.laguran.extra.TO_PATH"));
		boolean writing = false;
		HttpURLConnection connection = null;
		// Sent before connecting, so receivers learn of the start even if the request fails.
		this.broadcast(this.answer(intent, "DOWNLOADING"));
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("com.jalvaro.laguran.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status but 200 is an error, raised before any file is created or touched.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			final String type = connection.getContentType();
			final List<String> unacceptable = intent.getStringArrayListExtra("com.jalvaro.laguran.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type counts, lowercased, so Audio/MPEG; charset=x is checked as
			// audio/mpeg.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable type " + type);
			// -1 when the server gives no length; it is passed on unchanged in TOTAL_BYTES.
			final long total = connection.getContentLengthLong();
			file.getParentFile().mkdirs();
			// Set before the output opens, so from here an IOException deletes the partial file;
			// earlier failures leave any existing file at TO_PATH alone.
			writing = true;
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[16384];
				// One PROGRESS goes out per chunk of up to 16384 bytes, so a 1,000,000-byte file
				// sends at least 62.
				for (int n; !this.cancelled && (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					done += n;
					final Intent progress = this.answer(intent, "PROGRESS");
					progress.putExtra("com.jalvaro.laguran.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.jalvaro.laguran.extra.TOTAL_BYTES", total);
					this.broadcast(progress);
				}
			}
			if (this.cancelled) {
				file.delete();
				this.broadcast(this.answer(intent, "CANCELLED"));
			} else {
				this.broadcast(this.answer(intent, "DOWNLOADED"));
			}
		} catch (IOException ex) {
			if (writing)
				file.delete();
			final Intent error = this.answer(intent, "ERROR");
			// String.valueOf turns a null message into the text null instead of throwing.
			error.putExtra("com.jalvaro.laguran.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
			this.broadcast(error);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent answer(Intent start, String result) {
		final Intent i = new Intent("com.jalvaro.laguran.FileDownloader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(start.getExtras());
		return i;
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
