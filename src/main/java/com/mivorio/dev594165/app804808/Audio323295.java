/*
 * Runs a playlist screen that binds to a playback service and a cache service, lists the tracks in
 * a RecyclerView, and mirrors playback in the seek bar, time labels, title and play/pause buttons.
 * The playlist is either built at once from array resources or, when expandable, requested from a
 * playlist manager service whose load and expand results come back as local broadcasts and are
 * pushed into the adapter and the playback service. onStart binds both services and registers the
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so service-driven
 * updates only arrive between the two. Context menu actions set system sounds behind
 * write-settings and storage permission steps, share a text, open a metadata dialog or drive cache
 * downloads, while shuffle and repeat modes live in shared preferences and are copied into both
 * playlists.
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
 * Serves as click listener for every control button and implements both listener interfaces of
 * PlaylistAdapter; updateAdapter hands this activity to the adapter, which calls back
 * onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio323295 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Decides whether the parent activity can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Dominant swatch color from onToolbarSwatchReady, painted onto the music controls bar; it is
	 * kept only when the swatch is not -1.
	 */
	private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate fills it from ColorHelper.getThemeColor, and it is later
     * passed to ColorHelper.getAppName when a share text would otherwise be empty.
     */
    int accentColor = -1;
	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing; saved in
	 * the instance state and compared with R.string.no_track to decide whether a title may be
	 * replaced or blanked.
	 */
	private String statusText;
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
	 * first connection, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set as soon as bindService is called and cleared when onStop unbinds; together with
	 * serviceBound it stops onStart from binding a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Started each time the cache service connects and cancelled in onStop, so a restart runs a
	 * fresh reconciliation pass.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the metadata dialog and the
	 * progress dialog shown while metadata is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the storage permission check before setting a ringtone.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * Request code for the storage permission check before setting a notification sound.
	 */
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	/**
	 * Request code for the storage permission check before setting an alarm sound.
	 */
	private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

	/**
	 * Request code for the "Can modify system settings?" permission check.
	 */
	private static final int MODIFY_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * -1 means no request in progress. The code and track index survive the rationale dialog, the
	 * system permission prompt and the settings screen, so onRequestPermissionsResult and
	 * onActivityResult can finish the right job; each path that ends a request sets both back to
	 * -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast, so a new mode message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * themeColor tints active controls and tintColor tints inactive shuffle and repeat indicators;
	 * both keep this starting value until applyColorTheme computes them.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds on
	 * demand when it is false.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;

    /**
     * Controls whether a ringtone option appears on the context menu.
     */
    private boolean allowRingtone = true;

    /**
     * Controls whether a notification sound option appears on the context menu.
     */
    private boolean allowNotificationSound = true;

    /**
     * Controls whether an alarm sound option appears on the context menu.
     */
    private boolean allowAlarmSound = true;

	/**
	 * Controls whether a share option appears on the context menu.
	 */
	private boolean allowShare = true;

	/**
	 * Controls whether the "Share" item appears in the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Toggle for current position view, visible during playback, invisible when paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * A handler object, used for deferring UI operations.
	 */
	private final Handler handler = new Handler();

	/**
	 * Non-null only while the options menu holds the refresh action; while it is null,
	 * showRefreshProgress records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;

	/**
	 * Looked up again by refreshPlaybackUi and cleared in onStop, so code outside those paths
	 * checks it for null.
	 */
	private SeekBar seekBar;

	/**
	 * Cached lazily by the text setters below; trackTitleView is cleared by playTrackAt and onStop
	 * so the next setter finds the view again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private CacheServiceHandle cacheServiceRef;

	/**
	 * If this is true, a progress spinner should show in the action menu when it is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True if the playlist can be expanded by the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * If this is true, we are propagating configuration changes.
	 */
	private boolean retainingInstance;

	/**
	 * Display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Playlist object.
	 */
	private Playlist playlist;

	/**
	 * If this is true, the refresh action should be present.
	 */
	private boolean needRefreshAction;

	/**
	 * Track to play automatically, from the Intent that launched this activity.
	 */
	private int autoPlayTrack = -1;

	/**
	 * If this is true, when service connects, or we get the playlist, we will play from the top.
	 */
	private boolean autoPlayPending;

	/**
	 * Found in onCreate; several methods call getAdapter on it without a null check and so depend
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Handle connection to the audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes out of the binder's reference; the code below still
			// checks audioService for null before relying on it.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;

			// Controls are refreshed before the playlist is reconciled; refreshPlaybackUi shows
			// the idle state until the service holds this playlist.
			refreshPlaybackUi();

			// Paused playback of this playlist is shown by blinking the current time label.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// Reconciling with the service: an empty service is given this playlist; a service
			// holding the same playlist supplies its instance, which replaces ours and the
			// adapter's so both sides share one object; a service busy with another playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceCopy = audioService.getPlaylist();
				if (serviceCopy == null || serviceCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceCopy)) {
					playlist = serviceCopy;

					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);

					// Update the list view with what we received from the service.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceCopy);
					}
				}
				// Pending autoplay runs here once the service exists. A track index from the
				// launch Intent wins over starting at track 0, and both flags are cleared so
				// updateAdapter will not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
	    			playTrackAt(0);
	    			autoPlayPending = false;
				}
			}

			// Indicators are redrawn from the saved preferences after the playlist is settled.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Handle connection to the cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheServiceBound = true;

			// The cache file is selected and the activity-specific file passed to mergeAndDelete
			// before the sync task starts, so the task reads entries from the selected store.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio323295_cache.dat");
			// The task reads every value through its activity field, which must be set before
			// execute.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio323295.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Handler for blinking current position view.
	 */
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label between visible and invisible; BlinkController decides the
			// timing, and resetBlink stops it and leaves the label visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time every second during playback.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			// The runnable reschedules itself every 1000 ms only while the service reports
			// playing, so pausing or stopping ends the loop; refreshPlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 from the service means no position; in that case the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Task fetching the metadata of a track.
	 */
	MetadataLoader pendingTask;

	/**
	 * Info about which item we are waiting for.
	 */
	AudioItem pendingItem;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo, stored in onSaveInstanceState,
	 * restored in onCreate and applied to the views in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view, read in onSaveInstanceState and restored by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Cleared when the dialog is dismissed with OK or cancelled; onPrepareDialog fills the views
	 * only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * URL of the last stream whose metadata failed; it is not fetched again.
	 */
	volatile String lastFailedStreamUrl;

	/**
	 * Check whether this URL may be fetched.
	 */
	private boolean isDifferentFromLastFailed(String url) {
		// Null is never usable; any other URL is usable unless it equals lastFailedStreamUrl.
		return url != null && !url.equals(lastFailedStreamUrl);
	}

	/**
	 * Check whether a cached file of the given name exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// Requires a bound cache service and a non-empty name; the name is used directly as a file
		// path and checked for existence.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
		// -1 means no dominant swatch, which leaves the controls background as it is; the vibrant
		// color always goes to applyColorTheme, where -1 falls back to the toolbar theme.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
	
		applyColorTheme(vibrantColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker with a fixed key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Set the layout for this Activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setTrackTitle(String title) {
		// The text is recorded before touching the view so it survives in the instance state even
		// when the controls are not yet inflated.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Play the track at a particular position in the playlist.
	 *
	 * @param position Index of the track to be played now.
	 */
	private void playTrackAt(int position) {
		// The index is marked current in the local playlist even when nothing else happens, so a
		// later play button or connection starts from it.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter rather than the playlist; a missing adapter or item, or
		// an unbound service, leaves only the index change.
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			// The service always receives this playlist before the play request, so the index
			// refers to the list the user is looking at.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			// Starting the service as well as binding keeps playback running independently of this
			// activity's binding.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Display unknown track... will be updated via notification
			this.trackTitleView = null;

			// Without a binding, bind with the same Intent; onServiceConnected then refreshes the
			// UI and hands the playlist over again.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Clearing the pending fetch first means a later cancel of the progress dialog has nothing
		// to cancel and a recreated activity will not refetch.
		pendingTask = null;
		pendingItem = null;

		if (this.handler != null) {
			// All dialog work is posted to the handler created with the activity, so this method
			// may be called from the fetch callback.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// A null info or the instance returned by TrackInfo.empty() shows only the
					// item title; otherwise the song title follows after a blank line and five
					// status and listener lines are built.
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String separator = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0)
							trackInfoTitle += separator + separator + info.getSongTitle();

						// A status of 0 reads as offline; any other value reads as online.
						shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream whose lookup failed is not fetched again.
					if (info == null && item.type.isLiveStream()) {
						lastFailedStreamUrl = item.uri;
					}
				}
			});
		}
	}

	private String describeItem(AudioItem item) {
		// Builds the title followed by whichever of artist, album and year are present in
		// parentheses; for example title Song, no artist, album A and year 1999 give "Song (A,
		// 1999)". Remote items get their URI appended after a space, and an item without a title
		// uses its URI alone.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// With no artist, album or year the title stands alone, without parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}

				// Append the track's URI when it may be shared.
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text, possibly empty, is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Check what accent color to use.
	 */
	private void applyColorTheme(int themeColor) {
		// Get the color for use as an accent
		if (themeColor == -1) {
			// -1 asks for the icon color derived from the toolbar theme attribute; if that
			// attribute does not resolve, themeColor keeps its previous value.
			int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorId != 0) {
				int color = ThemeUtils.getThemeColor(this, colorId);
				this.themeColor = ThemeUtils.getIconColor(color);
			}
		}
		else {
			this.themeColor = themeColor;
		}
		
		// Adjust the tint colour if it's themeable
		this.tintColor = this.themeColor;
		// tintColor starts equal to themeColor and becomes a dimmed variant of it when the toolbar
		// theme resolves; only the shuffle and repeat indicators use it.
		int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorId != 0) {
			int color = ThemeUtils.getThemeColor(this, colorId);
			this.tintColor = ThemeUtils.getDimmedColor(color, this.themeColor);
		}

		// Views are looked up by id on every call, so calling this before the controls exist
		// simply skips them.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.themeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.themeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.themeColor);
	}

	/**
	 * Request permission to write to the disk, then set the sound.
	 */
	private void setAfterStoragePermission(int requestCode, final int position) {
		// The request is remembered before any dialog opens so the asynchronous callbacks can
		// resume with the same code and track.
		pendingPermissionCode = requestCode;
		pendingTrackIndex = position;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// When the platform advises a rationale, the app's own dialog asks first: OK issues
			// the system request with the remembered code, while Cancel or the back key discards
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio323295.this, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, pendingPermissionCode);
							break;
						default: // DialogInterface.BUTTON_NEGATIVE
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Otherwise the system prompt is shown directly, and its outcome arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio323295.this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		} else {

			// Permission already held: act at once. Only the three sound codes start work; any
			// other code just clears the pending state below.
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_PERMISSION_REQUEST:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_PERMISSION_REQUEST:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String prompt, final DialogInterface.OnClickListener buttonHandler, final DialogInterface.OnCancelListener cancelHandler) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
	}

	private void startSetRingtone(int position, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index with an item,
		// the item not a live stream, and, for ringtones only, a telephony-capable device. Each
		// failure shows a long toast; success hands item, folder and sound type to
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service does the work; its outcome comes back as a local broadcast
						// to SetRingtoneReceiver.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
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
	 * Maps a RingtoneManager type to its display name; any other type throws, so callers pass only
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		int typeId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	/**
	 * Display progress spinner in action bar.
	 */
	void showRefreshProgress() {
		// Expanding the refresh item shows its progress view; before the menu exists, the request
		// is deferred to onCreateOptionsMenu through startProgressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Remove progress spinner from action bar.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also cancels a deferred request, so a later menu creation will not show the spinner.
		startProgressWhenReady = false;
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Create context menu for a track list item.
	 *
	 * @param menu Menu object to receive items.
	 * @param position Position of the relevant track (track index).
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids carry the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share) and the item id carries the track index, which onContextItemSelected
		// reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

           if (allowRingtone) {
               // A ringtone entry is added only on devices that report telephony.
               if (hasTelephony()) {
                   menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
               }
           }

           if (allowNotificationSound) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
           }

           if (allowAlarmSound) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
           }

			if (allowShare) {
			    menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action and the item id is the track position; a position of -1
		// or an unknown group goes to the superclass.
		int groupId = item.getGroupId();
		int position = item.getItemId();
		if (position != -1) {
			switch (groupId) {
				// Stores the item and shows the progress dialog; onPrepareDialog then starts the
				// fetch for pendingItem.
				case 6: {
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();

							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}
				case 1: {
					if (this.allowRingtone) {
						// System sounds need the write-settings grant first; without it the user
						// is sent to the settings screen and the flow continues in
						// onActivityResult before the storage step.
						if (canWriteSettings()) {
							setAfterStoragePermission(RINGTONE_PERMISSION_REQUEST, position);
						}
						else {
							requestWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST, position);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (this.allowNotificationSound) {
						if (canWriteSettings()) {
							setAfterStoragePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
						}
						else {
							requestWriteSettingsThenSet(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (this.allowAlarmSound) {
						if (canWriteSettings()) {
							setAfterStoragePermission(ALARM_SOUND_PERMISSION_REQUEST, position);
						}
						else {
							requestWriteSettingsThenSet(ALARM_SOUND_PERMISSION_REQUEST, position);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (this.allowShare) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								// An empty description falls back to the listening_to text with
								// the app name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ColorHelper.getAppName(this, this.accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
						return true;
					}
					break;
				}
				// Downloads a downloadable, non-live item and gives the cache service a
				// PendingIntent that starts playback of this position when the download is done.
				// The play Intent carries the playlist id, the manager prefix, the title and a
				// PendingIntent that reloads the saved playlist file.
				case 11: {
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev594165.app804808.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}
							playIntent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_MANAGER_PREFIX", Audio323295_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev594165.app804808.extra.TITLE", title);
							}
							Intent loadIntent = Audio323295_PlaylistManager.createLoadIntent(this, "Audio323295_playlist.json");
							playIntent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// Each PendingIntent gets a fresh request code from
							// IdGenerator.next(). With flag 0, an existing PendingIntent for an
							// equal Intent and request code is reused with its old extras, so a
							// shared code could start another track's index.
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes by Intent to AudioCacheService.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				}
				// Queues a download without autoplay, directly through the bound cache service or
				// by Intent.
				case 12: {
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev594165.app804808.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					return true;
				}
				// Cancelling needs a bound cache service; without one nothing happens, but the
				// item still counts as handled.
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;
				}
				// Both groups simply play the track at this position.
				case 14:
				case 15:
				{
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Pause and stop act only when the service holds this playlist and the position is
				// its current track; otherwise the switch breaks and the item still counts as
				// handled.
				case 16: {
					if (this.audioService != null && this.playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
		
								startService(new Intent(audioService.getPauseAction(), null, Audio323295.this, audioService.getClass()));
								return true;
							}
						}
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
		
								startService(new Intent(audioService.getStopAction(), null, Audio323295.this, audioService.getClass()));
								return true;
							}
						}
					}
					break;
				}
				// Restarts a track from the beginning: the playing track seeks to 0 and its cached
				// progress is reset, while any other track only has its cached progress reset,
				// which needs a bound cache service. The list is then redrawn to show the change.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean restarted = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.updateProgress(this.playlist.getItemUri(position), 0);
							}
							restarted = true;
						} else if (cacheService != null) {
							this.cacheService.updateProgress(this.playlist.getItemUri(position), 0);
							restarted = true;
						}
						if (restarted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Deletes the cached copy, directly through the bound cache service or by Intent.
				case 19: {
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								Intent cacheDeleteIntent = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheDeleteIntent.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", audioItem.uri);
								startService(cacheDeleteIntent);
								return true;
							}
						}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Reached by a break from a group case; the item is still reported as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service holds a playlist that isSameAs the local one; controls and
		// receivers use it to ignore a service busy with another playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime check for this grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Get permission to write settings on Marshmallow+ devices, then set the sound.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        // Same bookkeeping as setAfterStoragePermission, so onActivityResult can pick up the
        // request after the settings screen.
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app; the answer comes back
                    // through onActivityResult under MODIFY_SETTINGS_PERMISSION_REQUEST.
                    intent.setData(Uri.parse("package:com.mivorio.dev594165.app804808"));
                    startActivityForResult(intent, MODIFY_SETTINGS_PERMISSION_REQUEST);
                    break;
                default: // DialogInterface.BUTTON_NEGATIVE
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio323295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		// Always evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Bring the audio service's playlist in line with a newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new playlist to this.playlist before calling, so the match test below
		// compares the service playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// When the service playlist does not match but isSameAs the new one, the current
				// index is carried over: taken from the service playlist if it still points at the
				// playing item, else found in the new list by item and then by URI. A service
				// playlist unrelated to the new one is left untouched and the method returns
				// early.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, is not applied.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before being handed to
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Update the seek bar, the times, the track title and the buttons from the audio service.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears it; without it nothing is
		// updated.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Controls are live only when the service plays this playlist; otherwise everything
			// falls back to no track, 0:00, a disabled bar and a stopped blink.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title view is cached, no
					// text is recorded, or the text is the no-track placeholder, so a title from a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String timeString;
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the once-per-second progress loop.
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is the service's; the time
				// label follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Show the pause button while this playlist is playing, the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only when playing is true and the
		// service holds this playlist. For example, playing true while the service plays another
		// playlist still shows play.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks the playlist in the background and reconciles cache entries with files on disk and
	 * with playback, returning whether anything changed. Downloaded entries whose file is gone
	 * lose their saved flag, DOWNLOADED entries are marked saved or reset to NONE, and queued
	 * downloadable items start downloading when allowed. With the audio service bound, PLAYING or
	 * STREAMING entries other than the current item become STOPPED and the current item gets
	 * PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio323295 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean sync = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Network policy is read once per pass; disallowed caching makes every cached file
				// count as missing.
				boolean cacheAvailable = NetworkPolicy.isCachingAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty() instead of its current item.
					AudioItem played = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation from onStop is checked once per item, so the loop stops
						// early and leaves later entries untouched.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlayed = item.matches(played);

							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									// Is the cached file still present?
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										// A file that vanished, or caching not allowed, clears the
										// saved flag and forces a redraw.
										activity.cacheService.setItemSaved(url, false);
										sync = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Is the media file still present?
									boolean exists = cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemSaved(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									sync = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isPlayed)) {
									// A PLAYING or STREAMING entry becomes STOPPED unless it is
									// the service's current item in this playlist.
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									sync = true;
								}
							}

							// Only the current item gets a live state; an item that is neither
							// playing nor paused keeps the state it had.
							if (isCurrent && isPlayed) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									sync = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									sync = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only file presence is reconciled; playback states
					// are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean valid = cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									// A file still present changes nothing and does not set the
									// sync flag.
									if (valid)
										continue; 

									activity.cacheService.setItemSaved(url, false);
								} else {
									// Entries neither downloaded nor in state DOWNLOADED are
									// skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									// Is the media file still present?
									boolean exists = cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemSaved(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								sync = true;
							}
						}
					}
				}
			}
			// The boolean is boxed here and unboxed in onPostExecute.
			return sync;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object updatedObject) {
			Boolean updated = (Boolean) updatedObject;
			
			// A cancelled task, no change, or a missing list leaves the rows as they are.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the results of the ringtone service; they are not acted upon.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev594165.app804808.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the results of the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stays true only when a service exists and holds either no playlist or the same
			// playlist as the one shown; a service busy with another playlist is not switched.
			boolean attachToService = true;
			if ("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio323295_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The saved shuffle and repeat modes override those stored with the loaded
					// playlist.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// After a load the playlist is saved again through the manager.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					// Paused playback of this playlist resumes the blinking time label.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
				return;
			}
			// A failed load falls back to expanding the playlist from resources.
			if ("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as a load, except no save is requested, since expandPlaylist already
			// asks the manager to save after expanding.
			if ("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio323295_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Expansion ends here whether or not a playlist arrived, so the spinner is
				// removed.
				hideRefreshProgress();
				return;
			}
			// Only ERROR broadcasts are examined; the STATUS extra names a PlaylistStatus, and
			// only ERROR_EXPANDING changes anything, by removing the spinner.
			if (!"com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

    /**
     * Receiver for cache service broadcasts; they are not acted upon.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
	 * Handles state, position, text and error broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts from service if a different playlist is now in use.
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!isCurrentPlaylist) {
				return;
			}

			// Every branch runs only when the service holds this playlist, per the check above.
			if ("com.mivorio.dev594165.app804808.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.STATE");
				intent.getIntExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
				// for any other string or null.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
					// Preparing shows the pause button, stops the blink and resets the position to
					// the start.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						// onStop clears the seek bar, so it is looked up again here.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();

						// The title is blanked unless it already shows the no-track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					// A full refresh also restarts the progress loop that stopped while not
					// playing.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					}
					default:
						break;
				}

				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev594165.app804808.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while no seek bar is held.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev594165.app804808.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev594165.app804808.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes the no-track placeholder; non-empty text is
				// blanked while the service is stopped and the title is not the placeholder,
				// matching the Stopped handling above.
				String text = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev594165.app804808.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do 
			} else if ("com.mivorio.dev594165.app804808.broadcast.ERROR".equals(action)) {
				// Errors from the service are shown in the title line.
				String error = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, the list and any restored dialog state, then obtains the playlist.
		// Playback cannot start yet because audioService is still null until onStart binds;
		// autoplay is only recorded for onServiceConnected and updateAdapter.
		super.onCreate(savedInstanceState);

		// Every receiver in this activity is registered with this local manager, so only in-app
		// broadcasts reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio323295_activity_title);

		// The controls layout is inflated from a ViewStub; with View.NO_ID the inflated root keeps
		// the id from its own layout.
		ViewStub include = (ViewStub)findViewById(R.id.music_controls);
		if (include != null) {
			include.setLayoutResource(R.layout.music_controls);
			include.setInflatedId(View.NO_ID);
			View view = include.inflate();
			if (view == null) {
				// Remove the empty view
				include.setVisibility(View.GONE);
			}
		}

		// Each control is wired to onClick, which dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its content, which lets RecyclerView skip
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The accent color is looked up only when not already set.
		if (accentColor == -1) {
			accentColor = ColorHelper.getThemeColor(this);
		}

		// Restore activity-specific state
		boolean restoredAnyRequest = false;
		// restoredAnyRequest marks a metadata request that was in flight when the activity was
		// destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restoring the failed URL keeps a failed stream from being fetched again after
			// recreation.
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			// A restored pending item makes onPrepareDialog start the fetch again for it.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredAnyRequest = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested by the launch Intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from the notification autoplays from the top;
		// recreation and notification launches do not.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		// While the manager is already loading or expanding, no new request is made; the result
		// will arrive by broadcast, and only the spinner is restored.
		if (!Audio323295_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio323295_track_types, R.array.Audio323295_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// A fresh launch accepts a saved playlist up to a day old. When a track info dialog
				// or request is being restored, the age passed is 0 instead.
				long maxAge = ((!showingTrackInfo) && !restoredAnyRequest) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylistService(maxAge);
			} else {
				// A fixed playlist is built from four parallel array resources: files, titles,
				// descriptions and types.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio323295/playlist_804808_594165_323295";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio323295_track_files, R.array.Audio323295_track_titles, R.array.Audio323295_track_descriptions, R.array.Audio323295_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedShuffleMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				updateAdapter();
			}
		} else {
			// On recreation the flags come from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio323295_track_types, R.array.Audio323295_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio323295_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Check rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded when the display is available.
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 selects the color derived from the toolbar theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyColorTheme(-1);
	}

	/**
	 * Attach the playlist to the list view and start any pending playback.
	 */
	void updateAdapter() {
		// Creates the adapter on the first call or swaps its playlist, restores the scroll
		// position saved by savePlaybackState, and runs pending autoplay when the service is
		// already bound.
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323295));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			// A requested track plays only when the service is stopped, or paused on a different
			// playlist, so a running session is not interrupted; the request is consumed either
			// way.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				// No autoplay pending: nothing further to do.
				return;
			} else {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
		    		playTrackAt(0);
				}
			}
			// Cleared in both autoplay branches so the same launch cannot trigger playback twice.
			autoPlayPending = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // off.
        if (this.showShareAction) {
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

		// refreshItem is kept only when the refresh action is needed, and a deferred spinner
		// request is honoured now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass receives the same inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// The banner is loaded again after the delayed ad setup.
		super.onDelayedAdLoad();

		// Set up the content ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled so its callback no longer targets this instance.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the fetch; removeDialog drops the managed
				// dialog so the next request builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown, including after recreation, so this is where the
		// fields are filled and where the metadata fetch starts.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless showTrackInfo or restored state marked the dialog as
				// showing.
				if (!showingTrackInfo)
					break;

				if (trackInfoView == null)
					break;

				// An empty or null title shows the track_has_no_title text.
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each field toggles its heading, divider and text together: non-empty text shows
				// all three and empty or null hides them, and the same pattern repeats for album,
				// year, stream details and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, keeping the restored
							// trackInfoScrollY from being lost on an unmeasured view.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}

				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Three fetch routes: live streams use MetadataFetchTask unless the URL is the
				// last one that failed, assets use AssetMetadataTask on a file descriptor, and all
				// others use StreamMetadataTask; each reports through showTrackInfo.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is fetched again only when its URL differs from
						// lastFailedStreamUrl. A repeat of that URL shows the track info without stream
						// details.
						if (isDifferentFromLastFailed(item.uri)) {
							pendingItem = item;

							MetadataHandler listener = new MetadataHandler() {
								@Override
								public void setInfo(String key, TrackInfo metadata) {
									// A failed fetch reports null, which showTrackInfo shows like TrackInfo.empty().
									showTrackInfo(item, metadata);
								}
							};

							// The task is stored as pendingTask so the dialog's cancel listener
							// and onDestroy can cancel it.
							MetadataFetchTask httpTask = new MetadataFetchTask(listener);

							pendingTask = httpTask;
							httpTask.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingItem = item;

						MetadataHandler listener = new MetadataHandler() {
							@Override
							public void setInfo(String key, TrackInfo metadata) {
								// A failed fetch reports null, which showTrackInfo shows like TrackInfo.empty().
								showTrackInfo(item, metadata);
							}
						};

						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							pendingTask = assetTask;

							try {
								String name = item.uri;
								// A dialog restored while the playlist still loads has no folder yet.
								String folder = this.playlist != null ? this.playlist.folder : null;
								// Asset path is folder/name when the playlist has a non-empty
								// folder, for example folder audio and name a.mp3 give
								// audio/a.mp3; otherwise the bare name is used.
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + name : name;
								assetTask.execute(getAssets().openFd(path));
							} catch (IOException e) {
								// An asset that cannot be opened still shows the dialog, with only
								// the item's own fields.
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, TrackInfo.empty());
										}
									});
								}
							}
						} else {
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							pendingTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				} else {
					// No pending item, for example after the request was cleared: the progress
					// dialog is removed on a later turn of the main loop instead of inside
					// onPrepareDialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// handled stays false for unknown ids, which then go to the superclass.
		boolean handled = false;
		switch (menuItem.getItemId()) {
			// Repeat items need a playlist to count as handled; the shuffle items below are always
			// passed to setShuffleMode.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {
				String text = "";
				// Share text prefers the service's now-playing title, ignoring the no-track
				// placeholder, plus the URI of a remote current item; otherwise the local current
				// item's description; an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorHelper.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before re-expansion replaces the list.
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Stop needs a bound service; without one the item is still reported as handled.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio323295.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		return !handled ? super.onOptionsItemSelected(menuItem) : true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the saved modes: any shuffle mode other than
		// SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
		// checks the off entry.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null) {
				int findId;
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				switch (mode) {
				case SEQUENTIAL: {
					findId = R.id.shuffle_mode_off;
					break;
				}
				default: {
					findId = R.id.shuffle_mode_on;
					break;
				}
				}

				MenuItem subItem = submenu.findItem(findId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				int findId;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
				case ONE_TRACK: {
					findId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					findId = R.id.repeat_mode_all;
					break;
				}
				default: {
					findId = R.id.repeat_mode_off;
					break;
				}
				}

				MenuItem subItem = repeatSubmenu.findItem(findId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// The preference defaults to SEQUENTIAL; since valueOf returns a constant or throws, the
		// fallbacks to the playlist, the service and SEQUENTIAL apply only when no preferences
		// object is returned.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Same lookup as getSavedShuffleMode, with OFF as the default and the same fallback chain.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	// Set and remember the shuffle mode.
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Updates the local and service playlists, the indicator and the preference; a non-empty
		// message also shows a toast. Turning shuffle on reshuffles the local list, and the
		// service list only when it is a separate instance.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Don't shuffle the same playlist twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		// The mode is stored so getSavedShuffleMode, the menu and later launches all agree.
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}

		// User-set mode, show user what happened.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Set and remember the repeat mode.
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is given the mode through setRepeatMode, whereas shuffle edits the service
		// playlist's field directly.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}

		// User-set mode, show user what happened.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message) {
		// An empty or null message shows nothing.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void resetBlink() {
		// Stops blinking and forces the time label visible; nothing happens while the label has
		// not been looked up yet, since the blink only touches a label it has.
		if (blinkHandler != null) {
			if (currentTimeView != null) {
				blinkHandler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// A named preferences file holds the shuffle and repeat modes, separate from the
		// activity's own getPreferences file that holds the list position and player state.
		return getSharedPreferences("com.mivorio.dev594165.app804808.AudioActivity", MODE_PRIVATE);
	}

	// Shuffle indicator in the music controls.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and uses themeColor; SEQUENTIAL and any other mode
		// reset the drawable and use tintColor.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Active modes use themeColor and OFF uses tintColor; ONE_TRACK switches to the repeat-one
		// drawable, the other modes use the plain repeat drawable.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Start a background operation to expand the playlist.
	 */
	private void expandPlaylist() {
		// Seeds the manager's current playlist with one built from path, modes and owner only,
		// then asks it to expand from the four array resources and save to the JSON file. The
		// result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows in the meantime.
		Intent intent = new Intent("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio323295_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio323295/playlist_804808_594165_323295";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		// The manager reads its input from this static slot, so it must be set before
		// startService.
		Audio323295_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323295_track_files);
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323295_track_titles);
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323295_track_descriptions);
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323295_track_types);
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323295_playlist.json");
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON file, passing maxAge under the MAX_AGE_MILLISECS
	 * extra; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.action.LOAD", null, this, Audio323295_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323295_playlist.json");
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {
		// The manager takes the playlist from its static current playlist, so setCurrentPlaylist
		// must come before startService.
		Intent intent = new Intent("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.action.SAVE", null, this, Audio323295_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", "Audio323295_playlist.json");
		
		Audio323295_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant resumes with the remembered track; a denial or an unknown code only clears the
		// pending state below.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, so a later grant cannot reuse a stale track index.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the settings screen, the grant is checked again instead of relying on
		// resultCode; when granted and a request is pending the storage step follows, otherwise
		// the request is dropped.
		switch (requestCode) {
			case MODIFY_SETTINGS_PERMISSION_REQUEST: {
				if (canWriteSettings()) {
					if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
						setAfterStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
					}
				}
				else {
					this.pendingPermissionCode = -1;
					this.pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; play, pause and stop need a bound service and do nothing without
		// one.
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play gives the service this playlist and asks for its current index, or index 0
				// when there is no playlist.
				audioService.setPlaylist(this.playlist);
				audioService.resumePosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio323295.this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
				serviceIntent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio323295.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio323295.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it plays this playlist; otherwise
			// they just move the local selection and redraw the list.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Audio323295.this, audioService.getClass()));
			} else {
				// Move the selection without playing.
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
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Audio323295.this, audioService.getClass()));
			} else {
				// Move the selection without playing.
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
			// Shuffle toggles between its two modes, and repeat cycles from OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, each with a toast.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being retained across a configuration change; onPause clears
		// it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the dialog contents and the pending request so onCreate and onPrepareDialog can
		// rebuild them after recreation.
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);

		outState.putString("LastBad7Html", lastFailedStreamUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate restores 0.
		if (this.showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/**
	 * Binds the audio service with a START action and the cache service, then registers the three
	 * local receivers, each guarded so a repeated start does not double up. The final refresh
	 * shows the idle state until the connection arrives.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// First start the audio service if required, then bind to it
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.mivorio.dev594165.app804808.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev594165.app804808.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binding leads to a new CacheSyncTask in onServiceConnected.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804808.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev594165.app804808.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev594165.app804808.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev594165.app804808.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev594165.app804808.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804808.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev594165.app804808.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Controls are redrawn at once; onServiceConnected refreshes them again when the binding
		// completes.
		refreshPlaybackUi();
    }

	@Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the
        // cache task, unbinds both services, unregisters the receivers and drops cached views so
        // the next start finds fresh ones.
        super.onStop();

		if (playlistExpandable) {
			if (!Audio323295_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // A pending binding is unbound too, since bindService registers the connection before it
        // connects.
        if (serviceBound || serviceBinding) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blink again after a restart while paused.
        resetBlink();
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so they are looked up again after a restart.
		this.trackTitleView = null;

		this.seekBar = null;

		hideRefreshProgress();
    }

	@Override
	protected void onPause() {
		super.onPause();

		// List position and playback state are saved on every pause, so they are current even if
		// the activity is killed afterwards.
		savePlaybackState();
		retainingInstance = false;
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, for updateAdapter to scroll
			// back to.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					// The player state and current index are written only when a playlist exists.
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playerState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Reload or re-expand an expandable playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: EXPANDED status triggers a new expansion, SAVED
		// status a reload accepting a file up to a day old, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio323295_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylistService(maxAge);
			}
		}
	}
}
