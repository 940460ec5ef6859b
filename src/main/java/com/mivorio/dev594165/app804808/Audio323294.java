/*
 * Runs a playlist screen for audio tracks: it lists the tracks in a RecyclerView, drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads, and keeps the controls in
 * step with local broadcasts from both. onCreate either builds the playlist straight from resource
 * arrays or asks Audio323294_PlaylistManager to load or expand it. PlaylistManagerReceiver later
 * swaps that result in and passes it to the service through syncPlaylist. onStart binds both
 * services and registers the receivers, and onStop unbinds and unregisters them. Shuffle and
 * repeat choices are kept in a SharedPreferences file and read back from there when the menu,
 * icons or a new playlist need them, while row context menus lead to sound setting behind a
 * write-settings and storage permission chain, to sharing, to a metadata dialog and to cache
 * actions.
 */
package com.mivorio.dev594165.app804808;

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

public class Audio323294 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Action and extra names for intents sent to AudioService; AUDIO_ACTION_PLAY is the prefix
     * plus a fixed suffix and is used for the play intent handed to the cache service as its
     * auto-play intent.
     */
    private static final String AUDIO_PLAYER_PREFIX = "com.mivorio.dev594165.app804808.audio";
    private static final String AUDIO_ACTION_PLAY = AUDIO_PLAYER_PREFIX + ".action.PLAY";
    private static final String AUDIO_EXTRA_TRACK_INDEX = "com.mivorio.dev594165.app804808.extra.TRACK_INDEX";
    private static final String AUDIO_EXTRA_PLAYER_TYPE = "com.mivorio.dev594165.app804808.extra.PLAYER_TYPE";

    /**
     * Extras attached to that auto-play intent: the playlist id, the manager's prefix, a
     * PendingIntent that reloads the saved playlist file, and the track title.
     */
    private static final String AUDIO_PLAYLIST_ID = "com.mivorio.dev594165.app804808.extra.PLAYLIST_ID";
    private static final String AUDIO_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev594165.app804808.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String AUDIO_PLAYLIST_LOAD_INTENT = "com.mivorio.dev594165.app804808.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUDIO_TITLE = "com.mivorio.dev594165.app804808.extra.TITLE";

    /**
     * Local broadcast actions from AudioService; onStart registers AudioServiceReceiver for all
     * five, and its onReceive dispatches on them.
     */
    private static final String AUDIO_POSITION_CHANGED_BROADCAST = "com.mivorio.dev594165.app804808.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED_BROADCAST = "com.mivorio.dev594165.app804808.broadcast.TRACK_CHANGED";
    private static final String AUDIO_STATE_CHANGED_BROADCAST = "com.mivorio.dev594165.app804808.broadcast.STATE_CHANGED";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.mivorio.dev594165.app804808.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_ERROR_BROADCAST = "com.mivorio.dev594165.app804808.broadcast.ERROR";

    /**
     * Extra keys read from those broadcasts: error text, a PlaybackState name, a seek position,
     * and the now-playing text.
     */
    private static final String AUDIO_ERROR_MESSAGE = "com.mivorio.dev594165.app804808.extra.ERROR_MESSAGE";
    private static final String AUDIO_STATE = "com.mivorio.dev594165.app804808.extra.STATE";
    private static final String AUDIO_SEEK_POSITION = "com.mivorio.dev594165.app804808.extra.SEEK_POSITION";
    private static final String AUDIO_NOW_PLAYING_TEXT = "com.mivorio.dev594165.app804808.extra.NOW_PLAYING_TEXT";

    /**
     * Name of the SharedPreferences file holding PLAYLIST_MODE and REPEAT_MODE; the row scroll
     * position and current track go to getPreferences instead, which is a separate per-activity
     * file.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev594165.app804808.AudioActivity";

    /**
     * Shared by every instance of this screen and queried in isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the theme color as not yet read; onCreate fills it from ColorHelper, and the share
     * fallbacks pass it to ColorHelper.getAppName.
     */
    int defaultColor = -1;
    /**
     * Background color applied to the music controls once onToolbarSwatchReady receives a title
     * color other than -1.
     */
    private int toolbarColor;

    /**
     * Context menu group ids: onContextItemSelected switches on the group while the item id
     * carries the track index. RINGTONE, NOTIFICATION and ALARM equal the three storage permission
     * request codes below, which lets a group id be passed straight on as the request code.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;

    /**
     * Groups for cache and playback actions, handled by the same switch in onContextItemSelected
     * as the groups above.
     */
    private static final int CONTEXT_GROUP_CACHE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE_FILE = 19;

    /**
     * Storage permission request codes, one per sound type; each also serves as
     * pendingPermissionType, so the permission result knows which RingtoneManager type to set.
     */
    private static final int REQUEST_RINGTONE_STORAGE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_STORAGE_PERMISSION = 2;
    private static final int REQUEST_ALARM_STORAGE_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat taps updates one
     * message instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Set just before bindService so onStart does not bind a second time while the first
     * connection is still pending; onStop unbinds when either this or serviceBound is set and then
     * clears both.
     */
    private boolean bindRequested = false;
    /**
     * True between cacheConnection's connect and its disconnect or onStop; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound = false;
    private boolean serviceBound = false;
    /**
     * Next visibility for the current-time view; the blinkTimer runnable applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Dimmed tint for the shuffle and repeat indicators when their mode is off; applyThemeColor
     * derives it from mainColor and the toolbar theme.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Tint for the play, pause, previous and next buttons, the time and title text, and any
     * indicator whose mode is on.
     */
    private int mainColor = 0xDFFFFFFF;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Sound type (1 to 3) and track index of a set-as-sound request that is waiting on a
     * permission dialog, the settings screen or a permission result; -1 in either means nothing is
     * waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * in refreshPlaylistView or onServiceConnected, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to start once
     * playlist and service are both ready, unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Switches for the four row context menu entries; each is checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Keeps the share action in the options menu and pins it to the toolbar; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Whether the track list comes through the playlist manager's load and expand path; saved
     * across recreation, and it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists, so
     * onCreateOptionsMenu can start the animation later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept from onCreateOptionsMenu; null when the menu has not been built or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Playlist shown in the list; onServiceConnected and PlaylistManagerReceiver may make it the
     * same object the service plays, so changes to it then reach the service too.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; uses check it for null
     * because it may be unset.
     */
    private AudioService audioService;
    /**
     * View of the track info dialog, inflated each time onCreateDialog builds dialog 2.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, written by showTrackInfo, read by onPrepareDialog, and
     * stored in the saved instance state so a recreated screen can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; cleared by its button or by cancelling it, and restored in
     * onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched; it must be set before showDialog(3), because
     * onPrepareDialog starts the fetch from it. showTrackInfo and the progress dialog's cancel
     * clear it, and it is saved so a recreated screen fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task now running, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    MetadataLoader trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null info; a later request for the
     * same URI shows empty info without fetching. Written from the fetch callback and restored
     * from the saved state.
     */
    volatile String lastFailedStreamUrl;

    /**
     * Views found lazily by their setters; onStop nulls trackTitleView and seekBar so they are
     * looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Created with the activity on its thread, so posted runnables run there; used to move dialog
     * changes out of fetch callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so registrations stay one-to-one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private CacheServiceHandle cacheServiceHandle;
    /**
     * Set once cacheConnection connects; while it is null, cache actions are sent as intents to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Reconciliation task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflates the options menu, then keeps or drops the share and refresh items. The refresh item
     * is stored so startRefreshAnimation and stopRefreshAnimation can act on it, and an animation
     * requested before the menu existed starts here. The super call takes the inflater and an
     * extra flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made through the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // SEQUENTIAL checks the off entry and any other mode checks the on entry.
                MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF keeps this default; ONE_TRACK and ALL_TRACKS replace it.
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow items; any item left with handled false goes to super, and
     * false is returned only when super also declines it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        // Starts as SHUFFLE so the shuffle_mode_on case uses it as is; shuffle_mode_off overwrites
        // it and falls through to the same call.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        switch (itemId) {
            default:
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                /* falls through */
            case R.id.shuffle_mode_on:
                setShuffleMode(shuffleMode, null);
                // handled is reset here, so the item also goes to super.onOptionsItemSelected
                // after the mode is set.
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries change the mode only with a playlist loaded; otherwise the item
                // goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Saves the list position and current track, then asks the playlist manager to
                // rebuild the playlist; expandPlaylist also starts the refresh animation, which
                // stops when PLAYLIST_EXPANDED or an expand error arrives.
                savePlaylistState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text comes from the service when it holds a track: its now-playing text
                // unless that is empty or the no_track placeholder, followed by the item URI for a
                // remote item. Otherwise the current playlist item is described, and an empty
                // result falls back to the app name in the listening_to string. For now-playing
                // text Song on a remote item, the text is listening_to with Song, then a space and
                // the item URI.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a row's context menu with the track index as every item's id and the action as its
     * group. An invalid index adds nothing; a null item gets the generic title and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony reports a phone radio, matching
            // startSetRingtone, which refuses ringtones without one.
            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // The item id is the track index set in onCreateTrackContextMenu; -1 marks items this screen
        // did not add.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            // For each sound type, a switched-off entry is consumed with no action. Otherwise,
            // when system settings can be written, the storage check runs now; if not, the
            // write-settings screen is offered first and onActivityResult resumes the chain. The
            // group id serves as the request code because the values match.
            case CONTEXT_GROUP_RINGTONE:
                if (!contextRingtoneEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    ensureStorageThenSetRingtone(CONTEXT_GROUP_RINGTONE, index);
                } else {
                    requestWriteSettingsThenSet(CONTEXT_GROUP_RINGTONE, index);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (!contextNotificationEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    ensureStorageThenSetRingtone(CONTEXT_GROUP_NOTIFICATION, index);
                } else {
                    requestWriteSettingsThenSet(CONTEXT_GROUP_NOTIFICATION, index);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (!contextAlarmEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    ensureStorageThenSetRingtone(CONTEXT_GROUP_ALARM, index);
                } else {
                    requestWriteSettingsThenSet(CONTEXT_GROUP_ALARM, index);
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (!contextShareEnabled) {
                    return true;
                }
                // Shares the chosen row rather than the playing track; a missing playlist or item
                // gives a toast and no share intent.
                Intent share = null;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        String nowPlayingText = buildNowPlayingText(selected);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    startActivity(share);
                }
                break;
            // pendingTrackItem is set before showDialog(3) because onPrepareDialog reads it to
            // start the metadata fetch.
            case CONTEXT_GROUP_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Asks the cache service to download the track and then play it. The play intent for
            // AudioService, with index, playlist id, manager prefix and optional title, is wrapped
            // in a PendingIntent that also carries a nested PendingIntent to reload the playlist
            // file. Live streams and non-downloadable items are skipped.
            case CONTEXT_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        PendingIntent pendingIntent;
                        // Fresh request codes from IdGenerator keep getService from returning an
                        // earlier PendingIntent with the same request code and an equal intent,
                        // whose extras flags 0 would not replace.
                        int requestCode = IdGenerator.next();

                        Playlist thePlaylist = playlist;
                        String trackTitle = cacheItem.title;

                        Intent intent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                        intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, index);
                        intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                        if (thePlaylist != null) {
                            intent.putExtra(AUDIO_PLAYLIST_ID, thePlaylist.playlistId);
                        }
                        intent.putExtra(AUDIO_PLAYLIST_MANAGER_PREFIX, Audio323294_PlaylistManager.getPrefix());
                        if (!(trackTitle == null || trackTitle.isEmpty())) {
                            intent.putExtra(AUDIO_TITLE, trackTitle);
                        }

                        Intent loadService = Audio323294_PlaylistManager.createLoadIntent(this, "Audio323294_playlist.json");
                        pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadService, 0);
                        intent.putExtra(AUDIO_PLAYLIST_LOAD_INTENT, pendingIntent);

                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound service is called directly; otherwise an explicit DOWNLOAD
                            // intent on the application context carries the URI, the auto-play
                            // flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", cacheItem.uri);
                                startIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without auto-play, by direct call or by a DOWNLOAD intent with AUTOPLAY
            // false.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", downloadItem.uri);
                            startIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; with no binding the selection is consumed with
            // no effect.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Play and resume both start the chosen track through playTrack.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_RESUME:
                playTrack(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the service plays this playlist and the chosen row is its
            // current track; resumePosition and auto-play are cleared first.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null) {
                    boolean validTrack = false;
                    if (playlist != null) {
                        boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistsMatch && playlist.isCurrentIndex(index)) {
                            validTrack = true;
                        }
                    }
                    if (validTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop follows the same rule as pause and sends the stop action.
            case CONTEXT_GROUP_STOP:
                if (audioService != null) {
                    boolean validTrack = false;
                    if (playlist != null) {
                        boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistsMatch && playlist.isCurrentIndex(index)) {
                            validTrack = true;
                        }
                    }
                    if (validTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a track's saved position to zero. For the service's current track it also
            // seeks the player to 0; in both cases a bound cache service records zero progress,
            // and the rows redraw when anything changed.
            case CONTEXT_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean playerMoving = false;
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrentIndex(index)) {
                        playerMoving = true;
                    }
                    boolean refresh = false;
                    if (playerMoving) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or by a DELETE intent carrying the
            // URI.
            case CONTEXT_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", deleteItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
        }
        // Every handled group returns true, including ones that end without acting.
        return true;
    }

    /**
     * Negative indices such as RecyclerView.NO_POSITION are ignored; any other index starts that
     * track.
     */
    @Override
    public void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only SHUFFLE gets the active tint; SEQUENTIAL and any other mode reset the drawable and use
     * the dimmed tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, then refreshes the
     * icon, stores the name under PLAYLIST_MODE, and shows the toast when the message is
     * non-empty. The menu path passes null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both fields point at one object it was shuffled just above, so isSameInstance
            // keeps it from being shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null && servicePlaylist.isSameInstance(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new value on its
                // next call.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint, ONE_TRACK with the repeat-one drawable; OFF
     * and anything else use the plain drawable with the dimmed tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, updates the icon, stores
     * the name under REPEAT_MODE, and shows the toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Shows pause only when isPlaying is true and the service's playlist is this screen's; in
     * every other case play is shown. A service playing some other playlist therefore leaves the
     * play button visible here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = false;
        if (!isPlaying) {
            playing = false;
        } else if (isPlaylistPlaying()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows nothing for a null or empty message; otherwise reuses the single Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Describes an item as its title followed by the non-empty parts of artist, album and year in
     * parentheses, joined with a comma and space, then a space and the URI when the item is
     * remote. Without a title the URI stands alone. For a local item titled Song with no artist,
     * album Blue and year 1999, the text is Song (Blue, 1999), then placed in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                boolean hasUrl = item.isRemote();
                if (hasUrl) {
                    String url = item.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += url;
                }
                nowPlaying = trackTitle;
            } else {
                String url = item.uri;
                boolean hasUrl = url != null && url.length() > 0;
                if (hasUrl) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    // Checks the storage permission, then starts SetRingtoneService to set the selected track
    // as the requested ringtone, notification, or alarm sound.

    private void ensureStorageThenSetRingtone(int requestCode, int index) {
        // Stores the request first, so the dialog callbacks, onRequestPermissionsResult and the
        // granted branch below all read the same type and index.
        pendingPermissionType = requestCode;
        pendingItemIndex = index;
        boolean canSetRingtone = true;
        // Without the storage permission, either a rationale dialog asks first or the system
        // request goes out at once; both use the sound type as the request code, and
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            canSetRingtone = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio323294.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        // With the permission held, the stored type picks the RingtoneManager type, and the
        // pending fields are cleared afterwards.
        if (canSetRingtone) {
            switch (pendingPermissionType) {
                case REQUEST_RINGTONE_STORAGE_PERMISSION:
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_STORAGE_PERMISSION:
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone request has a phone radio; each failure shows
     * a toast. Then SetRingtoneService gets the item, the playlist folder and the type, and
     * replies with the broadcasts SetRingtoneReceiver listens for.
     */
    private void startSetRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText records the text even when the view is not found, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Callback target for the metadata tasks. It clears the fetch bookkeeping at once, then posts
     * the dialog changes to handler: the progress dialog is removed, the info fields are filled,
     * and the info dialog is shown. The post lets it be called from a fetch callback and from
     * onPrepareDialog alike.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // With real info, the title gets the stream's song title after a blank line
                    // when there is one, and the online status, listener and bitrate lines make up
                    // the Shoutcast section. Otherwise only the item title is kept and that
                    // section stays empty.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from the last value stored by a failed fetch.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    /**
     * Id 2 is the track info dialog and id 3 is the indeterminate progress dialog shown while info
     * is fetched. Both are removed with removeDialog after use, so the next showDialog rebuilds
     * them here and trackInfoView is inflated again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button clears showingTrackInfo, so the dialog is not brought
                                // back after recreation.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        showingTrackInfo = false;
                                        break;
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows or hides one heading/line/text group of the track info dialog; returns true if the text was shown.
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // Null or empty text hides the heading, divider and text; true is returned only when the
        // text view was found and filled.
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the stored fields into the
     * views; for id 3 it starts the fetch that pendingTrackItem names, so a progress dialog
     * restored after recreation restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the no-title message.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog view has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // Live items go to MetadataFetchTask; other items go to AssetMetadataTask when
                    // packaged as assets and to StreamMetadataTask otherwise. Each reports through
                    // showTrackInfo.
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        // A live item is fetched only when isDifferentFromLastFailed(item.uri) holds;
                        // otherwise empty info is shown at once.
                        if (isDifferentFromLastFailed(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataHandler() {
                                public void setInfo(String url, TrackInfo info) {
                                    // A null info is a failed fetch; its url is kept as the last bad one.
                                    if (info == null) {
                                        lastFailedStreamUrl = url;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataHandler listener = new MetadataHandler() {
                            public void setInfo(String url, TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                // A dialog restored while the playlist still loads has no folder yet.
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed, so folder music and URI a.mp3
                                // open music/a.mp3 from the assets.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed through a post once prepare returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is waiting, the
     * storage step runs with it; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    ensureStorageThenSetRingtone(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage request when the first result is granted; the pending fields are cleared
     * afterwards whether or not it was granted, so a denial drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Before Android M the permission is granted at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise a phone type of
     * PHONE_TYPE_NONE means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and offers the system write-settings screen for this package;
     * onActivityResult resumes with REQUEST_WRITE_SETTINGS_PERMISSION. Declining or cancelling
     * clears the pending fields.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev594165.app804808"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Reports whether the bound service's playlist isSameAs this screen's, regardless of playback
     * state; a null service or playlist gives false.
     */
    private boolean isPlaylistPlaying() {
        boolean same = false;
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.isSameAs(servicePlaylist)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * Selects the track locally, then, when the adapter has an item at that index and the service
     * is bound, hands the playlist to the service and starts the play action for the index.
     * Without a service only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleView = null;
            // If the binding has dropped, the same intent binds again and onServiceConnected
            // refreshes the UI; otherwise it is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service, refreshes the controls and restarts the blink if the service is
        // paused on this playlist. It then reconciles playlists, consumes any pending auto-play,
        // and redraws the mode icons.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistEmpty = servicePlaylist == null || servicePlaylist.size() == 0;
                // An empty service gets this playlist; a service holding the same playlist has its
                // instance adopted here and in the adapter, so both sides share one object with
                // the service's position.
                if (servicePlaylistEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track wins over the generic request; each is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at its data file, merges in this screen's older cache file, and
        // starts a CacheSyncTask that reconciles cache entries with the playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio323294_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio323294.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Each tick toggles the current-time view, producing the paused blink; stopBlinking stops it
     * and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so polling ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Does nothing until the time view has been found.
     */
    void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service's playlist is this screen's, so
     * playback from another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean inPlaylist = isPlaylistPlaying();
            if (!inPlaylist) {
                return;
            }
            if (AUDIO_STATE_CHANGED_BROADCAST.equals(action)) {
                String stateName = intent.getStringExtra(AUDIO_STATE);
                intent.getIntExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                // stateName must be a PlaybackState name; valueOf throws on null or an unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the bar and time, shows play, ends the blink, and blanks the
                    // title unless it shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:

                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_POSITION_CHANGED_BROADCAST.equals(action)) {
                // Position updates apply only once the seek bar has been found.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(AUDIO_SEEK_POSITION, 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                String trackTitle = intent.getStringExtra(AUDIO_NOW_PLAYING_TEXT);
                // Empty text becomes no_track. While stopped, other text is replaced by an empty
                // title when the current title is neither null nor no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (AUDIO_TRACK_CHANGED_BROADCAST.equals(action)) {
            } else if (AUDIO_ERROR_BROADCAST.equals(action)) {
                // An error message replaces the track title.
                String errorMessage = intent.getStringExtra(AUDIO_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = "com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = "com.mivorio.dev594165.app804808.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies results from Audio323294_PlaylistManager: a loaded or expanded playlist is taken
     * from its static current playlist, a failed load triggers an expansion, and an expand error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean notLoaded = "com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean expanded = "com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean saved = "com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean error = "com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.ERROR".equals(action);
            if (loaded) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one: the service gets the new playlist only if it had none or was
                // playing the old one.
                boolean needsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist thePlaylist = Audio323294_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    // Saved modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (needsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (notLoaded) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (expanded) {
                // Same steps as a load without the save here, since expandPlaylist asks the
                // manager to save after expanding; the refresh animation stops even when no
                // playlist arrived.
                boolean needsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist thePlaylist = Audio323294_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (needsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (saved) {
            } else if (error) {
                String status = intent.getStringExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // status must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs one background pass that reconciles each track's cache entry with the files on disk and
     * with what the service is playing, returning a Boolean that tells onPostExecute whether the
     * rows need redrawing. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio323294 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatePlaylistAdapter = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowCache = NetworkPolicy.isCachingAllowed();
                boolean allowDownload = NetworkPolicy.isDownloadAllowed();
                // With a service bound, playback state is also written back to the cache entries;
                // without one only file checks are made.
                boolean playerActive = activity.audioService != null;

                if (playerActive) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isSamePlaylist = currentPlaylist.isSameAs(servicePlaylist);

                    // The service's current item is compared only when it holds this playlist;
                    // otherwise AudioItem.empty() takes its place in the matches check.
                    AudioItem playingItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int last = currentPlaylist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // pass early.
                    for (int index = 0; index < last && !isCancelled(); ++index) {
                        boolean update = false;
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean samePlayingTrack = item.matches(playingItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked downloaded whose file is gone, or whose caching
                                // is now disallowed, is marked not saved.
                                if (cacheItem.downloaded) {
                                    boolean isFailure = !isOfflineModeFileAvailable(cacheItem, allowCache, activity.audioCacheService);
                                    if (isFailure) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        update = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state but not marked saved is marked
                                    // saved when its file is usable and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fromFile = isOfflineModeFileAvailable(cacheItem, allowCache, activity.audioCacheService);
                                        if (fromFile) {
                                            activity.audioCacheService.setItemSaved(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when the network policy allows
                                // it and the item is a downloadable, non-live track.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(url);
                                    }
                                } else {
                                    // Entries still in PLAYING or STREAMING that are not the
                                    // service's current track are set back to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isSamePlaylist && samePlayingTrack)) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current track's entry becomes STREAMING or PLAYING while
                            // playing, or PAUSED while paused, whether or not it had an entry
                            // before.
                            if (isSamePlaylist && samePlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                        if (update) {
                            updatePlaylistAdapter = true;
                        }
                    }
                } else {
                    int last = currentPlaylist.size();
                    for (int index = 0; index < last && !isCancelled(); ++index) {
                        boolean update = false;
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Without a service, entries whose state already agrees with the
                                // disk are skipped with continue; every other entry with a record
                                // counts as an update.
                                if (cacheItem.downloaded) {
                                    boolean available = isOfflineModeFileAvailable(cacheItem, allowCache, activity.audioCacheService);
                                    if (available) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setItemSaved(url, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileInCache = isOfflineModeFileAvailable(cacheItem, allowCache, activity.audioCacheService);
                                        if (fileInCache) {
                                            activity.audioCacheService.setItemSaved(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                update = true;
                            }
                        }
                        if (update) {
                            updatePlaylistAdapter = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return updatePlaylistAdapter ? new Boolean(true) : new Boolean(false);
        }

        /**
         * A cached file counts as available only when caching is allowed, the service exists, and
         * the entry names a non-empty path that exists. With caching disallowed, for example, an
         * existing file still reads as unavailable.
         */
        private boolean isOfflineModeFileAvailable(CacheItem cacheItem, boolean allowCache, AudioCacheService audioCacheService) {
            boolean isAvailable = allowCache;
            if (isAvailable) {
                isAvailable = audioCacheService != null;
            }
            if (isAvailable) {
                isAvailable = cacheItem.fileName != null;
            }
            if (isAvailable) {
                isAvailable = cacheItem.fileName.length() > 0;
            }
            if (isAvailable) {
                File downloadedFile = new File(cacheItem.fileName);
                isAvailable = downloadedFile.exists();
            }
            return isAvailable;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            // A cancelled task leaves the rows alone.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when none is stored; valueOf throws if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode name, OFF when none is stored; valueOf throws if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Hands thePlaylist to the service while keeping the track it is playing selected. Callers
     * pass the playlist field itself, so the matches check against playlist compares the same
     * object. If the service holds an unrelated playlist, the early return leaves the service
     * untouched.
     */
    private void syncPlaylist(Playlist thePlaylist) {
        if (audioService != null && thePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(thePlaylist)) {
                        return;
                    }
                    // If the service's own index is unset or does not point at the item it is
                    // playing, that item is looked up in thePlaylist, first by equality and then
                    // by URI; with no playing item the index is -1. A service playing the item at
                    // row 4 of the new list therefore selects row 4.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.same(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            playingIndex = thePlaylist.indexOf(currentAudioItem);
                            if (playingIndex == -1) {
                                playingIndex = thePlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the current selection alone.
                    if (thePlaylist.isValidIndex(playingIndex)) {
                        thePlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new playlist takes on the service's playback state, which savePlaylistState
                // later stores.
                thePlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so a bound service with none gets
            // this one.
            audioService.setPlaylist(thePlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state and current
     * track, in the activity's own preferences; refreshPlaylistView scrolls back to that row.
     * Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == RecyclerView.NO_POSITION) {
                visibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start, so a menu built later shows no progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Attaches an adapter on first use and later swaps its playlist, scrolls to the saved row,
     * then uses up any pending auto-play once playlist and service both exist.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Specify an adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323294);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The row saved by savePlaylistState, 0 when none was saved.
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service reports stopped, or is paused on another
                // playlist. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist, the bar is enabled with the track's duration and position and polling
     * starts if playing; otherwise everything resets to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // setMax comes before setProgress because SeekBar clamps progress to its
                    // current max.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title is known or it shows
                    // no_track, so an error message already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service plays this
                // playlist; the time label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. A bare
     * playlist with this screen's path, saved modes and owner class is set as the manager's
     * current playlist first, then the EXPAND intent names the arrays, the JSON file name and a
     * save after expanding. The result comes back as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323294_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio323294/playlist_804808_594165_323294";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist thePlaylist = builder.build();
        Audio323294_PlaylistManager.setCurrentPlaylist(thePlaylist);
        expandIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323294_track_files);
        expandIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323294_track_titles);
        expandIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323294_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323294_track_types);
        expandIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323294_playlist.json");
        expandIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist is set as the manager's current playlist before the SAVE intent goes out, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.action.SAVE", null, this, Audio323294_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323294_playlist.json");
        Audio323294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED follows, and the latter starts an expansion.
     */
    private void schedulePlaylistLoad(long expirationTime) {
        Intent loadIntent = new Intent("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.action.LOAD", null, this, Audio323294_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323294_playlist.json");
        // onCreate passes 0 while track info is up and a day otherwise; onRestart passes a day.
        loadIntent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(loadIntent);
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323294_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 asks for the icon color derived from the toolbar theme, and a theme without that
     * attribute keeps the old mainColor. indicatorColor becomes a dimmed mix of the toolbar color
     * and mainColor, and both tints are then applied to the controls.
     */
    private void applyThemeColor(int color) {
        int resId;
        if (color == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                mainColor = ThemeUtils.getIconColor(ThemeUtils.getThemeColor(this, resId));
            }
        } else {
            mainColor = color;
        }
        indicatorColor = mainColor;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, resId), mainColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mainColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(mainColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(mainColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int themeColor) {
        // -1 means no title color, leaving the controls' background unchanged; the theme color is
        // applied in both cases.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio323294.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen: inflates the controls stub, wires button clicks, builds the list,
     * restores dialog and status state, reads auto-play requests from the intent, and then gets a
     * playlist. When the manager is idle, an expandable playlist is loaded through the manager and
     * any other is built from resources and shown at once; when the manager is busy, its result
     * arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio323294_activity_title);
        boolean showingInfo = false;

        ViewStub musicContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicContainer != null) {
            musicContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's.
            musicContainer.setInflatedId(View.NO_ID);
            View controls = musicContainer.inflate();
            if (controls == null) {
                musicContainer.setVisibility(View.GONE);
            }
        }
        // Each control button routes its clicks to onClick in this class.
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

        // get a recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorHelper.getThemeColor(this);
        }

        // Keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, which makes the playlist load below use
            // a max age of 0.
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch not from a notification starts track 0 once ready; recreations and
        // notification launches do not auto-play.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is busy loading or expanding, its result arrives through
        // PlaylistManagerReceiver, so no load is started here.
        if (!Audio323294_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the type and file arrays whether the list goes
            // through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio323294_track_types, R.array.Audio323294_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is up; otherwise it is one day.
                long maxAgeMilliseconds = (showingTrackInfo || showingInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                schedulePlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio323294/playlist_804808_594165_323294";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio323294_track_files, R.array.Audio323294_track_titles, R.array.Audio323294_track_descriptions, R.array.Audio323294_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these; a recreation keeps the restored values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio323294_track_types, R.array.Audio323294_track_files);
            }
            boolean expanding = Audio323294_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived tints; onToolbarSwatchReady replaces them when it is called with a
        // color.
        applyThemeColor(-1);
    }

    /**
     * Saves the dialog, status and menu flags that onCreate reads back; the scroll offset is taken
     * from the live dialog view only when the info dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services if not bound, registers the three local receivers, and
     * refreshes the controls. The player is bound with a START intent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev594165.app804808.audio.action.START", null, this, AudioService.class);
            intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter(AUDIO_STATE_CHANGED_BROADCAST);
            filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(AUDIO_POSITION_CHANGED_BROADCAST);
            filter.addAction(AUDIO_TRACK_CHANGED_BROADCAST);
            filter.addAction(AUDIO_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev594165.app804808.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection callback, so the controls first reflect any service reference
        // still held from earlier.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds
        // both services, unregisters the receivers, and drops the cached views so the next start
        // finds them again.
        super.onStop();
        if (playlistExpandable) {
            boolean alreadySaving = Audio323294_PlaylistManager.isSavingOrExpanding(this);
            if (!alreadySaving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts the blink again after a restart while paused.
        stopBlinking();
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the list position and current track for the next refreshPlaylistView.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately does not call through to super.
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the item dropped so no info dialog is started after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, refreshes ads and then follows the manager's last status:
        // EXPANDED re-expands from resources, and SAVED reloads the saved file with a day's max
        // age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio323294_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reloads the banner once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service when it holds this
     * playlist and otherwise only move the local selection. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, index);
                    intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Without the service on this playlist, moving the selection only redraws the
                // rows; nothing starts playing.
                boolean inPlaylist = isPlaylistPlaying();
                if (inPlaylist) {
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
            } else if (viewId == R.id.next) {
                boolean inPlaylist = isPlaylistPlaying();
                if (inPlaylist) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
    }

}
