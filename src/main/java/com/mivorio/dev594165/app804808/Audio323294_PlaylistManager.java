/*
 * Runs playlist LOAD, EXPAND and SAVE commands one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records its status through setStatus,
 * which keeps it both in a field and in private SharedPreferences, so the static helpers can read
 * it from any component. The static currentPlaylist links the commands: LOAD and EXPAND replace
 * it, EXPAND reads it as input and SAVE writes it to a file. CANCEL is handled in onStartCommand
 * on the main thread, so the fields it touches are volatile.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323294_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX							= "com.mivorio.dev594165.app804808.Audio323294.PlaylistManager.";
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
	private static final String PREFS_NAME								= "com.mivorio.dev594165.app804808.Audio323294.PlaylistManager";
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

	/**
	 * Set by a CANCEL intent in onStartCommand and read by LOAD and EXPAND on the worker thread;
	 * once true it stays true for the life of this instance.
	 */
	private volatile boolean			cancelled;
	/**
	 * The expander and file of the current or last job, kept in fields so onStartCommand and
	 * onDestroy can cancel work still running.
	 */
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private volatile Playlist.PlaylistFile		playlistFile;
	/**
	 * Last status passed to setStatus; broadcastError and the NOT_LOADED broadcast send its name,
	 * so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager			broadcastManager;
	/**
	 * Shared by all instances. It is replaced by setCurrentPlaylist, a successful LOAD and a successful
	 * EXPAND.
	 */
	private static Playlist currentPlaylist;

	public Audio323294_PlaylistManager()
	{
		super("Audio323294_PlaylistManager"); 
	}

	/**
	 * Returns the built playlist, or null when the load is cancelled, fails, finds no file or
	 * finds a stale one, leaving a matching status in each case except cancel. It does not set
	 * currentPlaylist; the LOAD branch does.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored before loading starts so a CANCEL arriving meanwhile can mark it cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before load, so the time the load itself takes is not counted in the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A loader that ends cancelled or with an error returns null. An error gives
				// ERROR_LOADING; a cancel is reported by the caller.
				if (playlistFile.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasError())
					return playlist;

				long age = now - playlistFile.lastModified;
				// A maxAgeMillis of 0 or less turns this check off. Example: a one-day limit of
				// 86,400,000 and a file saved two days earlier gives an age of 172,800,000, so
				// STALE; a lastModified later than now gives a negative age and is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistFile.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    /**
     * Reads the persisted status, so it shows the last setStatus of any instance, even one that
     * has stopped; a missing key gives UNKNOWN, and valueOf throws IllegalArgumentException for a
     * stored name that is no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS))
    	{
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}

	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist that a later SAVE writes and a later EXPAND expands.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
    	currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
	 * and an error broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        if (playlist != null && filename != null && !"".equals(filename))
        {
			// Set again here because the EXPAND path calls this method while the status is still
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);

    		playlistFile = new Playlist.PlaylistFile(playlist);
    		if (playlistFile == null)
    			return;

			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

               	Intent intent = new Intent();
   				intent.setAction(BROADCAST_PLAYLIST_SAVED);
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

	/**
	 * commit() writes synchronously, so a status helper called right after sees the new value.
	 */
	private void setStatus( PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    /**
     * These helpers read the persisted status rather than the field, so they need no service
     * instance.
     */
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
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A file load or save in progress is marked CANCELLED, except while the status is SAVING,
		// so a save under way is left to finish; a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
		{
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) // LOAD
		{
			// Stored before the filename is checked, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// Without the extra the age limit is one day; createLoadIntent passes 0, which turns
			// the limit off.
			final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over the load result, so a playlist returned before the cancel
				// is dropped; an expander left cancelled by an earlier EXPAND on this instance
				// also counts.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{		
					if (playlist != null) // Success
					{
				    	if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist() get the
							// new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra is the one left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		// ===============================================================================================================================
		else if (ACTION_EXPAND.equals(action)) // EXPAND
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			String playlistId;
			Playlist expanded = null;
			String filename = null;
			boolean save = false;

			if (playlist != null)
			{
				playlistId = playlist.playlistId;
				final int filesRes = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A null filename still gives true here, and savePlaylist then reports
				// ERROR_SAVING.
				save = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Stored before expand runs so onStartCommand can cancel it midway.
						playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
						if (playlistExpander != null)
						{
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand, so a cancel during expansion discards any result and
				// leaves currentPlaylist unchanged.
				if ((playlistExpander != null && playlistExpander.isCancelled()))
				{ 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			}
			else
			{
				playlistId = null;
			}

			// Without an expanded playlist, for example when there was no current playlist, the
			// result is ERROR_EXPANDING, with a null playlistId in that case.
			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}


			if (expanded != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;
				broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expanded.playlistId);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			// The save runs after the EXPANDED broadcast, so the stored status ends as SAVED or
			// ERROR_SAVING instead of EXPANDED.
			if (save)
				savePlaylist(expanded, filename);
		}
		// ===============================================================================================================================
		else if (ACTION_SAVE.equals(action)) // SAVE
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
		}
		// ===============================================================================================================================
		else if (ACTION_CANCEL.equals(action)) // CANCEL
		{
			// See onStartCommand(...)
		}
	}

	/**
	 * A max age of 0 disables the staleness check, so an existing file is loaded whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio323294_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work the worker thread is already busy with.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		// Every intent, CANCEL included, is still queued; CANCEL then does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
