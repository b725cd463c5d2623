/*
 * Shows the playlist's tracks and lets the user queue a download or see a track's details. On
 * create it binds AudioCacheService, listens for the playlist service's local broadcasts and
 * starts the load. A broadcast then either fills the list from the current playlist or has the
 * service build and save the app's own playlist. A long press reads metadata from the cached file
 * on a worker thread, or asks TrackInfoLoader. Each path ends on the UI thread, either by filling
 * the track fields, formatting trackInfo and rebuilding dialog 2, or with a toast.
 */
package com.jalvaro.laguran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: a header picture and the playlist's tracks. A tap downloads a track into
 * the audio cache, a long press shows its info (dialog 2) after a progress dialog (dialog 3).
 */
public class Audio505333 extends Activity {
	/**
	 * Name of the app file the playlist service loads, and also the one the expanded playlist is
	 * saved to, so a saved playlist is found on the next launch.
	 */
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * File of the audio cache map that the bound service is switched to once it connects.
	 */
	static final String AUDIO_CACHE_FILE = "audio_cache";

	/**
	 * Fields of the track shown in dialog 2; clearTrackInfo resets all six to empty and
	 * formatTrackInfo turns the non-empty ones into trackInfo.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackDescription = "";
	String errorMessage;
	boolean trackInfoRequested;
	/**
	 * Message of dialog 2, read only at the moment that dialog is built.
	 */
	private String trackInfo = "";

	private final List<AudioItem> audioItems = new ArrayList<>();
	private ArrayAdapter<AudioItem> adapter;
	private final NetworkChecker networkChecker = new NetworkChecker();
	/**
	 * Null until the binding connects and again after it drops, so code that uses it checks for
	 * null or takes a copy first.
	 */
	AudioCacheService audioCache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds only while the service's binder is a ServiceBinder; any other binder
			// throws ClassCastException here.
			audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Runs on every connection, so a reconnected service is switched to the same file
			// again.
			audioCache.switchFile(AUDIO_CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other registered action, LOADED or EXPANDED, fills the list; only NOT_LOADED
			// starts building the app's own playlist.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
				expandPlaylist();
			else
				showTracks();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio505333);
		// The adapter holds audioItems itself, so showTracks edits that list and then calls
		// notifyDataSetChanged. getView lets ArrayAdapter inflate simple_list_item_2 and fill
		// text1, then overwrites text1 with the title and fills text2 with the description.
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, audioItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).title);
				((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).description);
				return view;
			}
		};
		final ListView tracks = findViewById(R.id.tracks);
		tracks.setAdapter(adapter);
		// A tap before the cache service connects does nothing, and the download is not queued for
		// later.
		tracks.setOnItemClickListener((parent, view, position, id) -> {
			if (audioCache != null)
				audioCache.requestDownload(audioItems.get(position).url);
		});
		tracks.setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(audioItems.get(position));
			// Returning true consumes the long press so it does not also count as a click.
			return true;
		});
		registerReceiver(networkChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		final IntentFilter filter = new IntentFilter();
		// The service must use the same prefix and broadcast infix or the receiver never fires;
		// NOT_LOADED, for one, becomes the prefix, then broadcast., then PLAYLIST_NOT_LOADED.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED" })
			filter.addAction(Audio505333_PlaylistManager.getActionPrefix() + "broadcast." + name);
		// Lets broadcasts that carry CATEGORY_DEFAULT, as the services here add, still match the
		// filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// BIND_AUTO_CREATE creates the cache service if it isn't running, and audioCache is set
		// later by the connection callback, not before this returns.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Started only after the receiver is registered, so the load result's broadcast can't
		// arrive before anyone listens.
		startService(Audio505333_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Each registration from onCreate is released here; a receiver or binding left behind
		// would leak the destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unregisterReceiver(networkChecker);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showTracks() {
		// Runs on the main thread, where LocalBroadcastManager delivers, so it may change the
		// adapter's list directly.
		final Playlist playlist = Audio505333_PlaylistManager.getCurrentPlaylist();
		// Cleared before refilling, so a second broadcast replaces the rows instead of adding to
		// them; a null playlist leaves the list empty.
		audioItems.clear();
		if (playlist != null)
			for (PlaylistItem item : playlist.items)
				audioItems.add(new AudioItem(item.title, item.description, item.file));
		adapter.notifyDataSetChanged();
	}

	/**
	 * No saved playlist: makes the app's own from its header and arrays, and saves it.
	 */
	private void expandPlaylist() {
		// The header alone has no tracks; the tracks come from the four string arrays named below.
		final Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_title));
		header.description = getString(R.string.playlist_description);
		header.author = getString(R.string.playlist_author);
		header.version = getString(R.string.playlist_version);
		header.language = getString(R.string.playlist_language);
		Audio505333_PlaylistManager.setCurrentPlaylist(header.build());
		// Only resource ids go in the intent, so the receiving service has to look the arrays up.
		// SAVE_AFTER_EXPANDING with PLAYLIST_FILE writes the result to the file onCreate loads
		// from.
		final Intent intent = new Intent(Audio505333_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio505333_PlaylistManager.class);
		intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Shows the progress dialog, then reads the track's info off the UI thread: from its file when
	 * it is cached, else from the playlist.
	 */
	private void showTrackInfo(final AudioItem item) {
		// The progress dialog is removed again by onTrackInfoLoaded, the metadata callback,
		// UnreadableFileInfo or NoTrackInfoToast.
		showDialog(3);
		// Copied once, so the worker thread sees one reference even if onServiceDisconnected sets
		// the field to null meanwhile.
		final AudioCacheService cache = audioCache;
		new Thread(() -> {
			// A cached track whose file is gone falls through to TrackInfoLoader like an uncached
			// one.
			final File file = cache != null && cache.isCached(item.url) ? new File(cache.getFilePath(item.url)) : null;
			if (file != null && file.exists())
				readMetadata(item, file);
			else if (new TrackInfoLoader(this).load(item.url, new PlaylistInfoCallback(this, item)) == null)
				runOnUiThread(new NoTrackInfoToast(this));
		}).start();
	}

	/**
	 * Runs on the worker thread and always hands its result to the UI thread: UnreadableFileInfo
	 * when the file can't be opened, else MetadataInfoCallback with metadata or null.
	 */
	private void readMetadata(final AudioItem item, final File file) {
		final AssetFileDescriptor descriptor;
		try {
			descriptor = getContentResolver().openAssetFileDescriptor(Uri.fromFile(file), "r");
		} catch (FileNotFoundException ex) {
			runOnUiThread(new UnreadableFileInfo(this, item));
			return;
		}
		TrackMetadata metadata = null;
		// Both the descriptor and the retriever are closed however the block ends. Metadata is
		// kept when at least one of artist, album or year is present; a file with just a year
		// gives TrackMetadata(null, null, year).
		try (descriptor; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist != null || album != null || year != null)
				metadata = new TrackMetadata(artist, album, year);
		} catch (IOException | RuntimeException ex) {
			// A file whose metadata can't be read has none.
		}
		// Copied into a final local because the lambda can't capture metadata, which is assigned
		// more than once.
		final TrackMetadata trackMetadata = metadata;
		runOnUiThread(() -> new MetadataInfoCallback(this, item).onMetadataLoaded(trackMetadata));
	}

	/**
	 * Called from PlaylistInfoCallback, possibly off the UI thread, so all dialog and field work
	 * is posted. Title and description come from the playlist item; the other fields stay empty
	 * after clearTrackInfo.
	 */
	void onTrackInfoLoaded(final AudioItem item, final PlaylistItem playlistItem) {
		runOnUiThread(() -> {
			removeDialog(3);
			clearTrackInfo();
			trackTitle = playlistItem.title;
			trackDescription = playlistItem.description;
			formatTrackInfo();
			trackInfoRequested = true;
			prepareTrackInfoDialog();
			showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "PlaylistItem");
		});
	}

	void clearTrackInfo() {
		trackTitle = trackArtist = trackAlbum = trackYear = trackComment = trackDescription = "";
	}

	/**
	 * The dialog's text: each field that is not empty, with its label, one a line.
	 */
	void formatTrackInfo() {
		// Labels and values pair by index, so both arrays must keep the same order and length. A
		// title of Song and a year of 1999 with the rest empty give Title: Song, a newline, then
		// Year: 1999; all empty gives an empty message.
		final String[] labels = { "Title", "Artist", "Album", "Year", "Comment", "Description" };
		final String[] values = { trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription };
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < labels.length; i++)
			if (values[i] != null && values[i].length() > 0)
				text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
		trackInfo = text.toString();
	}

	/**
	 * Drops an earlier dialog 2, so that showDialog(2) builds it anew from the current text.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The message is copied from trackInfo when the dialog is built, so changing trackInfo
		// later does not change a dialog already built.
		if (id == 2)
			return new AlertDialog.Builder(this).setMessage(trackInfo).setPositiveButton(android.R.string.ok, null).create();
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			// Indeterminate, since no progress figure is known while the info is being read.
			progress.setIndeterminate(true);
			return progress;
		}
		// Other ids go to Activity, which gives null for ids it doesn't know.
		return super.onCreateDialog(id);
	}

	/**
	 * Binds a track-info result to the item it was requested for.
	 */
	static final class PlaylistInfoCallback implements TrackInfoLoader.Callback {
		/**
		 * Holds the activity strongly, so the activity lives at least as long as the loader keeps
		 * this callback.
		 */
		final Audio505333 activity;
		final AudioItem item;

		PlaylistInfoCallback(final Audio505333 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(final PlaylistItem playlistItem) {
			// onTrackInfoLoaded posts to the UI thread itself, so this may be called from any
			// thread.
			this.activity.onTrackInfoLoaded(this.item, playlistItem);
		}

		@Override
		public final void onError(final String errorMessage, final int code) {
			// Only codes -3 and -1 store the message on the activity. Other error codes are dropped
			// silently.
			if (code == -3 || code == -1) this.activity.errorMessage = errorMessage;
		}
	}

	/**
	 * In this code it runs inside runOnUiThread from readMetadata, so it may touch the dialogs
	 * directly.
	 */
	static final class MetadataInfoCallback implements MetadataCallback {
		final Audio505333 activity;
		final AudioItem item;

		MetadataInfoCallback(final Audio505333 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
			// Title and description always come from the item. Only artist, album and year come from the
			// metadata.
			this.activity.removeDialog(3);
			this.activity.clearTrackInfo();
			this.activity.trackTitle = this.item.title;
			if (trackMetadata != null) {
				this.activity.trackArtist = trackMetadata.artist;
				this.activity.trackAlbum = trackMetadata.album;
				this.activity.trackYear = trackMetadata.year;
			}
			else {
				// Null metadata blanks these fields rather than keeping values from an earlier track.
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackYear = "";
			}
			this.activity.trackComment = "";
			this.activity.trackDescription = this.item.description;
			this.activity.formatTrackInfo();
			// Set before preparing and showing dialog 2, so the dialog sees the request as made.
			this.activity.trackInfoRequested = true;
			this.activity.prepareTrackInfoDialog();
			this.activity.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Posted from readMetadata when the file can't be opened, and gives dialog 2 with only the
	 * title and description.
	 */
	static final class UnreadableFileInfo implements Runnable {
		final Audio505333 activity;
		final AudioItem item;

		UnreadableFileInfo(final Audio505333 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same result as missing metadata, except that here prepareTrackInfoDialog runs before the
			// fields are filled. In the metadata callback it runs after them.
			this.activity.removeDialog(3);
			this.activity.clearTrackInfo();
			this.activity.prepareTrackInfoDialog();
			this.activity.trackTitle = this.item.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
			this.activity.trackComment = "";
			this.activity.trackDescription = this.item.description;
			this.activity.formatTrackInfo();
			this.activity.trackInfoRequested = true;
			this.activity.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes dialog 3 and shows a long toast instead of any track info.
	 */
	static final class NoTrackInfoToast implements Runnable {
		final Audio505333 activity;

		NoTrackInfoToast(final Audio505333 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// Posted with runOnUiThread because the toast is shown from the worker thread's
			// result.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
