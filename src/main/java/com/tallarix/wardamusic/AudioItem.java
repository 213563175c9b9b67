package com.tallarix.wardamusic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. The url of a bundled track is its file name in the playlist's asset
 * folder. Remote files and live streams have http URLs.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names, in lower case, are the values of a track-types array.
	 */
	enum Source {
		ASSET, FILE, REMOTE, LIVE;

		boolean isLive() {
			return this == LIVE;
		}
	}

	private static final AudioItem NONE = new AudioItem(null, null, null, Source.FILE);

	String title;
	String album;
	String artist;
	String year;
	String url;
	String description;
	Source source;

	AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * A track as the resource arrays give it. An unknown or missing type counts as a file.
	 */
	static AudioItem fromResources(String file, String title, String description, String type) {
		Source source = Source.FILE;
		for (Source s : Source.values()) {
			if (s.name().equalsIgnoreCase(type)) {
				source = s;
			}
		}
		return new AudioItem(file, title, description, source);
	}

	/**
	 * The placeholder for "no track": it has no URL, so it matches no track.
	 */
	static AudioItem none() {
		return NONE;
	}

	/**
	 * Trims the URL and drops trailing slashes, so "http://host/a/ " and "http://host/a" match.
	 */
	static String normalizeUrl(String url) {
		String normalized = url.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * Two tracks are the same when their normalized URLs match, ignoring case.
	 */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.url != null && b.url != null &&
			normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	boolean isStream() {
		return this.source.isLive();
	}

	boolean isRemote() {
		String lower = (this.url != null) ? this.url.toLowerCase(Locale.US) : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	boolean isAsset() {
		return this.source == Source.ASSET;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("title", this.title);
		json.put("album", this.album);
		json.put("artist", this.artist);
		json.put("year", this.year);
		json.put("url", this.url);
		json.put("description", this.description);
		json.put("source", this.source.name());
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = fromResources(json.optString("url", null), json.optString("title", null),
			json.optString("description", null), json.optString("source"));
		item.album = json.optString("album", null);
		item.artist = json.optString("artist", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equals(this.url, other.url) && ObjectUtils.equals(this.title, other.title) &&
			ObjectUtils.equals(this.album, other.album) && ObjectUtils.equals(this.artist, other.artist) &&
			ObjectUtils.equals(this.year, other.year) && ObjectUtils.equals(this.description, other.description) &&
			this.source == other.source;
	}

	@Override
	public int hashCode() {
		return (this.url != null) ? this.url.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.source.name());
		out.writeString(this.album);
		out.writeString(this.artist);
		out.writeString(this.year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

}
