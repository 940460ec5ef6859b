/*
 * Runs an Android service that keeps a map of cached audio items for the current cache file,
 * starts downloads into it, and has separate services load and save that map. Callers reach it
 * through start intents handled in onStartCommand or through the binder returned by onBind. Work
 * goes out to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their
 * results come back through four local-broadcast receivers registered in onCreate. Those receivers
 * update the live AudioCacheMap, whose changes come back through changeListener, and the service
 * re-broadcasts results under its BROADCAST_ constants. A static registry keyed by filename holds
 * maps for the saver and for lookups after a load, and lastChangeMillis against lastSaveMillis
 * decides whether the cache must be saved when the last download ends or the service is destroyed.
 */
package com.mivorio.dev594165.app804808;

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

public class AudioCacheService extends Service implements CacheServiceHandle {

    /**
     * Intent actions that onStartCommand dispatches on. An action that matches none of them does
     * no work and still returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.mivorio.dev594165.app804808.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev594165.app804808.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev594165.app804808.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev594165.app804808.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev594165.app804808.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev594165.app804808.AudioCache.action.SET_ITEM";

    /**
     * Extra keys used on requests to this service and on the intents it sends to the helper
     * services. The same keys are read back from the helpers' reply broadcasts, so both sides must
     * use identical strings.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev594165.app804808.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev594165.app804808.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev594165.app804808.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev594165.app804808.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev594165.app804808.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.mivorio.dev594165.app804808.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev594165.app804808.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev594165.app804808.extra.MERGE_AND_DELETE";

    /**
     * DOWNLOADING, DOWNLOADED and ALREADY_IN_CACHE carry EXTRA_FROM_URI and EXTRA_TO_PATH.
     * CANCELLED is sent only for a cancelled load or save and carries EXTRA_FILENAME. ERROR
     * carries a FILE extra, which holds an empty string, a cache key or a downloader error
     * message.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev594165.app804808.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev594165.app804808.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev594165.app804808.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev594165.app804808.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804808.AudioCache.broadcast.ERROR";

    /**
     * LOADED and SAVED name a cache file with EXTRA_FILENAME. DELETED reports one removed audio
     * file with EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev594165.app804808.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev594165.app804808.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev594165.app804808.AudioCache.broadcast.SAVED";

    /**
     * Sent by changeListener on each item state change, with the enum name under EXTRA_STATUS.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev594165.app804808.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.mivorio.dev594165.app804808.extra.STATUS";

    /**
     * Private preferences hold one boolean per cache file, under the prefix plus the filename; for
     * example, filename "x" uses the key "notfound_x". markFileNotFound sets the flag and
     * mergeAndDelete reads it. Nothing in this class clears it, so once a file is flagged,
     * mergeAndDelete never asks for it again.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * LocalBroadcastManager delivers only within this process. All four receivers are registered
     * on it, and every result this service reports is sent through it.
     */
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so maps registered here outlive a single service instance. It is created lazily on
     * the first registration, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Source keys whose downloads are in flight. The set is null rather than empty when there are
     * none, so every reader checks for null first, and each removal site sets it back to null once
     * it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads holding the foreground notification. startDownload raises it, and each
     * terminal reply for a counted download lowers it. It is clamped at zero, and reaching zero
     * saves the cache if it is dirty and leaves the foreground state.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * currentFile names the cache file that the live cacheMap belongs to. pendingFile, when
     * non-empty, is loaded after the running save replies. savingFile and loadingFile name the
     * save or load in flight and block a second start for the same file.
     */
    private String currentFile = "";
    private String pendingFile = "";
    private String savingFile;
    private String loadingFile;
    /**
     * savingMillis is the start time of the running save. It becomes lastSaveMillis only when that
     * save's SAVED reply arrives.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    private long savingMillis;

    /**
     * Optional extra observer, called by changeListener after the STATUS_CHANGE broadcast.
     */
    private CacheServiceHandle.StatusListener statusListener;

    /**
     * Reports a deletion carried out by a map. Success broadcasts DELETED with the key and path,
     * and failure broadcasts ERROR with the key and a formatted message naming the path. Each map
     * made current in this class is given this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = (cacheKey, path, success) -> {
        if (success) {
            broadcastDeleted(cacheKey, path);
        } else {
            broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Live map for currentFile. switchCurrentFile and a merge replace it, and onDestroy nulls it,
     * which is why the public methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Set as statusListener on the live map. Each state change stamps lastChangeMillis, which
     * makes hasUnsavedChanges true until a later save confirms. It then broadcasts STATUS_CHANGE
     * and forwards the change to statusListener.
     */
    private CacheServiceHandle.StatusListener changeListener = (file, state) -> {
        lastChangeMillis = System.currentTimeMillis();
        Intent i = new Intent();
        i.setAction(BROADCAST_STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, state.name());
        i.putExtra("com.mivorio.dev594165.app804808.extra.FILE", file);
        broadcaster.sendBroadcast(i);
        if (statusListener != null) {
            statusListener.onStatusChanged(file, state);
        }
    };

    /**
     * A null map removes the entry, and an empty or null filename is ignored. startSaving calls
     * this before starting the saver with the same filename, and selectFile calls it before saving
     * the outgoing file.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for an unknown file, or before anything has been registered.
     * switchCurrentFile treats null as not loaded and starts a load.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Called when the active download count reaches zero and from onDestroy. It always saves
     * currentFile with the live map.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * apply() writes the flag asynchronously. An empty or null filename is skipped.
     */
    private static void markFileNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
                ed.apply();
            }
        }
    }

    /**
     * Ignores an empty name, a null map, or a second save of the file already being saved, so
     * repeated requests during a save collapse into one. savingMillis is taken before the saver
     * starts, so any change made while it runs stays newer than the lastSaveMillis set on its
     * reply. ContextCompat.startForegroundService uses startForegroundService on Android O and
     * later and startService before that.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFile)) return;
        Intent i = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        savingFile = filename;
        savingMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * With no registered map, a new empty map gets the listeners, is registered under filename,
     * and a load starts; the LOADED reply later calls this again with flushChanges true. With a
     * registered map, the listeners move onto it, and if flushChanges is true and it is a
     * different instance, it is merged with the map that was live before it replaces cacheMap.
     * currentFile is updated last on both paths.
     */
    private void switchCurrentFile(String filename, boolean flushChanges) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = changeListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        }
        else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = changeListener;
            if (flushChanges && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * The cache is dirty when the last change is newer than the last confirmed save. Both start at
     * 0, so a fresh service reports no changes, and a change in the same millisecond as a save
     * counts as saved. lastSaveMillis only advances on the saver's SAVED reply, to the time that
     * save started, so a change made while it ran, or a cancelled or failed save, leaves the cache
     * dirty.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Built once and reused, so progress updates change only the text and bar. setOnlyAlertOnce
     * keeps repeated notify calls silent, and setOngoing stops the user from dismissing it.
     * "audio_cache" is the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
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
     * Saves filename with whatever map is live at the moment, so it must be called before cacheMap
     * is switched away from that file, as selectFile does.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * ArraySet keeps one entry per key, so a key added by both startDownload and the DOWNLOADING
     * broadcast is stored only once.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through ServiceBinder and call its public methods, such
        // as selectFile and startDownload, directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration, to fit a silent progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or EMPTY map is replaced by a new one, so the listener assignment below never
        // writes to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = changeListener;

        // Each receiver is created and registered only when its field is null, and onDestroy
        // unregisters it and nulls the field, so a receiver is never registered twice.
        IntentFilter filter;
        // Downloader events: DOWNLOADING, PROGRESS and the three terminal outcomes, all handled by
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev594165.app804808.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev594165.app804808.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev594165.app804808.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804808.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save in flight, so the first startSaving is
                // not blocked by a stale savingFile.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as running, so startLoading accepts the first request
                // for any file.
                loadingFile = "";
            }
        }

        // Updater replies come for downloads that FileDownloaderReceiver handed to
        // AudioCacheUpdater because they belonged to a cache file other than the current one.
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev594165.app804808.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev594165.app804808.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804808.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }


    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper reply reaches a service being torn down.
        // Clearing savingFile lets the final saveIfChanged below start even if an earlier save
        // never replied.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs before the listeners are detached and the field is nulled.
        // startSaving has already registered the map under currentFile, so the saver can still
        // find it.
        saveIfChanged();
        // Detaching both listeners stops the map, which may stay in the static registry, from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch ends in START_NOT_STICKY, so the system does not restart the service with
        // these intents after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty filename falls back to currentFile. If both are empty,
            // startSaving ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save is forced. With it set, the save happens only
            // when hasUnsavedChanges.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoading ignores an empty name or a file that is already loading.
            startLoading(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The PendingIntent is passed on to the downloader, and a receiver sends it when a
            // DOWNLOADED or updater SAVED reply carries it with EXTRA_AUTOPLAY set.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Generic failure with an empty FILE extra. It is used for failed loads and saves, and for
     * downloader errors that come without a message.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev594165.app804808.extra.FILE", "");
        broadcaster.sendBroadcast(i);
    }

    /**
     * loadingFile is set before the loader starts and is cleared by the loader's replies for this
     * load, which keeps a second request for the same file from starting a parallel load. A
     * pendingFile equal to this name is cleared because its load is now under way.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(i);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Matches saver replies to the running save by filename and ignores replies for any other
     * file. SAVED, CANCELLED and ERROR each free savingFile and then start any pendingFile load,
     * so a load queued behind a save runs after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app804808.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save advances lastSaveMillis, and only to the save's start
                    // time. Example: a change at 1000 and a save started at 1200 leave the cache
                    // clean on SAVED, but a change at 1300 during that save stays newer than 1200
                    // and keeps it dirty.
                    lastSaveMillis = savingMillis;
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804808.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveMillis is left alone here, so the cache stays dirty and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804808.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Tells listeners that a cache file's map is now in memory, after either a plain load or a
     * merge.
     */
    void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Used only for cancelled loads and saves. Download cancellations update the map but are not
     * re-broadcast by this service.
     */
    void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Handles two kinds of loader reply: a plain load started by startLoading, and a merge started
     * by mergeAndDelete and flagged with EXTRA_MERGE_AND_DELETE. A plain result is applied only if
     * it matches currentFile or loadingFile. A merge result is applied when the loaded map is
     * found in the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // merge the loaded map into the current one and delete its file
                        boolean merged = false;
                        // The current file is never merged into itself. The map loaded for
                        // filename must be in the registry; otherwise nothing changes and no
                        // LOADED is sent.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap  = getCacheMap(filename);
                            if (newMap != null) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = changeListener;
                                // The loaded map becomes the live map after being merged with the
                                // previous one. It is then registered under currentFile, so the
                                // next save writes the combined items to the current file, not to
                                // filename.
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.merge(cacheMap);
                                }
                                cacheMap = newMap;
                                registerCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a task with an empty
                                // callback, so its outcome is not reported.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(success -> {
                                    }).execute(path);
                                }
                                // The flag stops mergeAndDelete from requesting this file again,
                                // and the registry entry for the merged file is removed.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // A merge counts as a change, so the combined map is saved at the next
                            // saveIfChanged.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // flushChanges true merges the map that was live during the load into the
                        // loaded map when they are different instances.
                        switchCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Stamping a change after the load makes the cache dirty, so the next
                        // saveIfChanged writes it even if the merge added nothing.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, a missing file is flagged so that mergeAndDelete stops requesting
                // it. For the running plain load, it is reported as a generic error.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from a merge request are dropped. Only an error for the running plain
                // load is broadcast.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a download in a cache file other than
     * the current one. The item is named by the KEY and PATH extras set in FileDownloaderReceiver.
     * For a key this service still counts as pending, the reply also ends its count, as a finished
     * download does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app804808.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.PATH");
                    // The autoplay flag and PendingIntent come back in the updater's reply,
                    // because the downloader's extras were copied into its request. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // Only a pending key lowers activeDownloads. Otherwise DOWNLOADED is still
                    // broadcast but the counter is untouched, so a reply for a download this
                    // instance did not count cannot end the foreground state early.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // Reaching zero saves the live map if it is dirty, then removes the
                        // notification with stopForeground(true). The clamp keeps the count from
                        // going negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804808.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending key and its count. No broadcast is
                // sent.
                String fromUri = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804808.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled the same way: the key and count are released and no
                // broadcast is sent.
                String fromUri = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Setters for the CacheServiceHandle interface. Each does nothing once onDestroy has nulled
     * cacheMap.
     */
    public final void updateProgress(String key, int value) {
        if (cacheMap != null) cacheMap.setProgress(key, value);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) cacheMap.setDownloaded(key, saved);
    }

    /**
     * Receives every downloader event. AUDIO_CACHE_FILENAME names the cache file the download was
     * started for, and isCurrent is true when that is currentFile. An event is applied to the live
     * map when isCurrent is true or the map already holds the key. A DOWNLOADED event for another
     * file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);
            if ("com.mivorio.dev594165.app804808.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Adding the key again is harmless because ArraySet keeps one copy. It also makes
                // a key this instance did not start itself count for isPending.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev594165.app804808.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The downloaded flag and READY-to-play state are set before the autoplay
                        // PendingIntent is sent, so whatever the intent starts finds the item
                        // marked downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // A completion for the current file always lowers activeDownloads, while
                        // for another file only a pending key does. Example: with two downloads
                        // started, activeDownloads is 2; the first DOWNLOADED leaves 1 and keeps
                        // the foreground, and the second makes 0, triggering saveIfChanged and
                        // stopForeground.
                        boolean isPending = false;
                        if (isCurrent) {
                            isPending = true;
                        } else {
                            if (isPending(fromUri)) {
                                isPending = true;
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrent) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater needs a non-empty file, key and target path. The original
                        // extras, including autoplay and its PendingIntent, are copied first, then
                        // the three named extras are set explicitly.
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent i = new Intent("com.mivorio.dev594165.app804808.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev594165.app804808.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.mivorio.dev594165.app804808.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev594165.app804808.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app804808.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress changes only the notification; the map's progress is not touched here.
                // The display name is the text after the last '/' or, if there is none, after the
                // last '\\'. For example, "/data/a/b.mp3" shows "b.mp3", and a path with neither
                // separator is shown whole.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev594165.app804808.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev594165.app804808.extra.TOTAL_BYTES", 0);
                    String displayName = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        int idx = toPath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            displayName = toPath.substring(idx + 1);
                        } else {
                            displayName = toPath;
                        }
                    }

                    // Notifying with the same id that startForeground used replaces the foreground
                    // notification's content in place. A missing byte count defaults to 0.
                    Notification n = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.mivorio.dev594165.app804808.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // A cancellation releases its pending key and count in the same way a
                    // completion does, but sends no broadcast.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean isPending = false;
                    if (isCurrent) {
                        isPending = true;
                    } else {
                        if (isPending(fromUri)) {
                            isPending = true;
                        }
                    }

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804808.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // When the downloader supplies a message, it goes in the FILE extra of the
                    // ERROR broadcast. Otherwise broadcastError sends an empty FILE.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ERROR);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev594165.app804808.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }

                    boolean isPending = false;
                    if (isCurrent) {
                        isPending = true;
                    } else {
                        if (isPending(fromUri)) {
                            isPending = true;
                        }
                    }

                    // As for cancellations, a failure for the current file or for a pending key
                    // ends its count and may end the foreground state.
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(i);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sent by startDownload when a request that is not forced finds the file already on disk.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sent after a successful file delete, both by deleteListener and by deleteCachedFile's
     * callback.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(i);
    }

    /**
     * ERROR carrying both a readable message and, under FILE, the key it concerns.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev594165.app804808.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev594165.app804808.extra.FILE", filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Returns false when nothing is pending or the key is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * Switching to the file already current does nothing, and an empty name is ignored. From an
     * empty currentFile, the live map is carried over with flushChanges true. Otherwise the
     * outgoing file's map is registered and saved first, and the switch uses flushChanges false,
     * so the old items stay with the old file. With no live map, the method switches straight
     * away.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                registerCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchCurrentFile(filename, false);
        }
    }

    /**
     * Plain download: not forced, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true without starting a second download.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless the download is forced, a cached entry is reused only if its file still
            // exists. An entry whose file is gone falls through to a new download.
            if (!force && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File f = new File(toPath);
                if (f.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // When NetworkPolicy refuses, nothing changes and false is returned, as for a null map
            // or an empty key.
            if (NetworkPolicy.isAllowed()) {
                Notification note = getNotificationBuilder().setContentText("").build();
                // The counter rises before startForeground, and each terminal reply for this
                // download lowers it again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, note);
                String toPath;
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // The map's directory is created, then a target path is generated and stored on
                // the item, so the entry exists with its path before the download begins.
                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                i.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                i.putExtra("com.mivorio.dev594165.app804808.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name travels with the request and comes back in each downloader
                // broadcast. FileDownloaderReceiver uses it to tell whether a download belongs to
                // the current file even after the caller switches files.
                i.putExtra("com.mivorio.dev594165.app804808.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.mivorio.dev594165.app804808.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // OVERWRITE is always sent as false to the downloader, whatever force was.
                i.putExtra(EXTRA_OVERWRITE, false);

                // HTML responses are listed as unacceptable alongside the audio Accept header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev594165.app804808.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(i);
                // The key becomes pending only after startService. The later DOWNLOADING broadcast
                // adds it again without effect.
                addPending(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. Its state and the download count
     * change only when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL"
                        , null
                        , getApplicationContext()
                        , FileDownloader.class);
                i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                i.putExtra("com.mivorio.dev594165.app804808.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev594165.app804808.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Asks the loader to load filename flagged for merging, unless it is the current file or
     * preferences already flag it as not found. The rest happens in AudioCacheLoaderReceiver,
     * which merges the map into the live one, deletes the file and sets the flag. If no
     * preferences object is returned, doRemove stays true.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean doRemove = true;
            if (filename.length() > 0) {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (p != null) {
                    String key = KEY_NOTFOUND_PREFIX + filename;
                    doRemove = !p.getBoolean(key, false);
                }
            }
            if (doRemove && !filename.equals(currentFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(i);
            }
        }
    }

    /**
     * Returns true for any cached key, whether or not a file was deleted, and false for an
     * uncached or empty key or a null map. An existing file is deleted by a task, and the outcome
     * is reported in its callback. A missing file resets the entry at once, with no DELETED
     * broadcast. A cached entry with an empty path returns true with no change.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // Capturing map ties the callback to the map the key came from, even if
                        // the live map is replaced before the delete finishes.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(success -> {
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean hasEntry(String fromUri) {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    /**
     * Returns an empty string, not null, after onDestroy has nulled the map.
     */
    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Returns CacheItem.empty() when there is no live map, so callers never receive null from this
     * path.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Created and registered in onCreate together with the other three receivers, and unregistered
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

}
