/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each status change is written both to a field and
 * to shared preferences, so the static helpers can read it from any component that has a Context.
 * The current playlist sits in a static field: a load sets it, an expand reads it and replaces it
 * with the expanded result, and a save writes it out. Expand and save therefore need an earlier
 * successful load or a setCurrentPlaylist call. Cancel requests are acted on in onStartCommand on
 * the main thread, so they can reach work already running on the worker.
 */
package com.mivorio.dev594165.app804808;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev594165.app804808.Playlist.PlaylistExpander;
import com.mivorio.dev594165.app804808.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323524_PlaylistManager extends IntentService {
    /**
     * Preference file and key for the last status name; getStatus and setStatus must use this same
     * pair or readers will only ever see UNKNOWN.
     */
    private static final String PREF_NAME = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions dispatched in onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so a receiver must use
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev594165.app804808.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev594165.app804808.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev594165.app804808.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev594165.app804808.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev594165.app804808.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev594165.app804808.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev594165.app804808.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The worker thread writes these fields in onHandleIntent; onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it stays set between intents and between service instances for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Max age 0 turns the staleness check off; a load intent built without this extra gets a
     * one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio323524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until the first setStatus. The stored text comes from name(), so valueOf
     * maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return "com.mivorio.dev594165.app804808.Audio323524.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio323524_PlaylistManager() {
        super("Audio323524_PlaylistManager");
    }

    /**
     * Returns null on staleness, error or cancel, with the status showing which. Example: maxAge
     * is 86,400,000 and the file was modified 90,000,000 ms before now, so age > maxAge gives
     * STALE and null. A negative age, meaning a modification time in the future, is also treated
     * as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taking now before the load keeps the time spent reading out of the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancel without an error sets no status here; onHandleIntent sees the cancel
                // afterwards and sets CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long age = now - playlistFile.lastModified;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = playlistFile.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the load before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                else if (playlistFile.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING. On success the method returns early after the SAVED broadcast; an IOException
     * falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is set before the write, so onDestroy leaves a save in progress to finish.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is passed, so this error carries only the filename and the status.
        broadcastError(filename, null);
    }

    /**
     * The status is kept both in the field and in shared preferences, so the static readers can
     * see it from other components. commit() writes synchronously, so a getStatus call made
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Puts the current value of the status field in the broadcast, so every caller runs setStatus
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up in onCreate, which runs before any onHandleIntent, so every broadcast helper can
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are not saving and we are loading/saving or if we are expanding - cancel whatever we are doing
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = PlaylistFile.State.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding is true for the whole request,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When this extra is absent the limit is one day. createLoadIntent always passes 0,
                // which turns the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel test comes before the null test, so a load that finished while a
                    // cancel was arriving still reports CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before sending, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null result without a cancel leaves the reason in status, for example
                        // STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, and receivers get
                        // it in the status extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Reading the static once into a local keeps the whole expand working on one
                // playlist, even if setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes this empty check. If the flag is
                    // also true, savePlaylist then rejects the null filename with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag may already be set by a CANCEL handled in onStartCommand before
                    // this intent reached the worker.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander for each request, kept in the field so onStartCommand
                            // and onDestroy can cancel it while expand runs.
                            playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.playlistName);
                            if (playlistExpander != null) {
                                // The four resource arrays are read from ids in the intent and
                                // passed to expand in a fixed order: files, titles, descriptions,
                                // track types.
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);

                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The id of the original playlist is reported, because the expanded playlist may
                    // be null here.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the EXPANDED broadcast and before any save.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, the static is replaced before the broadcast goes
                            // out, so receivers see the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                            // expand and save the stored status is a save status, not EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand; the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist deals with a null playlist or filename itself by sending an
                // ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = PlaylistFile.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf leads to onDestroy, which cancels any expander that is still pending or
                // running.
                stopSelf();
            }
        }

        // Super also queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
