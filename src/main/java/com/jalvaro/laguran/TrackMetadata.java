/*
 * Holds the artist, album and year read from a cached track's file, as immutable strings.
 */
package com.jalvaro.laguran;

/**
 * What a cached track's file tells of it.
 */
public class TrackMetadata {
	public final String artist;
	public final String album;
	public final String year;

	public TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
