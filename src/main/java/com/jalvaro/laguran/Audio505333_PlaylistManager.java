/*
 * A background service that loads a playlist from an app-private file, expands the current
 * playlist from string-array resources, and saves it back. Each outcome is reported through local
 * broadcasts. onHandleIntent takes queued intents one at a time on a worker thread and dispatches
 * on their action. A CANCEL intent is instead intercepted in onStartCommand on the main thread,
 * which sets flags and loader or expander states that the worker checks after each long step.
 * Every step records a LoadStatus both in a field and in shared preferences, so other components
 * can poll progress through the static getStatus helpers. The loaded or expanded playlist sits in
 * a static field that the EXPAND and SAVE actions read.
 */
package com.jalvaro.laguran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505333_PlaylistManager extends IntentService
{
    /**
     * The field is static, so it outlives any single service instance and is what the EXPAND and
     * SAVE actions operate on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile LoadStatus status;
    
    public Audio505333_PlaylistManager() {
        super("Audio505333_PlaylistManager");
        this.status = LoadStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without the extra,
     * onHandleIntent would use a one-day limit instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.jalvaro.laguran.Audio505333.PlaylistManager.action.LOAD", null, context, Audio505333_PlaylistManager.class);
        intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The result is null when the load is cancelled, fails, is stale, is missing or cannot be
     * read. Only the last three set a matching status; otherwise the status stays LOADING as the
     * caller left it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading begins. Example: a saved timestamp 1000 ms before
            // this moment with a max age of 500 gives an age of 1000 > 500, so the result is
            // STALE.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;
            if (!playlistLoader.isCancelled()) {
                if (playlistLoader.state != Playlist.PlaylistLoader.State.FAILED) {
                    final long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // a negative age means the saved timestamp lies in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(LoadStatus.STALE);
                        return null;
                    }
                    // AudioService is handed the playlist before the caller stores it and
                    // broadcasts it.
                    final Playlist playlist = new Playlist(playlistLoader, this, (byte)0);
                    this.setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            return null;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(LoadStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
            return null;
        }
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null or empty file name skips the write and falls through to ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(LoadStatus.SAVING);
            // The state is set to RUNNING here. onDestroy deliberately leaves this loader alone
            // while the status is SAVING, so teardown does not cancel a write in progress.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;
                playlistLoader.state = Playlist.PlaylistLoader.State.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes into the app's private storage and
                    // replaces any existing file of that name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
                    playlistLoader.save(dataOutputStream);
                    playlistLoader.state = Playlist.PlaylistLoader.State.FINISHED;
                }
                catch (IOException ex) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.FAILED;
                    // The rethrow runs the finally block, which closes the stream, and then
                    // reaches the outer catch. The SAVED broadcast is skipped and ERROR_SAVING
                    // follows.
                    throw ex;
                }
                finally {
                    if (dataOutputStream != null) {
                        try {
                            // The flush sits inside its own try so that close still runs if
                            // flushing throws.
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                this.setStatus(LoadStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.jalvaro.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(LoadStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    private void setStatus(final LoadStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is stored before the worker moves on and
        // any component reading it through getStatus sees it.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalvaro.laguran.Audio505333.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguran.Audio505333.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed. The file name and playlist id are
        // added only when they are known.
        intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalvaro.laguran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio505333_PlaylistManager.currentPlaylist;
    }
    
    public static String getActionPrefix() {
        return "com.jalvaro.laguran.Audio505333.PlaylistManager.";
    }
    
    /**
     * This reads the persisted value, not the field, so callers need no running service instance.
     * It gives UNKNOWN if nothing was ever written.
     */
    static LoadStatus getStatus(final ContextWrapper contextWrapper) {
        LoadStatus value = LoadStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jalvaro.laguran.Audio505333.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    
    /**
     * Both isLoading and isSaving also report true during EXPANDING, since an expand may end in a
     * save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio505333_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Only a loader still pending or running is marked cancelled, and never while a save is
        // underway. An expander in the same states is cancelled unconditionally.
        if (this.status != LoadStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.PlaylistLoader.State.PENDING || this.playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalvaro.laguran.Audio505333.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(LoadStatus.LOADING);
                final String fileName = intent.getStringExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent always passes 0, which
                // disables the check.
                final long maxAgeMillis = intent.getLongExtra("com.jalvaro.laguran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // All three cancellation sources are checked after the load, because a CANCEL can
                // arrive on the main thread while loadPlaylist is running.
                if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        final Intent loaded = new Intent();
                        loaded.setAction("com.jalvaro.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast so that receivers
                        // calling getCurrentPlaylist see the new one.
                        Audio505333_PlaylistManager.currentPlaylist = playlist;
                        loaded.putExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME", fileName);
                        loaded.putExtra("com.jalvaro.laguran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                        return;
                    }
                    final Intent notLoaded = new Intent();
                    notLoaded.setAction("com.jalvaro.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or
                    // still LOADING when the loader ended in FAILED.
                    notLoaded.putExtra("com.jalvaro.laguran.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoaded);
                    return;
                }
                else {
                    this.setStatus(LoadStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.jalvaro.laguran.Audio505333.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                final Playlist currentPlaylist = Audio505333_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // All four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find. Callers therefore have
                    // to supply every id.
                    final int filesResId = intent.getIntExtra("com.jalvaro.laguran.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.jalvaro.laguran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.jalvaro.laguran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.jalvaro.laguran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test. Example: a null name with the flag set
                    // gives true, and savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.jalvaro.laguran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // This catches a CANCEL that arrived before expansion began, so no expander is
                    // created.
                    if (this.cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The playlist id, title and metadata are copied into the expander so
                            // the expanded playlist keeps them.
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.version = currentPlaylist.version;
                            playlistExpander.language = currentPlaylist.language;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // This is checked after expand, because a cancel from the main thread can
                    // interrupt it midway.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(LoadStatus.EXPANDED);
                        // AudioService is notified before the static playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expanded = new Intent();
                        expanded.setAction("com.jalvaro.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio505333_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expanded.putExtra("com.jalvaro.laguran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expanded);
                        // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.jalvaro.laguran.Audio505333.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(LoadStatus.SAVING);
                // SAVE writes the static current playlist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio505333_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jalvaro.laguran.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here because the service queues intents, and onHandleIntent would only
        // see it after the running work ends. The intent is still passed to super, so it is queued
        // and later ignored by onHandleIntent.
        if (intent != null && "com.jalvaro.laguran.Audio505333.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf with no start id requests an immediate stop. This leads to onDestroy, which
            // repeats the cancellation of any loader or expander still active.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
