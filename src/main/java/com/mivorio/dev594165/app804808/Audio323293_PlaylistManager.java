package com.mivorio.dev594165.app804808;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of Audio323293, one request at a time on the IntentService
 * worker thread; CANCEL acts in onStartCommand. Results go out as local broadcasts, and the status
 * is kept in SharedPreferences so the static getters can read it from any context.
 */
public class Audio323293_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX							= "com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.";
	// COMMANDS
	private static final String ACTION_CANCEL							= ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND							= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD								= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE								= ACTION_PREFIX + "action.SAVE";
	// BROADCASTS
	public static final String BROADCAST_PLAYLIST_EXPANDED				= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED					= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";
	// PREFERENCES
	private static final String PREFS_NAME								= "com.mivorio.dev594165.app804808.Audio323293.PlaylistManager";
	private static final String PREFS_STATUS							= "STATUS";
	// INTENT EXTRAS
	public static final String INTENT_EXTRA_FILENAME					= "com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev594165.app804808.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_FILES_RES_ID				= "com.mivorio.dev594165.app804808.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_PLAYLIST_ID					= "com.mivorio.dev594165.app804808.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev594165.app804808.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_STATUS						= "com.mivorio.dev594165.app804808.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_TITLES_RES_ID				= "com.mivorio.dev594165.app804808.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev594165.app804808.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Written on the main thread (onStartCommand, onDestroy) and read on the worker thread. */
	private volatile boolean					cancelled;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private volatile Playlist.PlaylistFile		playlistFile;
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager				broadcastManager;
	/** Shared by all instances; replaced by setCurrentPlaylist, a successful LOAD and a successful EXPAND. */
	private static Playlist currentPlaylist;

	public Audio323293_PlaylistManager()
	{
		super("Audio323293_PlaylistManager");
	}

	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}

	/** A LOAD with max age 0, so any saved file is accepted. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio323293_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** UNKNOWN until a status is stored; valueOf throws if the stored text is not a PlaylistStatus name. */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// An expansion may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the job already
		// running in onHandleIntent. The flag is never reset in this instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save is left to finish; a running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Any cancellation wins, even over a playlist that was read.
			if (cancelled || playlistFile.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				// Set before the broadcast so receivers calling getCurrentPlaylist() get it.
				currentPlaylist = playlist;
				Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else
			{
				// The status left by loadPlaylist says why: STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expands the playlist set with setCurrentPlaylist, which stays the template.
			final Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.playlistId);
				return;
			}

			// All four array ids must be given: getStringArray throws Resources.NotFoundException for 0.
			Resources res = getResources();
			String[] files = res.getStringArray(intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0));
			String[] titles = res.getStringArray(intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0));
			String[] descriptions = res.getStringArray(intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0));
			String[] types = res.getStringArray(intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0));
			final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// An empty filename turns saving off; a null one ends in ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

			playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
			Playlist expanded = playlistExpander.expand(files, titles, descriptions, types).build();

			if (playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.playlistId);
				return;
			}
			if (expanded == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			// The service is given the expanded playlist.
			AudioService.onPlaylistExpanded(expanded);
			// Replaced before the broadcast so receivers read the expanded playlist.
			currentPlaylist = expanded;
			Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expanded.playlistId);
			broadcastManager.sendBroadcast(broadcastIntent);

			// After the EXPANDED broadcast the status moves on to SAVING and SAVED or ERROR_SAVING.
			if (save)
				savePlaylist(expanded, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
		}
		// CANCEL: see onStartCommand
	}

	/**
	 * Returns null unless the file is read. Status becomes STALE, NOT_FOUND or ERROR_LOADING on
	 * failure, FRESH on success.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistFile = new Playlist.PlaylistFile();
		try
		{
			// Taken before loading, so the load time is not counted as age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.hasError())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasError())
				return null;

			// maxAgeMillis <= 0 disables the check; a file dated in the future is stale too.
			long age = now - playlistFile.lastModified;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = playlistFile.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/** A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast. */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(INTENT_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** commit() writes synchronously, so getStatus called right after sees the new value. */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREFS_STATUS, status.name()).commit();
	}

	/** Carries the status last set, so receivers learn why it failed. */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
