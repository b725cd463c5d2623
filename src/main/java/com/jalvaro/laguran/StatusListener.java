/*
 * Receives each cache key together with the status just set for it.
 */
package com.jalvaro.laguran;

/**
 * Told of each status that an audio cache map sets.
 */
public interface StatusListener {
	void updateStatus(String key, CacheItem.Status status);
}
