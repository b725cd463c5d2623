/*
 * Runs a single file deletion on a background thread and gives the result to a callback on the UI
 * thread.
 */
package com.jalvaro.laguran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; calling execute with no path throws.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		this.callback.onResult(deleted);
	}
}
