/*
 * Keeps per-URL cache state in a ConcurrentHashMap that service threads and readers share without
 * locks, and persists it in a compact binary file. Readers get a throwaway empty item for unknown
 * keys, while setters create the entry on first use, and setStatus also tells statusListener.
 * merge folds a loaded map into this one and deletes duplicate files. load and save must read and
 * write the fields in the same order.
 */
package com.jalvaro.laguran;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key (the URL of each file). A map is saved to and read from a file
 * of the app's: the count of items, then each key, path, downloaded flag and status name.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/** Holds nothing; its users replace it before attaching listeners. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile, so a listener set on one thread is seen by the threads that fire it.
	 */
	volatile DeleteListener deleteListener;
	volatile StatusListener statusListener;
	/**
	 * ConcurrentHashMap takes no null keys, so contains and getItem check for null, while the
	 * setters need a non-null key.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean contains(String key) {
		return key != null && this.items.containsKey(key);
	}

	public boolean isCached(String key) {
		return this.getItem(key).downloaded;
	}

	/** An unknown key gives an empty item. */
	public CacheItem getItem(String key) {
		final CacheItem item = key == null ? null : this.items.get(key);
		// The empty item is new and not stored, so changing it changes nothing; isCached, for one,
		// is false for an unknown key.
		return item != null ? item : CacheItem.empty();
	}

	public String getPath(String key) {
		return this.getItem(key).path;
	}

	public void setPath(String key, String path) {
		this.item(key).path = path;
	}

	public void setDownloaded(String key, boolean downloaded) {
		this.item(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress) {
		this.item(key).progress = progress;
	}

	public void setStatus(String key, CacheItem.Status status) {
		this.item(key).status = status;
		// Read into a local once, so a listener cleared on another thread between the check and
		// the call can't cause a NullPointerException.
		final StatusListener listener = this.statusListener;
		if (listener != null)
			listener.updateStatus(key, status);
	}

	private CacheItem item(String key) {
		// computeIfAbsent makes and stores a fresh item at most once per key, even when threads
		// race.
		return this.items.computeIfAbsent(key, k -> new CacheItem());
	}

	/**
	 * The file for a key in getDirectory(): the URL's hash and its last path segment, so that
	 * URLs ending in the same name get files of their own.
	 */
	public String createPath(String key) {
		final String segment = Uri.parse(key).getLastPathSegment();
		// Characters other than letters, digits, underscore, dot and hyphen become underscores, so
		// track 1.mp3 becomes track_1.mp3; a URL with no path segment gives audio.
		final String name = segment == null ? "audio" : segment.replaceAll("[^\\w.-]", "_");
		// Integer.toHexString prints the hash unsigned, so a hash of -1 gives ffffffff. Two keys
		// with the same hash and last segment share a file.
		return new File(this.getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/** The app's own folder in external storage, which needs no permission. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalvaro.laguran/cache/audio").getAbsolutePath();
	}

	/**
	 * Adds the keys that only the other map holds, and its items where this map's have no file.
	 * Where both hold a key with different files, this map's is kept and the other's file is
	 * deleted, which is reported through deleteListener.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String key = entry.getKey();
			final String path = entry.getValue().path;
			// putIfAbsent returns this map's item or null; on null the other's item object itself
			// is stored.
			final CacheItem own = this.items.putIfAbsent(key, entry.getValue());
			// An item of this map that has no file is replaced whole by the other's.
			if (own != null && own.path.length() == 0) {
				this.items.put(key, entry.getValue());
			} else if (own != null && path.length() > 0 && !path.equals(own.path) && new File(path).exists()) {
				final boolean deleted = new File(path).delete();
				final DeleteListener listener = this.deleteListener;
				if (listener != null)
					listener.onFileDeleted(key, path, deleted);
			}
		}
	}

	static AudioCacheMap load(Context context, String filename) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A count of zero or less gives an empty map. Progress is not stored, so loaded items
			// start at 0.
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = new CacheItem();
				final String key = in.readUTF();
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				// valueOf throws IllegalArgumentException for a name not in Status, for instance
				// after a constant is renamed.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				map.items.put(key, item);
			}
		}
		return map;
	}

	void save(Context context, String filename) throws IOException {
		// Copied first, so the count written matches the entries written even if another thread
		// adds items meanwhile.
		final Map<String, CacheItem> snapshot = new HashMap<>(this.items);
		// MODE_PRIVATE replaces the file's old content.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				out.writeBoolean(entry.getValue().downloaded);
				out.writeUTF(entry.getValue().status.name());
			}
		}
	}
}
