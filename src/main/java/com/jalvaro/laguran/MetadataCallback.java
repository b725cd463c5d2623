/*
 * Callback for the result of reading a cached file's metadata.
 */
package com.jalvaro.laguran;

/**
 * Receives a cached track's metadata, or null when the file has none.
 */
public interface MetadataCallback {
	void onMetadataLoaded(TrackMetadata trackMetadata);
}
