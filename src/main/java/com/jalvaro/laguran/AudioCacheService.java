/*
 * Runs an Android service that keeps one active audio cache map, keyed by URL, with each item's
 * status, path and downloaded flag. It starts downloads through FileDownloader and saves or loads
 * maps through AudioCacheSaver and AudioCacheLoader. Four receivers listen on
 * LocalBroadcastManager for the events of those services and AudioCacheUpdater, update currentMap
 * and re-broadcast the results as AudioCache.broadcast actions. The activeDownloads counter holds
 * the service in the foreground; when it falls to zero, the map is saved if it changed since the
 * last save and the foreground notification is removed. Maps are shared with other components by
 * file name through the static cacheMaps registry.
 */
package com.jalvaro.laguran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, through ServiceBinder in onBind, and as a started service that
 * takes actions in onStartCommand. Callers get at the cache through the AudioCacheApi methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	// Static entry points

	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Creates the registry on first use. A null map removes the entry instead of storing it, which
	 * a ConcurrentHashMap requires because it rejects null values. A null or empty name is
	 * ignored.
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, when nothing has been registered yet, or when the
	 * name has no entry.
	 */
	public static AudioCacheMap getMap(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null)
				return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Stores a flag under the key "notfound_" plus the file name in the private preferences file
	 * "AudioCacheService". apply() writes it to disk asynchronously, so a read made right after
	 * can come before the disk write, though the in-memory value is already updated.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences("AudioCacheService",
							Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag written by markNotFound and returns false when it was never set.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		if (filename.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences("AudioCacheService",
							Context.MODE_PRIVATE);
			if (prefs != null)
				return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	// Instance variables

	String currentFile = "";

	/**
	 * Holds the keys of downloads started here or reported as DOWNLOADING. It is set back to null
	 * each time it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts the downloads that keep the service in the foreground. Every decrement is clamped so
	 * it never drops below zero.
	 */
	private int activeDownloads;

	/**
	 * Each receiver is non-null only while it is registered. onCreate registers it once, and
	 * onDestroy unregisters it and nulls it.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate. Every broadcast this class sends or receives goes through it, so none leave
	 * the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Created lazily and reused. Text and progress set for one notification carry over into the
	 * next build unless they are set again, so download() resets the content text to "".
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Holds the file whose load is in flight, or "" when none. loadFile uses it to drop a repeated
	 * request for the same file.
	 */
	private String loadingFile;
	/**
	 * Holds the file whose save is in flight, or "" when none. The saver receiver ignores events
	 * for any other name.
	 */
	private String savingFile;
	/**
	 * Holds a file to load once the current save ends; the saver receiver starts it and then
	 * clears the field.
	 */
	private String queuedLoadFile = "";

	/**
	 * Installed on every map that becomes current. It turns each deletion result into a DELETED
	 * broadcast, or into an ERROR broadcast carrying the localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener()
			{
				@Override
				public final void onFileDeleted(String key, String path, boolean deleted)
				{
					if (deleted)
						broadcastDeleted(key, path);
					else
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			};

	/**
	 * The map that every query, download and status change acts on. switchFile or a merge load
	 * replaces it, and onDestroy sets it to null.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(deleteListener);
	/**
	 * Together with lastChangeTime, this drives hasUnsavedChanges. Both start at 0, so nothing
	 * counts as unsaved until the first status change.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Gets each status change after the STATUS_CHANGE broadcast has been sent, if it is set.
	 */
	private StatusListener statusListener;

	/**
	 * Installed as the statusListener of every map made current. Each change stamps lastChangeTime
	 * and then broadcasts the status enum's name together with the item key.
	 */
	private StatusListener statusChangeListener = new StatusListener()
		{
			@Override
			public void updateStatus(String key, CacheItem.Status status)
			{
				lastChangeTime = System.currentTimeMillis();
				final Intent i = new Intent();
				i.setAction("com.jalvaro.laguran.AudioCache.broadcast.STATUS_CHANGE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.jalvaro.laguran.extra.STATUS", status.name());
				i.putExtra("com.jalvaro.laguran.extra.FILE", key);
				localBroadcastManager.sendBroadcast(i);
				if (statusListener != null)
					statusListener.updateStatus(key, status);
			}
		};

	/**
	 * Handles FileDownloader events. An event is acted on when it was started for currentFile
	 * ("processed"), or, failing that, when currentMap already tracks the key. A DOWNLOADED event
	 * for another cache file is also passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String filename = intent.getStringExtra("com.jalvaro.laguran.extra.AUDIO_CACHE_FILENAME");
			// Compares the AUDIO_CACHE_FILENAME extra, which download() fills with currentFile,
			// against the current file, so downloads started before a file switch are not
			// processed.
			boolean processed = filename != null && filename.equals(currentFile);

			if ("com.jalvaro.laguran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Adding the key to the pending set keeps isPending true, so the later
					// DOWNLOADED, CANCELLED or ERROR event for the key lowers activeDownloads.
					if (processed || currentMap.contains(key)) {
						final String path = intent.getStringExtra("com.jalvaro.laguran.extra.TO_PATH");
						currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						addPendingDownload(key);
						final Intent i = new Intent();
						i.setAction("com.jalvaro.laguran.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.jalvaro.laguran.extra.FROM_URI", key);
						i.putExtra("com.jalvaro.laguran.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			// Sets the downloaded flag before the status. The status change sends STATUS_CHANGE
			// and stamps lastChangeTime, which lets saveCurrent below see the change.
			if ("com.jalvaro.laguran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (processed || currentMap.contains(key)) {
						final String path = intent.getStringExtra("com.jalvaro.laguran.extra.TO_PATH");
						currentMap.setDownloaded(key, true);
						currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.jalvaro.laguran.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.laguran.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent throws CanceledException, which is
									// caught so the rest of the handler still runs.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException x) {
									// We tried...
								}
							}
						}
						// This has to be read before the key is removed from pendingDownloads;
						// after the removal, isPending would always return false.
						final boolean foreground = processed || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						if (foreground) {
							// Keep track of active downloads and cancel the foreground status when finished
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// The save is started before the service leaves the foreground,
								// and saveCurrent does nothing if no status changed since the last
								// save.
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download that belongs to another cache file is handed to AudioCacheUpdater
					// so it is recorded in that file's map. All original extras are copied, so
					// AUTOPLAY and AUTOPLAY_INTENT travel with it and are acted on when the
					// updater reports SAVED, unless the current map's entry already acted on them.
					if (!processed) {
						// Let the updater record the download in the cache map it belongs to
						final String path = intent.getStringExtra("com.jalvaro.laguran.extra.TO_PATH");
						// If the file name, key or path is empty, the download is recorded in no
						// other map.
						if (filename != null && filename.length() > 0 &&
								key != null && key.length() > 0 &&
								(path != null && path.length() > 0)) {
							Intent i = new Intent("com.jalvaro.laguran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// All original extras are copied first, so the three extras put after
							// them replace any values of the same name.
							i.putExtras(intent.getExtras());
							i.putExtra("com.jalvaro.laguran.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.jalvaro.laguran.extra.KEY", key);
							i.putExtra("com.jalvaro.laguran.extra.PATH", path);
							if (currentMap.contains(key))
								i.putExtra("com.jalvaro.laguran.extra.AUTOPLAY", false);
							// On API 26 and later this calls startForegroundService, and before
							// that startService.
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}

				return;
			}
			if ("com.jalvaro.laguran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update progress on status bar for foreground downloads.
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI");
				// A PROGRESS event for a key that is not processed and not tracked is dropped, so
				// no notification is shown for it.
				if (key != null && key.length() > 0 && (processed ||
						currentMap.contains(key))) {
					long progressBytes = intent.getLongExtra("com.jalvaro.laguran.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.jalvaro.laguran.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.jalvaro.laguran.extra.TO_PATH");
					// Keeps only the file name after the last '/', or after the last '\\' when
					// there is no slash. For example, "/data/cache/a.mp3" gives "a.mp3", and a
					// null path gives "".
					String name = path == null ? "" : path;
					int p = name.lastIndexOf('/');
					if (p < 0)
						p = name.lastIndexOf('\\');
					if (p >= 0)
						name = name.substring(p + 1);
					Notification notification =
							getNotificationBuilder()
									.setContentText(name)
									.setProgress((int) totalBytes, (int) progressBytes, false)
									.build();
					// Uses the same id as the startForeground notification in download(), so the
					// progress replaces that notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

				return;
			}
			if ("com.jalvaro.laguran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI");
				if (key != null && key.length() > 0 && (processed || currentMap.contains(key))) {
					// The status is always set for a matching key, but the count is lowered only
					// for processed or pending downloads.
					currentMap.setStatus(key, CacheItem.Status.CANCELLED);
					if (processed || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}

				return;
			}
			if ("com.jalvaro.laguran.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI");
				if (key != null && key.length() > 0 && (processed || currentMap.contains(key))) {
					currentMap.setStatus(key, CacheItem.Status.ERROR);
					String error = intent.getStringExtra("com.jalvaro.laguran.extra.ERROR_MESSAGE");
					// A downloader message is passed on as-is. Without one, broadcastError sends
					// an ERROR with an empty FILE extra.
					if (error != null && error.length() > 0) {
						final Intent i = new Intent();
						i.setAction("com.jalvaro.laguran.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.jalvaro.laguran.extra.ERROR_MESSAGE", error);
						localBroadcastManager.sendBroadcast(i);
					} else
						broadcastError();
					if (processed || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results, but only for the file in savingFile. Each result clears
	 * savingFile so a new save can start, then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.jalvaro.laguran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Update last save time
					lastSaveTime = System.currentTimeMillis();
					final Intent i = new Intent();
					i.setAction("com.jalvaro.laguran.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.jalvaro.laguran.extra.FILENAME", filename);
					// AudioCache SAVED is re-broadcast only for the file being saved. A result for
					// an earlier save that another file replaced in savingFile is dropped.
					localBroadcastManager.sendBroadcast(i);
					savingFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}

				return;
			}
			if ("com.jalvaro.laguran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}

				return;
			}
			if ("com.jalvaro.laguran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another cache file into the
	 * current one; a plain load of currentFile makes the loaded map current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.jalvaro.laguran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
				if (filename != null && filename.length() > 0) {

					if (intent.getBooleanExtra("com.jalvaro.laguran.extra.MERGE_AND_DELETE", false)) {

						// Switch to the loaded map and merge the entries of the old map into it
						AudioCacheMap newMap = null;
						// A merge load of the current file itself leaves newMap null, so nothing
						// happens.
						if (!filename.equals(currentFile)) {
							newMap = getMap(filename);
						}
						if (newMap != null) {
							newMap.deleteListener = deleteListener;
							newMap.statusListener = statusChangeListener;
							// Copies the entries of the old current map into the loaded map. For
							// example, with currentFile "a" and loaded file "b", b's map gets a's
							// entries and then becomes the map for "a".
							if (newMap != currentMap && currentMap != null)
								newMap.merge(currentMap);
							currentMap = newMap;
							// The merged map is registered under currentFile, not under the loaded
							// name; its old entry under the loaded name is removed a few lines
							// below.
							registerMap(currentFile, currentMap);
							// getFileStreamPath resolves the name inside the app's private files
							// directory, which is where the merged-away file is deleted.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(
										new FileDeleteTask.DeleteCallback()
										{
											@Override
											public void onResult(boolean result)
											{
												// ignore result
											}
										}).execute(path);
							}
							// Marks the merged file as not found, so isNotFound reports it from
							// now on.
							markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null)
								cacheMaps.remove(filename);

							// Mark as changed so the merged map gets saved
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					} else {

						// A plain LOADED counts only if the file is still current. switchFile
						// finds the registered map and merges in what currentMap held, unless the
						// two are the same object.
						if (filename.equals(currentFile)) {
							switchFile(filename, true);
							if (filename.equals(queuedLoadFile))
								queuedLoadFile = "";

							// Mark as changed so the map gets saved next time
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFile = "";
						} else if (filename.equals(loadingFile))
							loadingFile = "";
					}
				}

				return;
			}
			if ("com.jalvaro.laguran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}

				return;
			}
			if ("com.jalvaro.laguran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
				// A missing file in a merge load is only recorded, and loadingFile and the error
				// broadcast are left alone, because merge loads are not tracked in loadingFile.
				if (intent.getBooleanExtra("com.jalvaro.laguran.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}

				return;
			}
			if ("com.jalvaro.laguran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
				// Errors from merge loads are ignored; only the tracked plain load reports an
				// error.
				if (!intent.getBooleanExtra("com.jalvaro.laguran.extra.MERGE_AND_DELETE", false) &&
						filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belong to another cache file. A key
	 * that is still pending also closes its place in activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.jalvaro.laguran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.jalvaro.laguran.extra.PATH");
					// The AUTOPLAY value here comes from the extras the downloader receiver
					// copied. That receiver forces it to false when the current map already
					// tracked the key.
					if (intent.getBooleanExtra("com.jalvaro.laguran.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.laguran.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException x) {
								// We tried...
							}
						}
					}

					if (isPending(key)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						// Keys that are not pending still produce a DOWNLOADED broadcast, but
						// activeDownloads is left unchanged.
						broadcastDownloaded(key, path);
					}
				}

				return;
			}
			if ("com.jalvaro.laguran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.KEY");
				// A cancel or error for a key that is not pending changes nothing.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}

				return;
			}
			if ("com.jalvaro.laguran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.jalvaro.laguran.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	// Instance methods

	/**
	 * Deletes a cached file from local storage. On success the item is marked
	 * as not downloaded and its status is set to "ready". If the file does not
	 * exist the item is only marked that way.
	 *
	 * @param filename The key of the cached file to delete.
	 * @return false if there is no map, the key is empty, the network check fails or the
	 * item is not cached; true otherwise. Success or failure of the deletion is
	 * reported asynchronously via separate broadcast messages.
	 */
	@Override
	public final boolean deleteCachedFile(final String filename)
	{
		// A missing map or an empty key is checked before the network, so these cases return false
		// without the connectivity check.
		if (currentMap == null || filename == null || filename.length() == 0)
			return false;

		if (!NetworkChecker.isConnected())
			return false;

		// Only attempt local file deletion for downloaded files
		if (currentMap.isCached(filename)) {
			final String path = currentMap.getPath(filename);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The result is delivered later to the callback; this method has already
					// returned true by then.
					FileDeleteTask deleter = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onResult(boolean result)
								{
									if (result) {
										currentMap.setDownloaded(filename, false);
										currentMap.setStatus(filename, CacheItem.Status.READY);
										broadcastDeleted(filename, path);
									} else {
										broadcastErrorMessage(filename,
												getString(R.string.unable_to_delete_file, path));
									}
								}
							});
					deleter.execute(path);
					return true;
				} else {
					// File did not exist so remove the downloaded flag and make sure status is "ready".
					currentMap.setDownloaded(filename, false);
					currentMap.setStatus(filename, CacheItem.Status.READY);
				}
			}
			// True is also returned when the item has no stored path, without any change to the
			// item.
			return true;
		}

		return false;
	}

	/**
	 * The channel id "audio_cache" is the channel that onCreate creates on API 26 and later.
	 * setOnlyAlertOnce keeps the frequent progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(
							getApplicationContext(),
							"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is created on the first add; because it is a set, adding a key that is already there
	 * changes nothing.
	 */
	private void addPendingDownload(final String url)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Returns false for a null key or an empty set, so it can safely be called before any download
	 * starts.
	 */
	final boolean isPending(String key)
	{
		return pendingDownloads != null &&
				key != null &&
				pendingDownloads.contains(key);
	}

	final void broadcastDownloaded(String key, String path)
	{
		final Intent i = new Intent();
		i.setAction("com.jalvaro.laguran.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.FROM_URI", key);
		i.putExtra("com.jalvaro.laguran.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String key, String path)
	{
		final Intent i = new Intent();
		i.setAction("com.jalvaro.laguran.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.FROM_URI", key);
		i.putExtra("com.jalvaro.laguran.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The empty FILE extra tells listeners that the error is not tied to a specific item.
	 */
	final void broadcastError()
	{
		final Intent i = new Intent();
		i.setAction("com.jalvaro.laguran.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		final Intent i = new Intent();
		i.setAction("com.jalvaro.laguran.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.ERROR_MESSAGE", message);
		i.putExtra("com.jalvaro.laguran.extra.FILE", file);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The map is registered under the file name first, because only the name travels in the
	 * intent. The same name is skipped while it is saving. A different name replaces savingFile,
	 * so the result of the earlier save is then ignored by the saver receiver.
	 */
	private void startSaving(String file, AudioCacheMap map)
	{
		if (file != null && file.length() > 0 && map != null) {
			if (!file.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(file, map);
				intent.putExtra("com.jalvaro.laguran.extra.FILENAME", file);
				savingFile = file;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Saves the current map under any given name, which may differ from currentFile.
	 */
	final void saveFile(String filename)
	{
		startSaving(filename, currentMap);
	}

	/**
	 * Saves only when a status change is newer than the last successful save.
	 */
	private void saveCurrent()
	{
		// If cache changed since last save then save file
		if (hasUnsavedChanges()) {
			startSaving(currentFile, currentMap);
		}
	}

	/**
	 * Example: a save finishes at 900 ms and an item changes at 1000 ms, so 1000 > 900 and this
	 * returns true. It stays false until the next change after a SAVED result.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	final void broadcastLoaded(String filename)
	{
		final Intent i = new Intent();
		i.setAction("com.jalvaro.laguran.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename)
	{
		final Intent i = new Intent();
		i.setAction("com.jalvaro.laguran.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvaro.laguran.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * A map already in the registry is reused and given this service's listeners. Otherwise an
	 * empty map is registered and a load is started, and the loader receiver completes the switch
	 * when LOADED arrives. currentFile is updated last in both cases.
	 */
	final void switchFile(String filename, boolean mergeExisting)
	{
		AudioCacheMap newMap = getMap(filename);
		if (newMap != null) {

			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusChangeListener;

			if (mergeExisting) {
				// A switch to the map that is already current would merge it with itself, so it is
				// skipped.
				if (currentMap != null && newMap != currentMap)
					newMap.merge(currentMap);
			}
			currentMap = newMap;
		} else {
			currentMap = new AudioCacheMap(deleteListener);
			currentMap.statusListener = statusChangeListener;
			registerMap(filename, currentMap);
			loadFile(filename);
		}

		this.currentFile = filename;
	}

	/**
	 * A repeat request for the file already loading is dropped. The loader runs as an ordinary
	 * started service, not a foreground one.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.jalvaro.laguran.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(queuedLoadFile))
					queuedLoadFile = "";
			}
		}
	}

	/**
	 * Requests an asynchronous download of the file specified by URL,
	 * as long as it is not already in the cache.
	 * @param key The URL of the file to download.
	 * @return true if the file is already queued for download, already in the
	 * cache or has been queued now; false otherwise. The return value gives no
	 * indication of download success or failure. This is reported
	 * asynchronously via separate broadcast messages.
	 */
	final public boolean requestDownload(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * A pending key returns true at once and leaves the count unchanged. Every other return either
	 * starts a download, whose end is counted by the receivers, or gives its increment back before
	 * returning.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(key)) {
			return true;
		}

		// Keep track of active downloads and promote the service to foreground service.
		Notification notification =
				getNotificationBuilder()
						.setContentText("")
						.build();
		// The count is raised and the service goes to the foreground before the key is checked.
		// The receivers lower the count as downloads end, and so does each return below that
		// starts no download.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (currentMap == null || key == null || key.length() == 0) {
			activeDownloads--;
			if (activeDownloads <= 0) {
				activeDownloads = 0;
				stopForeground(true);
			}
			return false;
		}

		// If the item is cached and the file really exists then do nothing and return true.
		if (!overwrite) {
			// With overwrite set, the cache check is skipped and the file is always downloaded
			// again.
			if (currentMap.isCached(key)) {
				// We have a record in the cache Map, but if file does
				// not exist we still need to download it.
				String path = currentMap.getPath(key);
				File file = new File(path);
				if (file.exists()) {
					currentMap.setStatus(key, CacheItem.Status.READY);
					Intent alreadyCached = new Intent();
					alreadyCached.setAction("com.jalvaro.laguran.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyCached.putExtra("com.jalvaro.laguran.extra.FROM_URI", key);
					alreadyCached.putExtra("com.jalvaro.laguran.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(alreadyCached);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						stopForeground(true);
					}
					return true;
				}
			}
		}

		// The offline check comes after the cache check, so an item already cached still returns
		// true when there is no network.
		if (!NetworkChecker.isConnected()) {
			activeDownloads--;
			if (activeDownloads <= 0) {
				activeDownloads = 0;
				stopForeground(true);
			}
			return false;
		}

		// Setting the status goes through statusChangeListener, so a STATUS_CHANGE broadcast and a
		// change stamp come before the download starts.
		currentMap.setStatus(key, CacheItem.Status.QUEUED);

		(new File(currentMap.getDirectory())).mkdirs();
		String path = currentMap.createPath(key);
		currentMap.setPath(key, path);

		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.jalvaro.laguran.extra.FROM_URI", key);
		i.putExtra("com.jalvaro.laguran.extra.TO_PATH", currentMap.getPath(key));
		i.putExtra("com.jalvaro.laguran.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.jalvaro.laguran.extra.AUTOPLAY", autoplay);
		i.putExtra("com.jalvaro.laguran.extra.AUDIO_CACHE_FILENAME", currentFile);
		i.putExtra("com.jalvaro.laguran.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			i.putExtra("com.jalvaro.laguran.extra.AUTOPLAY_INTENT", autoplayIntent);
		i.putExtra("com.jalvaro.laguran.extra.OVERWRITE", overwrite);
		ArrayList<String> list = new ArrayList<>();
		list.add("text/html");
		i.putStringArrayListExtra("com.jalvaro.laguran.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(i); // Starts the downloader service for this file.

		// The key is marked pending only after the downloader service has been started, so a
		// repeat call returns early at the isPending check.
		addPendingDownload(key);

		return true;
	}

	/**
	 * Updates the saved download attribute of a cache item. True means it
	 * has been saved to local storage. False means it is not saved.
	 * @param key The URL of the file.
	 * @param downloaded True if it is saved in local storage.
	 */
	final public void setDownloaded(String key, boolean downloaded)
	{
		if (currentMap != null)
			currentMap.setDownloaded(key, downloaded);
	}

	/**
	 * Delegates to the current map; nothing happens when there is none.
	 */
	final public void updateProgress(String filename, int progress)
	{
		if (currentMap != null)
			currentMap.setProgress(filename, progress);
	}

	final public void updateStatus(String filename, CacheItem.Status status)
	{
		if (currentMap != null)
			currentMap.setStatus(filename, status);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later. The channel is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared EMPTY map is replaced by a fresh map, so the listeners set next
		// are not installed on the shared instance.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(deleteListener);
		}
		currentMap.statusListener = statusChangeListener;

		// Each receiver is registered only if it is not already set. Registering the saver and
		// loader receivers also resets savingFile and loadingFile to "".
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvaro.laguran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalvaro.laguran.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jalvaro.laguran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jalvaro.laguran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalvaro.laguran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvaro.laguran.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.jalvaro.laguran.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jalvaro.laguran.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvaro.laguran.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.jalvaro.laguran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.jalvaro.laguran.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jalvaro.laguran.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvaro.laguran.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.jalvaro.laguran.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.jalvaro.laguran.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// The receivers are removed before the save, so no results arrive while the service is
		// shutting down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// May start AudioCacheSaver with the map before the map is detached from this service.
		saveCurrent();
		if (currentMap != null) {
			// The listeners are cleared because the map can stay in cacheMaps after this service
			// is gone.
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM only keep the service started; the other actions hand the intent's
		// extras to the public methods.
		switch (intent.getAction()) {
		case "com.jalvaro.laguran.AudioCache.action.START":
			break;

		case "com.jalvaro.laguran.AudioCache.action.DOWNLOAD":
			download(intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI"),
					intent.getBooleanExtra("com.jalvaro.laguran.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.jalvaro.laguran.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.jalvaro.laguran.extra.AUTOPLAY_INTENT"));
			break;

		case "com.jalvaro.laguran.AudioCache.action.DELETE":
			deleteCachedFile(intent.getStringExtra("com.jalvaro.laguran.extra.FROM_URI"));
			break;

		case "com.jalvaro.laguran.AudioCache.action.SAVE_CACHE":
			// Save the file in extra or, failing that, the current cache map
			String file = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFile when that is set.
			if (file == null || file.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					file = currentFile;
			boolean unsavedOnly = intent.getBooleanExtra("com.jalvaro.laguran.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED limits the save to when hasUnsavedChanges is true; without it, the
			// save always starts.
			if (!unsavedOnly || hasUnsavedChanges())
				saveFile(file);
			break;

		case "com.jalvaro.laguran.AudioCache.action.LOAD_CACHE":
			// Load the file in extra or, failing that, the current cache map
			String loadFile = intent.getStringExtra("com.jalvaro.laguran.extra.FILENAME");
			// Uses the same fallback to currentFile as SAVE_CACHE.
			if (loadFile == null || loadFile.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					loadFile = currentFile;
			loadFile(loadFile);
			break;

		case "com.jalvaro.laguran.AudioCache.action.SET_ITEM":
			break;
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start requests are still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// Query methods

	/**
	 * Checks if a key exists in the cache map.
	 * @param key The key to check.
	 * @return false if unknown, true otherwise.
	 */
	final public boolean isTracked(String key) {
		// Only membership in the current map is checked, whatever the item's status.
		if (currentMap != null)
			return currentMap.contains(key);
		return false;
	}

	/**
	 * Checks if the corresponding item is marked as cached.
	 * @param key The key to check.
	 * @return true if the item is marked as cached. This does not verify that the file exists.
	 */
	final public boolean isCached(String key)
	{
		if (currentMap != null) {
			return currentMap.isCached(key);
		}
		return false;
	}

	/**
	 * Gets the path associated with a cached file.
	 * @param key The key to check.
	 * @return The path of the file, or the empty string if there is no cache map.
	 */
	final public String getFilePath(String key)
	{
		if (currentMap != null)
			return currentMap.getPath(key);
		return "";
	}

	final public CacheItem getItem(String key)
	{
		if (currentMap != null)
			return currentMap.getItem(key);
		// Returns the empty item instead of null when there is no current map.
		return CacheItem.empty();
	}
}
