/*
 * Searches the playlist that Audio505333_PlaylistManager holds for the item whose file equals a
 * URL, and answers the callback before it returns the same result.
 */
package com.jalvaro.laguran;

import android.content.ContextWrapper;

/**
 * Finds a track's PlaylistItem in the current playlist.
 */
final class TrackInfoLoader {
	interface Callback {
		void onLoaded(PlaylistItem playlistItem);

		/** code: -1 no playlist, -2 the track is not in the playlist, -3 the playlist is loading. */
		void onError(String errorMessage, int code);
	}

	private final ContextWrapper context;

	TrackInfoLoader(ContextWrapper context) {
		this.context = context;
	}

	/**
	 * Answers the callback and returns the item found, or null.
	 */
	PlaylistItem load(String url, Callback callback) {
		final Playlist playlist = Audio505333_PlaylistManager.getCurrentPlaylist();
		// This is checked before the null test, so while the playlist is loading the code is -3
		// even when a playlist exists.
		if (Audio505333_PlaylistManager.isLoading(this.context)) {
			callback.onError("The playlist is loading", -3);
			return null;
		}
		if (playlist == null) {
			callback.onError("There is no playlist", -1);
			return null;
		}
		// The first item with an equal file wins, and later duplicates are never reached.
		for (PlaylistItem item : playlist.items) {
			if (item.file.equals(url)) {
				callback.onLoaded(item);
				return item;
			}
		}
		callback.onError("The track is not in the playlist", -2);
		return null;
	}
}
