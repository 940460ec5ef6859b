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

/** Playlist manager service */
public class Audio323295_PlaylistManager extends IntentService {
	/**
	 * Static, so the current playlist outlives any one service instance and is shared by every
	 * caller in the process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand runs on the main thread and cancels these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio323295_PlaylistManager() {
		super("Audio323295_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent( getPrefix() + "action.LOAD", null, context, Audio323295_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/** Load passed in playlist file and return the resulting playlist (or null if couldn't load for some reason, or passed in playlist is older than
	 *  the maxAgeMS limit.
	 *  This call is synchronous and will block until the reading of the file finishes.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
    	Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile != null)
    		try {
    			// Captured before reading, so the time spent loading does not count toward the
    			// file's age.
    			long now = System.currentTimeMillis();
    			playlistFile.load(this, filename);
    			if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
    				if (maxAgeMS > 0) {
    		    		// A negative difference, meaning a modification time in the future, is
    		    		// also treated as stale. Example: with a max age of 86400000 and a file
    		    		// modified 90000000 ms ago, the status becomes STALE.
    		    		long diff = now - playlistFile.lastModified;
    					if (diff < 0 || diff > maxAgeMS) {
        					setStatus(PlaylistStatus.STALE);
        					return result;
    					}
    				}
    				// FRESH is only set here. A loader that reports an error without throwing
    				// gives ERROR_LOADING below; a cancel is reported by the caller.
    				result = playlistFile.build(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(result);
    			}
    			else if (playlistFile.hasError())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		catch (FileNotFoundException ex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	return result;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix minus its trailing dot, and must match the one
		// in setStatus. Reading from preferences lets callers see the status without holding the
		// service. valueOf throws if the stored text is not an enum name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPrefix() {
		return "com.mivorio.dev594165.app804808.Audio323295.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename is reported as ERROR_SAVING, and the error broadcast then
		// carries no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null)
    		try {
    			playlistFile.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
        		Intent intent = new Intent();
        		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
        		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", filename);
        		broadcastManager.sendBroadcast(intent);
    		}
    		catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
	}

    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {    		
    			editor.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so getStatus sees the new value before any
    			// broadcast that follows is sent.
    			editor.commit();
    		}
    	}
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it stands, so setStatus must be called before this method.
		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
    		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Returns true if playlist is currently being expanded */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if playlist is currently loading or expanding */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Returns true if playlist is currently saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the service is being destroyed; cancels any running load or expansion */
    @Override
    public void onDestroy() {
    	// A running save is left alone so its write is not cut off. Only loads and expansions are
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
    		playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

	/**
	* This method is invoked on the worker thread with a request to process.
	* Only one Intent is processed at a time, but the processing happens on a
	* worker thread that runs independently from other application logic.
	* So, if this code takes a long time, it will hold up other requests to
	* the same IntentService, but it will not hold up anything else.
	*
	* @param intent The value passed to {@link
	*               Context#startService(Intent)}.
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
 	    	final String action = intent.getAction();
 	    	if ( (getPrefix() + "action.LOAD").equals(action)) {
 	    		Playlist playlist = null;
 	    		setStatus(PlaylistStatus.LOADING);
 	    		final String filename = intent.getStringExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME");
 	    		// Defaults to one day when the extra is missing. A value of 0 or less disables the
 	    		// age limit.
 	    		final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
 	    		if (filename == null || "".equals(filename)) {
 	    			setStatus(PlaylistStatus.ERROR_LOADING);
 	    			broadcastError(filename, null);
 	    			return;
 	    		}
 	    		else
	    			playlist = loadPlaylist(filename, maxAgeMilliseconds);
 				// Checked after the load returns. A cancel that arrived meanwhile wins even over a
 				// successful load, and the current playlist is left unchanged.
 				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
 					setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
 					return;
 				}
 				if (playlist != null) {
	    			if (playlist != null) {
	    	    		intent = new Intent();
	    	    		intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
	    	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		// The current playlist is replaced only on a successful, uncancelled load.
	    	    		setCurrentPlaylist(playlist);
	    	    		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", filename);
	    	    		intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
	    	        	broadcastManager.sendBroadcast(intent);
	    			}
 				}
 				else {
 					intent = new Intent();
 					intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
 					intent.addCategory(Intent.CATEGORY_DEFAULT);
 					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
 					intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.STATUS", status.name());
 					intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME", filename);
	    			broadcastManager.sendBroadcast(intent);
 				}
	    		return;
 	    	}
 	    	else if ( (getPrefix() + "action.EXPAND").equals(action)) {
 	    		setStatus(PlaylistStatus.EXPANDING);
 	    		Playlist playlist = getCurrentPlaylist();
 	    		if (playlist != null) {
 	    			final String originalPlaylistId = playlist.playlistId;

 	    			// All four array IDs must be supplied, since getStringArray throws for an ID
 	    			// it cannot find.
 	    			final int filesResID = intent.getIntExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILES_RES_ID", 0);
 	    			final int titlesResID = intent.getIntExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TITLES_RES_ID", 0);
 	    			final int descriptionsResID = intent.getIntExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
 	    			final int trackTypesResID = intent.getIntExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
 	    			final String expandedFilename = intent.getStringExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME");
 	    			// An empty filename disables saving. A null filename passes this check, and
 	    			// savePlaylist then reports ERROR_SAVING.
 	    			boolean saveAfterExpand = !"".equals(expandedFilename) && intent.getBooleanExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

 	    			if (cancelled) {
 						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 						broadcastError(null, playlist.playlistId);
 						playlist = null;
 	    			}
 	 	    		else if (playlist != null) {
 	 	    			Resources resources = getResources();
 	 	    			if (resources != null) {
 	 	    				playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
 	 	    				if (playlistExpander != null) {
     	    					final String[] files = resources.getStringArray(filesResID);
     	    					final String[] titles = resources.getStringArray(titlesResID);
     	    					final String[] descriptions = resources.getStringArray(descriptionsResID);
     	    					final String[] trackTypes = resources.getStringArray(trackTypesResID);
	 	 	    				playlist = playlistExpander.expand(
	 	 	    						          files,
	 	 	    						          titles,
	 	 	    						          descriptions,
 	 	    								      trackTypes).build();
 	 	    				}
 	 	    				else
 	 	    					playlist = null;
 	 	    			}
 	 	    			else
 	 	    				playlist = null;
 	 	    		}
 	 	    		else
 	 	    			playlist = null;
 	 	    		
 	 	    		// On cancellation the error carries the ID captured before expansion, and the
 	 	    		// current playlist is not replaced.
 	 	    		if (playlistExpander != null && playlistExpander.isCancelled()) {
 						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 						broadcastError(null, originalPlaylistId);
 						return;
 	    			}

 	    			if (playlist != null) {
 	    				setStatus(PlaylistStatus.EXPANDED);
 	    				// AudioService receives the expanded playlist, which becomes current below.
 	    				AudioService.onPlaylistExpanded(playlist);
 		 				if (playlist != null) {
	 	 	    			intent = new Intent();
	 	 	    			intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	 	 	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	 	 	    			setCurrentPlaylist(playlist);
	 	 	    			intent.putExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
	 	 	    			broadcastManager.sendBroadcast(intent);
 		 				}
 		 				// The save runs on this same worker thread after the EXPANDED broadcast.
 		 				// Its SAVING, SAVED or ERROR_SAVING status overwrites EXPANDED.
 		 				if (saveAfterExpand)
 	 	 	    			savePlaylist(playlist, expandedFilename);
 	    			}
 	 	    		else {
 	 						setStatus(PlaylistStatus.ERROR_EXPANDING);
 	 						broadcastError(null, originalPlaylistId);
 	    			}
 	    		}
 	    		else {
 					// Reached when there is no current playlist to expand, so the error has no ID.
 					setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError(null, null);
 	    		}
 	    	}
 	    	else if ( (getPrefix() + "action.SAVE").equals(action)) {
 	    		setStatus(PlaylistStatus.SAVING);
 	    		savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.FILENAME"));
 	    	}
 	    	else if ( (getPrefix() + "action.CANCEL").equals(action)) {
 	    		// Do nothing here; we check for a flag
 	    	}
		}
	}

	/**
	* Handles incoming Intents.
	*
	* <p>If the Intent has the CANCEL action, this sets the cancelled flag,
	* cancels any running load or expansion and stops the service.
	*
	* @param intent The Intent to handle.
	* @param flags Additional data about this request.
	* @param startId A unique integer representing this specific request to
	* start.
	*
	* @return The return value of the superclass implementation.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	final String action = intent.getAction();
	    	// Handled here on the main thread, because onHandleIntent only runs after the request
	    	// in progress finishes. The flag is never cleared for this instance.
	    	if ( (getPrefix() + "action.CANCEL").equals(action)) {
	    		cancelled = true;
	    		if (playlistFile != null)
	    			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
	    		if (playlistExpander != null)
	    			playlistExpander.cancel();
	    		stopSelf();
	    	}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
