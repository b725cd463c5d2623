/*
 * One operation beyond queries: removing a cached file by its key.
 */
package com.jalvaro.laguran;

/**
 * What the audio cache offers its clients beyond its queries.
 */
public interface AudioCacheApi {
	boolean deleteCachedFile(String key);
}
