/*
 * Holds the latest playlist in a static volatile field, so a write on one thread is seen by
 * readers on others.
 */
package com.jalvaro.laguran;

/**
 * Told by the playlist service of each playlist it loads or expands. Playback itself is not part
 * of this code: it keeps the playlist it was last handed.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
