package com.mivorio.dev594165.app804808;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of a playlist with MediaPlayer. Screens bind it (ServiceBinder) to read its state
 * and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports through local broadcasts and
 * stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/** The names travel in the STATE_CHANGED broadcast; screens read them back with valueOf. */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.mivorio.dev594165.app804808.audio.action.";
	private static final String EXTRA = "com.mivorio.dev594165.app804808.extra.";
	private static final String BROADCAST = "com.mivorio.dev594165.app804808.broadcast.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks. */
	private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

	/** Where the next prepared track starts (ms); STOP keeps the stopped track's position here. */
	public int resumePosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;
	/** A PLAY for a playlist not held yet waits for it while autoPlay stays true. */
	private boolean autoPlay;
	private String awaitedPlaylistId;
	private int awaitedTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<>(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		release();
		stopForeground(true);
		if (running.get() == this) {
			running = new WeakReference<>(null);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				if (state == PlaybackState.Playing) {
					player.pause();
					setState(PlaybackState.Paused);
					stopForeground(false);
				}
			} else if (getStopAction().equals(action)) {
				if (hasTrack()) {
					resumePosition = player.getCurrentPosition();
				}
				stop();
			} else if (getPreviousAction().equals(action)) {
				if (playlist != null && playlist.size() > 0) {
					playlist.previous();
					play(playlist.getCurrentIndex());
				}
			} else if (getNextAction().equals(action)) {
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * PLAY naming a playlist id that is not the one held waits for that playlist and sends its load
	 * intent. Otherwise it plays TRACK_INDEX (the first track for none), or resumes it when paused.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			awaitedPlaylistId = playlistId;
			awaitedTrackIndex = index;
			autoPlay = true;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoPlay = false;
				}
			}
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		if (state != PlaybackState.Stopped && playlist.getItem(index).matches(currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
				startForeground(NOTIFICATION_ID, buildNotification());
			}
			return;
		}
		play(index);
	}

	/** Prepares the track at index: an asset from the playlist folder, its download when cached, or its URL. */
	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		release();
		playlist.setCurrentIndex(index);
		currentItem = item;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				AssetFileDescriptor asset = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
					player.setDataSource(cache.getPath(item.uri));
				} else {
					streaming = true;
					player.setDataSource(item.uri);
				}
			}
			setState(PlaybackState.Preparing);
			startForeground(NOTIFICATION_ID, buildNotification());
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
		}
		resumePosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/** At a track's end the playlist's repeat and shuffle modes pick the next track, if any. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText())));
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows what plays; a tap opens the playlist's owner screen, told that it came from here. */
	private android.app.Notification buildNotification() {
		Intent open = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	/** Hook for the playlist managers: a loaded playlist may be the one a PLAY waits for. */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist);
	}

	/** Hook for the playlist managers, given the expanded playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist);
	}

	/** Called on a manager's worker thread; the service takes the playlist on the main thread. */
	private static void deliver(final Playlist delivered) {
		final AudioService service = running.get();
		if (service != null && delivered != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.autoPlay && delivered.playlistId != null && delivered.playlistId.equals(service.awaitedPlaylistId)
							&& delivered.isValidIndex(service.awaitedTrackIndex)) {
						service.autoPlay = false;
						service.awaitedPlaylistId = null;
						service.playlist = delivered;
						service.play(service.awaitedTrackIndex);
					}
				}
			});
		}
	}

	/** False drops a PLAY that still waits for its playlist. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public PlaybackState getState() {
		return state;
	}

	/** A track is prepared: playing or paused. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track plays from its URL rather than from the assets or the cache. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/** Milliseconds into the track, -1 without one. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/** The current track's title, or its uri without one; empty before any track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
