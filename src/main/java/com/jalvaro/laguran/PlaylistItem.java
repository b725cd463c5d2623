/*
 * Holds one playlist track as four immutable strings, all set once by the constructor.
 */
package com.jalvaro.laguran;

/**
 * One track of a playlist: its file (a URL), title, description and track type.
 */
public class PlaylistItem {
	/**
	 * TrackInfoLoader finds a track by exact string equality on this field.
	 */
	public final String file;
	public final String title;
	public final String description;
	public final String trackType;

	public PlaylistItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
