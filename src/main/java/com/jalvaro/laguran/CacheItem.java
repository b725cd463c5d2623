/*
 * A mutable record for one URL; every field is volatile, so writes on one thread show on others
 * without locks.
 */
package com.jalvaro.laguran;

/**
 * What the audio cache knows of one URL: the local file, whether it is downloaded, the download's
 * status and progress.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public volatile String path = "";
	public volatile boolean downloaded;
	public volatile Status status = Status.READY;
	public volatile int progress;

	/**
	 * A new item on each call, so no two callers share one.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
