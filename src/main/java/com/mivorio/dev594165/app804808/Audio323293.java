/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls, with playback in AudioService and downloads and cached files
 * in AudioCacheService. onCreate builds a fixed playlist from resource arrays, or asks
 * Audio323293_PlaylistManager to load or expand one, which returns through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers. onStop
 * saves the playlist, unbinds and unregisters, so the UI follows the service only between those
 * calls. Activity and service share one Playlist instance when isSameAs holds, and
 * isPlayingCurrent gates most player updates.
 */
package com.mivorio.dev594165.app804808;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the list adapter's click and context-menu callbacks itself, so rows call back into
 * playTrack and onCreateTrackContextMenu; the same instance is also the click listener for every
 * player button.
 */
public class Audio323293 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable is its only caller
     * here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it once from ColorHelper.getThemeColor, and the
     * share paths pass it to ColorHelper.getAppName for their fallback text.
     */
    int themeColor = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the previous service object; nearly every use checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Non-null once the cache connection comes up; several context-menu actions fall back to
     * explicit DOWNLOAD or DELETE intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started from the cache connection callback and cancelled in onStop; it reaches this
     * activity's fields through its own activity field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created and kept, since managed dialogs are reused;
     * onPrepareDialog and onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    private int toolbarSwatchColor;
    /**
     * Only set when the options menu keeps its refresh item; startRefreshAnimation falls back to
     * progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's playlist; after a service connection or a playlist load it may be replaced by
     * the service's own instance, so both sides then share index and state.
     */
    private Playlist playlist;

    /**
     * Sound type 1, 2 or 3 and the track row waiting for a permission, or -1 for none. They
     * survive the storage-permission dialog and the system write-settings screen and are reset to
     * -1 on every exit path.
     */
    private int pendingSoundType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean configurationChanging;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colors with 0xDF alpha used until applyToolbarTheme replaces them; the shuffle and
     * repeat indicators are tinted with these.
     */
    private int iconColor = 0xDFFFFFFF;
    private int dimmedIconColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService so a second onStart or playTrack does not bind
     * again before onServiceConnected sets serviceBound; onStop unbinds when either flag is set
     * and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag hides the matching entry in the track context menu and is checked again when that
     * entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;

    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * When true, track 0 starts once both the service and the playlist are present; onCreate
     * clears it and each consumer resets it after one use.
     */
    private boolean startPlaybackPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
     * or refreshPlaylistView plays it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick flips the current-time view. timeBlinkVisible starts false, so the first tick
     * hides it; stopTimeBlink makes it visible again.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second: it moves the seek bar and time label, then re-posts itself
     * only while audioService.isPlaying(), so a pause or stop ends the loop on its own. A position
     * of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Track-info dialog contents and state, saved in onSaveInstanceState and read back in onCreate
     * so dialog 2 or progress dialog 3 can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; non-null means dialog 3 is in progress, and
     * onPrepareDialog restarts the fetch from it after recreation.
     */
    AudioItem pendingTrackInfoItem;
    MetadataLoader metadataTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null; onPrepareDialog shows empty
     * info for it instead of fetching again. It is written from a posted runnable and kept in the
     * instance state.
     */
    volatile String lastFailedStreamUrl;


    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the later null checks on audioService
            // cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused track of this playlist makes the elapsed time blink again after
            // reconnecting, since onStop stopped the blink.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Reconciles the two playlists: when the service holds a non-empty playlist that
            // isSameAs ours, the activity and adapter switch to the service's instance and keep
            // its current index; when the service has none or an empty one, ours is handed over. A
            // service already holding a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The intent's track wins over startPlaybackPending, and both are cleared so a
                // later reconnect does not start playback again. This runs only when a playlist
                // already exists; otherwise refreshPlaylistView handles it after the load.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators follow the stored modes from getModePreferences, not the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Selects audio_cache.dat, then merges Audio323293_cache.dat into it through
            // mergeAndDelete, before the sync task below reads the entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio323293_cache.dat");
            // A new task is made per connection; it holds the activity through a plain field set
            // before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio323293.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTrackInfoTask = null;
        }
    };

    /**
     * Last text put in the track title bar, saved and restored with the instance state; several
     * paths compare it to R.string.no_track to decide whether to overwrite it.
     */
    private String statusText;
    private CacheServiceHandle pendingTrackInfoTask;

    @Override
    public final void onTrackClicked(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, is
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        final String eventName = getAnalyticsEventName();
        final String label = getActivityTitleForAnalytics();
    }

    /**
     * Entries use the group id for the action and the item id for the track position, which
     * onContextItemSelected decodes: group 6 shows info, 1 sets the ringtone, 2 the notification
     * sound, 3 the alarm sound and 4 shares.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid row gets no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            //add track info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone hardware; setAsSound checks this again.
        if (ringtoneAllowed && hasPhoneHardware()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses
     * as far as present, then the uri for remote items. For example title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". With no title the uri alone is used, and a
     * null item gives an empty string; every result then goes through the R.string.listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items also get their uri, separated by a space.
                if (item.isRemote()) {
                    text = text + (text.length() > 0 ? " " : "") + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);

    }


    // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void requestSetAsSound(int soundType, final int trackPosition) {
        // The sound type doubles as the permission request code, so onRequestPermissionsResult
        // maps codes 1, 2 and 3 back to RingtoneManager types; pendingTrackPosition holds the row
        // until then.
        pendingSoundType = soundType;
        pendingTrackPosition = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission already held the sound is set at once and the pending pair is
        // cleared; an unknown type does nothing but is still cleared.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (soundType) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingTrackPosition = -1;
        } else {
            // When the system suggests a rationale a confirm dialog explains first; only its OK
            // button requests the permission, with pendingSoundType as request code, while Cancel,
            // any other button or backing out clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio323293.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackPosition = -1;
                    }

                });
            } else {
                // Without a rationale the request goes straight to the system, and the pending
                // pair stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by every instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Branches are matched by view id; the play, pause and stop branches do nothing while
        // audioService is null.
        int id = view.getId();

        String eventName;
        String label;

        if (id == R.id.play) {
            if (audioService != null) {
                // Hands the current playlist to the service before asking it to play, with the
                // current index, or 0 without a playlist, and player type 0. startService is used
                // so playback keeps running after the activity unbinds.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName = getAnalyticsEventName();
                label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrent also guarantees audioService is non-null. When the service plays
            // this playlist, previous and next go to the service; otherwise only the local index
            // moves and the rows are redrawn, with no playback.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 goes straight to the base class. For any other id, every group handled here
        // ends at the final return true even when its conditions fail; only unknown groups reach
        // the base class.
        int id = item.getItemId();
        if (id != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Stores the item and opens progress dialog 3; onPrepareDialog starts the metadata
                // fetch for it.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a system sound first needs the write-settings permission;
                        // without it the user is sent to the system screen, and onActivityResult
                        // with code 50 continues with requestSetAsSound.
                        if (canWriteSettings()) {
                            requestSetAsSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Shares the same text as buildNowPlayingText, falling back to the app
                        // name in the listening_to format when that text is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                String text = buildNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorHelper.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }

                    }
                    break;

                // Group 11 downloads a downloadable, non-live track and passes a play request with
                // it: a PendingIntent for AudioService carrying the track index, playlist id,
                // manager prefix, optional title and a nested PendingIntent that loads the saved
                // playlist file.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its request code from IdGenerator.next();
                            // PendingIntents that differ only in extras are matched by request
                            // code, so a repeated code with flags 0 would return the earlier one
                            // with its old extras.
                            int pendingIntentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev594165.app804808.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            intent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_MANAGER_PREFIX", Audio323293_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev594165.app804808.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio323293_PlaylistManager.createLoadIntent(this, "Audio323293_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download goes through it
                                // directly; otherwise an explicit DOWNLOAD intent with AUTOPLAY
                                // true carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else { //if service not bound, start using explicit intent
                                    Intent cacheIntent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                // Returns here so the failure skips the rest of the branch; the
                                // result is true either way.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            final String eventName = getAnalyticsEventName();
                            final String label = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 downloads only, with AUTOPLAY false on the intent path.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else { //if service not bound, start using explicit intent
                                Intent intent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(id);

                    final String eventName = getAnalyticsEventName();
                    final String label = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    // Restarts a track from the start: for the current track of the service's
                    // playlist it seeks to 0 and clears stored progress, for any other track it
                    // only clears stored progress, which needs the bound cache service. Rows are
                    // redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean synced = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(id), 0);
                            }
                            synced = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(id), 0);
                                synced = true;
                            }
                        }
                        if (synced) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, through the bound service or an explicit DELETE
                    // intent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else { //if service not bound, start using explicit intent
                                Intent intent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. The permission is checked again rather than trusting
        // resultCode; if granted, the pending request continues and may still ask for storage
        // permission, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackPosition != -1) {
                    requestSetAsSound(pendingSoundType, pendingTrackPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else so onStart can register receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio323293_activity_title);

        // The player controls live in a ViewStub filled here with R.layout.music_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The fields may already be set, so they are only looked up when null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorHelper.getThemeColor(this);
        }

        boolean trackInfoDialogOpen = false;
        boolean trackInfoLoad = false;
        // Restores the track-info dialog state and the menu flags saved by onSaveInstanceState;
        // the chained assignment sets both showingTrackInfo and the local flag.
        if (savedInstanceState != null) {
            trackInfoDialogOpen = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title bar text; setTrackTitle also stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playback from track 0 is never requested at creation; only autoPlayTrack can start
        // playback from here.
        startPlaybackPending = false;

        // While the playlist manager is idle, an expandable playlist is requested from it and
        // arrives through PlaylistManagerReceiver, and a fixed one is built now from the four
        // resource arrays and shown at once.
        if (!Audio323293_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio323293_track_types, R.array.Audio323293_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist is accepted when at most a day old. A max age of 0 is passed
                // while track-info state is being restored.
                loadPlaylist(showingTrackInfo || trackInfoDialogOpen || trackInfoLoad ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path as expandPlaylist uses for its seed playlist.
                builder.path = "Audio323293/playlist_804808_594165_323293";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio323293_track_files,
                                    R.array.Audio323293_track_titles, R.array.Audio323293_track_descriptions,
                                    R.array.Audio323293_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the stored preferences so a new playlist follows the user's last
                // choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still loading or expanding, for example after recreation. The flags
            // are recomputed only on a fresh start, since otherwise they were restored above; the
            // result still arrives by broadcast once onStart registers the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio323293_track_types, R.array.Audio323293_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio323293_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a body text
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while metadata
        // loads. Managed dialogs are created once and reused until removeDialog, so their contents
        // are set in onPrepareDialog.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag keeps onSaveInstanceState from
                                        // recording the info as shown.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and drops the pending item so it is neither saved nor
                // restarted; removeDialog makes the next showDialog(3) build and prepare a new
                // one. Nothing happens when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with a share icon, or removed when sharing is
        // disabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled with interruption and the pending item dropped before
        // audioService is cleared.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves scroll position and playback state before a fresh expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                final String eventName = getAnalyticsEventName();
                final String label = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // Prefers the service's now-playing text when it has a track, ignoring the
                // no_track placeholder, and appends the uri of a remote current item. Without a
                // track it uses the playlist's current item, and the app name when everything is
                // empty.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorHelper.getAppName(this, themeColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the base class also
            // gets the item and decides the return value.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items need a playlist; without one they go to the base class unhandled.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, including before
        // recreation.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Each section, artist, album,
        // year, stream data and description, shows its heading, divider and text when its value is
        // non-empty and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    trackTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the dialog lays out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio323293.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }  else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a metadata fetch for pendingTrackInfoItem, chosen by type:
            // MetadataFetchTask for live streams, AssetMetadataTask with an asset file descriptor
            // for bundled files, StreamMetadataTask for other uris. Each path ends in
            // showTrackInfo, which closes dialog 3 and opens dialog 2.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastFailedStreamUrl is not fetched again; the dialog
                    // shows empty info instead. A null uri also counts as not different.
                    if (isDifferentFromLastFailed(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The callback captures item, so the result is shown for the item that was
                        // asked for even if pendingTrackInfoItem changes meanwhile.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataHandler() {
                            @Override
                            public final void setInfo(String uri, TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataHandler callback = new MetadataHandler() {
                        @Override
                        public final void setInfo(String uri, TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String audioUri = item.uri;
                            // Asset paths are relative to playlist.folder when the playlist sets
                            // one, for example "tracks" plus "a.mp3" opens "tracks/a.mp3". A
                            // dialog restored while the playlist still loads has no folder yet.
                            if (playlist != null && playlist.folder != null && !playlist.folder.equals("")) {
                                audioUri = playlist.folder + "/" + audioUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(audioUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, such as after a cancel, dialog 3 is removed on the next
                // loop pass rather than during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items in the shuffle and repeat submenus from the stored modes, since
        // the indicator buttons change the modes without touching the menu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by requestSetAsSound. An empty
        // grantResults, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        pendingSoundType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, returning to the screen checks the manager again: an EXPANDED
        // status triggers a new expansion and a SAVED one a reload with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio323293_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while dialog 3 is open; onCreate reads it back and
        // onPrepareDialog restarts the fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while dialog 2 is shown; otherwise it is not saved
        // at all.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 0 is the binding intent; onServiceConnected then
        // reconciles the playlists.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev594165.app804808.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters it and
        // sets it back to null, so each start and stop cycle registers each receiver exactly once.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev594165.app804808.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,  intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev594165.app804808.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the binding completes, so it uses whatever audioService still holds;
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager reports that it is saving or expanding.
        if (playlistExpandable) {
            if (!Audio323293_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task reads both services, so it is cancelled before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while only serviceBinding is set covers a connection still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blink again after a restart while paused.
        stopTimeBlink();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title view and seek bar are looked up again after a restart; currentTimeView and
        // totalTimeView stay cached.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch; the controls bar keeps its background then, while icon colors are
        // still reapplied from bodyTextColor, which may itself be -1 to use the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * iconColor comes from the toolbar theme when color is -1, otherwise from color.
     * dimmedIconColor is derived from it through ThemeUtils.getDimmedColor when the toolbar theme
     * resolves, and equals it otherwise. The shuffle and repeat indicators use dimmedIconColor for
     * their off state and iconColor when on.
     */
    private void applyToolbarTheme(int color) {

        // The theme lookup is repeated for the dimmed color, so that color is derived from the
        // toolbar theme even when the icon color came from the swatch.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }

        dimmedIconColor = iconColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimmedIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme), iconColor);
        }

        // Play, pause, previous and next icons and the three text views take iconColor; the
        // shuffle and repeat indicators start dimmed until updateShuffleIndicator and
        // updateRepeatIndicator set them for the current modes.
        ImageView playPauseButton = (ImageView) findViewById(R.id.play);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseButton = (ImageView) findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView barText = (TextView) findViewById(R.id.track_title);
        if (barText != null) {
            barText.setTextColor(iconColor);

        }
        barText = (TextView) findViewById(R.id.time_current);
        if (barText != null) {
            barText.setTextColor(iconColor);
        }

        ImageView prevNextButton = (ImageView) findViewById(R.id.prev);
        if (prevNextButton != null) {
            prevNextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        prevNextButton = (ImageView) findViewById(R.id.next);
        if (prevNextButton != null) {
            prevNextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView modeIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (modeIndicator != null) {
            modeIndicator.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }

        modeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeIndicator != null) {
            modeIndicator.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(iconColor);
        }
    }


    private void setAsSound(int position, int ringtoneType) {
        // Needs mounted external storage, a valid row, a track that is not a live stream and, for
        // ringtones, phone hardware; each failure shows its own toast. The work itself runs in
        // SetRingtoneService, whose result broadcasts SetRingtoneReceiver listens for.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (!isStream) {
                        if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int position) {
        AudioItem item;
        // The index is set before the item is checked, so a position whose item the adapter cannot
        // supply still passes through setCurrentIndex before returning.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, which may hold the service's playlist instance after a
        // connection.
        item = adapter != null ? adapter.getItem(position) : null;

        if (item == null) {
            return;
        }

        // Without a service nothing is played; only the index above changes.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", position);
            startService(intent);

            // Drops the cached title view so the next refresh looks it up and rewrites the title.
            titleView = null;
            // If the connection was lost the same play intent is used to bind again; otherwise the
            // UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void requestWriteSettingsPermission(int soundType, int trackPosition) {
        pendingSoundType = soundType;
        pendingTrackPosition = trackPosition;
        // Stores the request first, then asks for confirmation; OK opens the system write-settings
        // screen for this package with request code 50, and any other choice or a cancel drops the
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int result) {
                                    switch (result) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingSoundType = -1;
                                            pendingTrackPosition = -1;
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse("package:com.mivorio.dev594165.app804808"));
                                            startActivityForResult(intent, 50);
                                            break;
                                        default:
                                            pendingSoundType = -1;
                                            pendingTrackPosition = -1;
                                            break;
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingSoundType = -1;
                                    pendingTrackPosition = -1;
                                }

                            });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as phone
        // hardware.
        if (tele != null && tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; backing out goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service plays this playlist; when both buttons exist,
        // exactly one of play and pause is visible afterwards.
        if (playing && isPlayingCurrent()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void setCurrentTime(String time) {
        // Looked up once and cached; unlike seekBar and titleView it is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private boolean isDifferentFromLastFailed(String url) {
        // True for a non-null url not equal to the last failed one; with no failure recorded every
        // non-null url counts as different.
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    private void showTrackInfo(AudioItem item, TrackInfo info) {
        // Cleared at once so a recreation from here on does not restart the fetch. The dialog work
        // is posted to handler, so it runs on the main thread whichever thread the callback uses.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Null info and TrackInfo.empty(), compared by identity, both give the short
                    // form with only the item title; any other info adds the song title after two
                    // line breaks and a five-line stream block with status, listeners, peak,
                    // maximum and bitrate.
                    if (info != null && info != TrackInfo.empty()) {
                        final String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so their sections stay hidden;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream whose lookup failed is not fetched again.
                    if (info == null && item.type.isLiveStream()) {
                        lastFailedStreamUrl = item.uri;
                    }
                }
            });
        }
    }

    private SharedPreferences getModePreferences() {
        // One private file holds PLAYLIST_MODE and REPEAT_MODE; the mode getters read it first and
        // the setters commit to it.
        return getSharedPreferences("com.mivorio.dev594165.app804808.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // The mode goes on both the activity's playlist and the service's. When they are one
        // instance it is shuffled once; when they differ each is shuffled separately. Switching to
        // SEQUENTIAL only sets the field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name wins, defaulting to SEQUENTIAL; valueOf rejects unknown names with
        // IllegalArgumentException. The playlist and service are consulted only when no
        // preferences object comes back.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode while the activity playlist's field is set
        // directly; the mode is then committed and the indicator updated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void refreshPlaylistView() {
        // Installs an adapter on first use and afterwards swaps its playlist, then scrolls to the
        // row saved as listIndex by savePlaybackState.
        if (recyclerView == null) {
            return;
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null == adapter) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323293));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollTo = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        // Auto-play runs only when both playlist and service exist; otherwise autoPlayTrack stays
        // set for onServiceConnected. Playback starts when the service is stopped, or paused on a
        // different playlist, so a paused track of this playlist is not restarted.
        if (null != playlist && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, startPlaybackPending is left as it is.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Shuffle on uses iconColor. Sequential resets the icon and keeps dimmedIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
                int color = dimmedIconColor;
                switch (mode) {
                    case SHUFFLE:
                        color = iconColor;
                        break;
                    case SEQUENTIAL:
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        break;
                    default:
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        return;
                }

                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // Starts at iconColor, so ONE_TRACK ends with iconColor, OFF switches to
            // dimmedIconColor, and every branch but the default ends with the SRC_IN filter below.
            int color = iconColor;
                switch (mode) {
                    // Repeat off uses dimmedIconColor; one-track mode switches to the repeat-one
                    // icon.
                    case OFF:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        color = dimmedIconColor;
                        break;
                    case ONE_TRACK:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        break;
                    case ALL_TRACKS:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                        break;
                    default:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        view.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                        return;
                }
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist() {
        // The playlist itself goes through the manager's static setCurrentPlaylist; the intent
        // carries only the file name.
        Intent intent = new Intent("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.action.SAVE", null, this, Audio323293_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323293_playlist.json");
        Audio323293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver turns NOT_LOADED into expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.action.LOAD", null, this, Audio323293_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323293_playlist.json");
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built without the resource arrays but with path, modes
        // and owner, passes the four resource array ids and asks it to save after expanding; the
        // spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323293_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio323293/playlist_804808_594165_323293";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio323293_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323293_track_files);
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323293_track_titles);
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323293_track_descriptions);
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323293_track_types);
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323293_playlist.json");
        intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the options menu exists the request is remembered in progressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean isPlayingCurrent() {
        // True when the service holds a playlist that isSameAs this activity's; most UI updates
        // from the service are gated on it.
        return  audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopTimeBlink() {
        // Does nothing while currentTimeView has not been looked up; otherwise it stops the
        // blinker and leaves the time visible.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service playlist the loaded one is simply handed over. Otherwise, unless the
        // service playlist matches this activity's, the loaded playlist takes over only when it
        // isSameAs the service's, and gets the service's current track: the service's own index
        // when its item equals the playing item, else the playing item's position found by item,
        // then by uri. Example: service index 4 whose item differs from the playing item, found at
        // 2 in the loaded list, gives index 2.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = loadedPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's index as it was.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's player state is copied in both cases.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private String getRingtoneTypeName(int type) {
        int resourceId;
        // Maps a RingtoneManager type to its display name; anything else throws
        // IllegalArgumentException, and the callers here pass only the three types.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // One Toast is kept and only its text replaced, so repeated messages reuse the same toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void updatePlayerUi() {
        // Looked up on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this playlist the bar is enabled and set from its duration
            // and position, with polling while playing; otherwise the bar is disabled, times reset
            // to "0:00", the no-track text shown and the rows redrawn.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is recorded
                    // or the placeholder shows, so an error message or broadcast title survives
                    // routine refreshes.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress loop, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener on each call; only user drags seek, and only while the service
                // plays this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        // Also records the playlist's player state name and current index
                        // alongside listIndex.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies service broadcasts to the player UI, dropping every one while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev594165.app804808.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                // Stopped resets progress and blanks the title unless the placeholder shows;
                // Preparing shows the new title and the pause button; Playing refreshes
                // everything; Paused shows play and blinks the time. The rows are redrawn after
                // any state.
                switch(state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev594165.app804808.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev594165.app804808.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev594165.app804808.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text while the service
                // is stopped blanks the title instead, unless the placeholder already shows; for
                // example with "Song" shown after a stop, a new text "Other" gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev594165.app804808.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev594165.app804808.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.ERROR_MESSAGE");
                // An error message replaces the title and is kept in statusText.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev594165.app804808.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one that isSameAs the old playlist, false when there is no service. Only then is
                // the new playlist handed to the service below.
                boolean audioServicePlaylistMatches = false;
                if (audioService != null) {
                    audioServicePlaylistMatches = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        audioServicePlaylistMatches = servicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio323293_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes rather than its own, then goes
                    // through syncServicePlaylist, the list, the indicators and a save.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED without the save, which the expand request already
                // asked for, and without a player refresh; the spinner stops even when no playlist
                // came back.
                boolean audioServicePlaylistMatches = false;
                if (audioService != null) {
                    audioServicePlaylistMatches = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        audioServicePlaylistMatches = servicePlaylist.isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio323293_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner; load and save
                    // errors are ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with the disk and the player in the
     * background, then redraws the list on the main thread if anything changed. It reads and
     * writes through the activity field set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio323293 activity;

        /**
         * Brings the cache service's per-track flags in line with the files on disk and with the
         * player. A downloaded track whose file is gone is marked not downloaded. A DOWNLOADED
         * state without the flag is either confirmed or reset to NONE. When
         * NetworkPolicy.isCachingAllowed() is false, every file counts as missing. Returns true when
         * any flag changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingAllowed = NetworkPolicy.isCachingAllowed();
                final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, samePlaylist is false, so no entry
                    // of this playlist gets a playing state and any PLAYING or STREAMING entry
                    // becomes STOPPED.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    // isCancelled is checked for each track, so cancelling in onStop ends the loop
                    // between tracks.
                    for (int track = 0; track < tracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.matches(playingItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cache = activity.audioCacheService.getItem(uri);
                                boolean cacheChanged = false;
                                if (cache.downloaded) {
                                    final boolean fileExists = cachingAllowed && activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        cacheChanged = true;
                                        activity.audioCacheService.setItemSaved(uri, false);
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean fileExists = cachingAllowed && activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                        if (fileExists) {
                                            cacheChanged = true;
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            cacheChanged = true;
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                                final CacheItem.CacheState state = cache.state;
                                // Queued items are re-queued only when NetworkPolicy.isDownloadAllowed()
                                // allows it, and never for live streams or items that are not
                                // downloadable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !itemIsPlaying) {
                                        cacheChanged = true;
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                                if (cacheChanged) {
                                    changed = true;
                                }
                            }
                            // The playing item gets STREAMING, PLAYING or PAUSED from the
                            // service's state, and each such write counts as a change; a stopped
                            // player leaves it as is. This runs even for items without a cache
                            // entry.
                            if (samePlaylist && itemIsPlaying) {
                                boolean cacheChanged = true;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    cacheChanged = false;
                                }
                                if (cacheChanged) {
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; queued downloads and
                    // playing states are left alone.
                    boolean cacheChanged = false;
                    int tracks = activity.playlist.size();
                    for (int track = 0; track < tracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cache = activity.audioCacheService.getItem(uri);
                                if (cache.downloaded) {
                                    if (!cachingAllowed || !(activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists())) {
                                        cacheChanged = true;
                                        activity.audioCacheService.setItemSaved(uri, false);
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean fileExists = cachingAllowed && activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                        if (fileExists) {
                                            cacheChanged = true;
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            cacheChanged = true;
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (cacheChanged) {
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Only a change redraws the rows.
            boolean changed = ((Boolean)result).booleanValue();

            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
