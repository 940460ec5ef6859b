package com.mivorio.dev594165.app804808;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what kind it is and how it is described. */
public class AudioItem implements Parcelable {

	/** The kinds of entry a screen's *_track_types array names, each by its code. */
	public enum TrackType {
		/** A file in the assets, under the playlist's folder. */
		ASSET("asset"),
		/** A remote file, played by its URL or from the cache once downloaded. */
		FILE("file"),
		/** A live stream. */
		STREAM("stream"),
		/** A podcast RSS feed; PlaylistExpander turns it into its episodes. */
		FEED("feed");

		public final String code;

		TrackType(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type a track-types entry names; an unknown code throws, like valueOf. */
		public static TrackType fromCode(String code) {
			for (TrackType type : values()) {
				if (type.code.equals(code)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + code);
		}
	}

	/** Has no uri, so it matches no item. */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Everything but an asset is reached through its URL. */
	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** The same track: same location and kind. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean same(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
