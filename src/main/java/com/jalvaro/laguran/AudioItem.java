/*
 * Immutable row data; url is the key the audio cache and TrackInfoLoader are asked about.
 */
package com.jalvaro.laguran;

/**
 * A row of the screen: a track's title and description, and its URL.
 */
public class AudioItem {
	public final String title;
	public final String description;
	public final String url;

	public AudioItem(String title, String description, String url) {
		this.title = title;
		this.description = description;
		this.url = url;
	}
}
