package com.mivorio.dev594165.app804808;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tracks of one screen, with the current index and the shuffle and repeat modes that move it.
 * The id is the owner screen's class name; the name is the builder path, whose part up to the last
 * '/' is the asset folder.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user skips; TRACK_END: a track finished, so the repeat mode decides. */
	public enum AdvanceReason { MANUAL, TRACK_END }

	public enum ExpandMode { AUTOMATIC }

	public final String playlistId;
	public final String playlistName;
	public final String folder;
	public final ExpandMode expandMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** Play order under SHUFFLE, a permutation of the indexes; made by shuffle(). */
	private int[] order;

	private Playlist(PlaylistBuilder builder) {
		playlistId = builder.ownerClassName;
		playlistName = builder.path;
		folder = builder.path == null || builder.path.lastIndexOf('/') < 0 ? "" : builder.path.substring(0, builder.path.lastIndexOf('/'));
		expandMode = builder.expandMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		items = new ArrayList<>(builder.items);
	}

	/** Nothing to prepare: a playlist keeps no shared state that must be checked before a sync. */
	public static void validate() {
	}

	/** True when the types array has a feed entry, which the playlist manager must expand. */
	public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesId);
		String[] files = resources.getStringArray(trackFilesId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	/**
	 * Moves to the next track in list order, or in the shuffled order under SHUFFLE. At a track's end
	 * ONE_TRACK stays on it, and after the last track only ALL_TRACKS wraps to the first; a manual
	 * skip always wraps. Returns false when there is no track to play next.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = position() + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return true;
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = position() - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** Where the current track stands in play order (-1 for none). */
	private int position() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: same id and the same tracks in the same order. */
	public boolean isSameAs(Playlist other) {
		if (other == null || !TextUtils.equals(playlistId, other.playlistId) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist standing on the same track. */
	public boolean matches(Playlist other) {
		return isSameAs(other) && currentIndex == other.currentIndex;
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** Collects the tracks and settings of a new playlist. */
	public static class PlaylistBuilder {
		/** "Folder/name"; the folder part locates the asset tracks. */
		public String path;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The screen that owns the playlist; it becomes the playlist id. */
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		/** Adds one track per entry of the four arrays (same length; types hold TrackType codes). */
		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromCode(types[i])));
			}
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/** Writes a playlist with its timestamp as JSON in the app's files dir, and reads it back. */
	public static class PlaylistFile {
		public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

		/** Set to CANCELLED from another thread to drop a load in progress. */
		public volatile State state = State.IDLE;
		/** When the file was saved (ms since the epoch). */
		public long lastModified;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** The file was read but does not hold a playlist. */
		public boolean hasError() {
			return state == State.ERROR;
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, n);
				}
			}
			if (state == State.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				PlaylistBuilder builder = new PlaylistBuilder(context);
				builder.ownerClassName = json.optString("id", null);
				builder.path = json.optString("name", null);
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.fromCode(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					builder.items.add(item);
				}
				playlist = builder.build();
				playlist.currentIndex = json.getInt("currentIndex");
				lastModified = json.getLong("timestamp");
				state = State.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.ERROR;
			}
		}

		/** The playlist that load read. */
		public Playlist build(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			lastModified = System.currentTimeMillis();
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.code).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject json = new JSONObject().put("timestamp", lastModified).put("id", playlist.playlistId)
						.put("name", playlist.playlistName).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			state = State.SAVED;
		}
	}

	/**
	 * Builds a playlist from the four track arrays, replacing each feed entry by the episodes of the
	 * RSS feed it names (fetched over HTTP) and keeping the other entries. cancel() may come from
	 * another thread while expand runs; build() then gives null, as it does after a failed fetch.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);
		private volatile HttpURLConnection connection;
		private final PlaylistBuilder builder = new PlaylistBuilder(null);

		public PlaylistExpander(String playlistId, String playlistName) {
			builder.ownerClassName = playlistId;
			builder.path = playlistName;
		}

		public boolean isPending() {
			return state.get() == State.PENDING;
		}

		public boolean isRunning() {
			return state.get() == State.RUNNING;
		}

		public boolean isCancelled() {
			return state.get() == State.CANCELLED;
		}

		public void cancel() {
			state.set(State.CANCELLED);
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!state.compareAndSet(State.PENDING, State.RUNNING)) {
				return this;
			}
			try {
				for (int i = 0; i < files.length && isRunning(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						readFeed(files[i]);
					} else {
						builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				state.compareAndSet(State.RUNNING, State.DONE);
			} catch (IOException | XmlPullParserException e) {
				state.compareAndSet(State.RUNNING, State.FAILED);
			}
			return this;
		}

		/** The expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			return state.get() == State.DONE ? builder.build() : null;
		}

		/** Adds each RSS item that has an enclosure as a downloadable track. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
			connection = feed;
			try {
				if (!isRunning()) {
					return;
				}
				if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + feed.getResponseCode() + " for " + url);
				}
				try (InputStream in = feed.getInputStream()) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					String title = null;
					String description = null;
					String enclosure = null;
					boolean inItem = false;
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
						String name = parser.getName();
						if (event == XmlPullParser.START_TAG && "item".equals(name)) {
							inItem = true;
							title = description = enclosure = null;
						} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
							title = parser.nextText();
						} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
							description = parser.nextText();
						} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
							enclosure = parser.getAttributeValue(null, "url");
						} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
							inItem = false;
							if (enclosure != null) {
								builder.items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE));
							}
						}
					}
				}
			} finally {
				connection = null;
				feed.disconnect();
			}
		}
	}
}
