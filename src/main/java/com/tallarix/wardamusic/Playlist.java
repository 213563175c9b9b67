package com.tallarix.wardamusic;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes that decide
 * which track comes next.
 */
public class Playlist {

	enum PlaylistOrigin {
		AUTOMATIC
	}

	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * MANUAL is a next-track request, which always wraps around. TRACK_ENDED follows the repeat
	 * mode.
	 */
	enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * Bundled tracks are files in this folder of the app's assets.
	 */
	static final String ASSET_FOLDER = "audio";

	/**
	 * The answer of exists(), kept until clearCache().
	 */
	private static Boolean existsCache;

	String id;
	String key;
	String name;
	PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
	String folder = ASSET_FOLDER;
	String source;
	String title;
	String description;
	String author;
	String category;
	List<AudioItem> items = new ArrayList<AudioItem>();
	List<Integer> shuffleOrder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * A playlist read from its file.
	 */
	Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		this.id = json.optString("id", null);
		this.key = json.optString("key", null);
		this.name = json.optString("name", null);
		this.folder = json.optString("folder", ASSET_FOLDER);
		this.source = json.optString("source", null);
		this.title = json.optString("title", null);
		this.description = json.optString("description", null);
		this.author = json.optString("author", null);
		this.category = json.optString("category", null);
		this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		this.state = AudioService.PlaybackState.valueOf(json.optString("state", AudioService.PlaybackState.Stopped.name()));
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			this.items.add(AudioItem.fromJson(array.optJSONObject(i)));
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			this.shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < array.length(); i++) {
				this.shuffleOrder.add(array.optInt(i));
			}
		}
		this.setCurrentIndex(json.optInt("currentIndex", -1));
	}

	/**
	 * True when the screen's tracks include some from outside the app (remote files or live
	 * streams). Such a playlist is kept in a file by Audio558958_PlaylistManager and can be
	 * refreshed; one of bundled tracks only is built straight from the resources.
	 */
	static boolean exists(Context context) {
		if (existsCache == null) {
			boolean external = false;
			for (String type : context.getResources().getStringArray(R.array.Audio558958_track_types)) {
				AudioItem.Source source = AudioItem.fromResources(null, null, null, type).source;
				external |= (source == AudioItem.Source.REMOTE || source == AudioItem.Source.LIVE);
			}
			existsCache = external;
		}
		return existsCache;
	}

	static void clearCache() {
		existsCache = null;
	}

	/**
	 * Items from the four resource arrays. Missing titles and descriptions are empty.
	 */
	static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			items.add(AudioItem.fromResources(files[i], (i < titles.length) ? titles[i] : "",
				(i < descriptions.length) ? descriptions[i] : "", (i < types.length) ? types[i] : null));
		}
		return items;
	}

	int size() {
		return this.items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	AudioItem getItem(int index) {
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	String getUrl(int index) {
		AudioItem item = this.getItem(index);
		return (item != null) ? item.url : null;
	}

	AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	int getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * An index out of range is ignored.
	 */
	void setCurrentIndex(int index) {
		if (this.isValidIndex(index)) {
			this.currentIndex = index;
		}
	}

	boolean isPlayable(int index) {
		AudioItem item = this.getItem(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	/**
	 * The same list, whichever instance holds it: skeleton, expanded and loaded copies share the
	 * id.
	 */
	boolean isSameAs(Playlist other) {
		return other != null && ObjectUtils.equals(this.id, other.id);
	}

	void shuffle() {
		this.shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			this.shuffleOrder.add(i);
		}
		Collections.shuffle(this.shuffleOrder);
	}

	/**
	 * Moves to the next track in play order. At the end of the list, MANUAL and ALL_TRACKS wrap
	 * to the start; a track that ended with repeat OFF gives -1 and keeps the current index.
	 * ONE_TRACK replays the current track when it ends. Returns the new current index.
	 */
	int advance(AdvanceReason reason) {
		int count = this.items.size();
		if (count == 0) {
			return -1;
		}
		if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
			return this.currentIndex;
		}
		int position = this.positionOf(this.currentIndex) + 1;
		if (position >= count) {
			if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		this.currentIndex = this.indexAt(position);
		return this.currentIndex;
	}

	/**
	 * Moves to the track before the current one in play order, wrapping to the last.
	 */
	int previous() {
		int count = this.items.size();
		if (count == 0) {
			return -1;
		}
		int position = this.positionOf(this.currentIndex) - 1;
		this.currentIndex = this.indexAt(position < 0 ? count - 1 : position);
		return this.currentIndex;
	}

	/**
	 * The play order: the shuffle order in SHUFFLE mode (made anew when it no longer fits the
	 * list), otherwise the list's own.
	 */
	private List<Integer> playOrder() {
		if (this.shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		if (this.shuffleOrder == null || this.shuffleOrder.size() != this.items.size()) {
			this.shuffle();
		}
		return this.shuffleOrder;
	}

	/**
	 * -1 when the index is not in the list.
	 */
	private int positionOf(int index) {
		List<Integer> order = this.playOrder();
		return (order != null) ? order.indexOf(index) : (this.isValidIndex(index) ? index : -1);
	}

	private int indexAt(int position) {
		List<Integer> order = this.playOrder();
		return (order != null) ? order.get(position) : position;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("key", this.key);
		json.put("name", this.name);
		json.put("folder", this.folder);
		json.put("source", this.source);
		json.put("title", this.title);
		json.put("description", this.description);
		json.put("author", this.author);
		json.put("category", this.category);
		json.put("shuffleMode", this.shuffleMode.name());
		json.put("repeatMode", this.repeatMode.name());
		json.put("state", this.state.name());
		json.put("currentIndex", this.currentIndex);
		JSONArray array = new JSONArray();
		for (AudioItem item : this.items) {
			array.put(item.toJson());
		}
		json.put("items", array);
		if (this.shuffleOrder != null) {
			json.put("shuffleOrder", new JSONArray(this.shuffleOrder));
		}
		return json;
	}

	/**
	 * Builds a screen's playlist. With expanderState RESOURCES the tracks given to setTracks are
	 * its items; otherwise it is a skeleton that PlaylistExpander fills.
	 */
	static class PlaylistBuilder {

		enum PlaylistExpanderState {
			SKELETON, RESOURCES
		}

		String key;
		PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
		ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode defaultRepeatMode = RepeatMode.OFF;
		String activityClassName;
		PlaylistExpanderState expanderState = PlaylistExpanderState.SKELETON;
		private final Context context;
		private List<AudioItem> tracks;

		PlaylistBuilder(Context context) {
			this.context = context;
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.tracks = createItems(files, titles, descriptions, types);
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = this.key;
			playlist.key = this.key;
			playlist.origin = this.origin;
			playlist.source = this.activityClassName;
			if (this.context instanceof Activity && ((Activity) this.context).getTitle() != null) {
				playlist.title = ((Activity) this.context).getTitle().toString();
			}
			if (this.expanderState == PlaylistExpanderState.RESOURCES && this.tracks != null) {
				playlist.items.addAll(this.tracks);
			}
			playlist.repeatMode = this.defaultRepeatMode;
			playlist.shuffleMode = this.defaultShuffleMode;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

	}

	/**
	 * Fills a skeleton playlist's tracks from the resource arrays. It can be cancelled from
	 * another thread while it runs.
	 */
	static class PlaylistExpander {

		enum PlaylistExpanderState {
			PENDING, RUNNING, COMPLETED, CANCELLED
		}

		volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		String title;
		String description;
		String author;
		String category;
		private final String id;
		private final String source;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String source) {
			this.id = id;
			this.source = source;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (this.isCancelled()) {
				return this;
			}
			this.state = PlaylistExpanderState.RUNNING;
			for (AudioItem item : createItems(files, titles, descriptions, types)) {
				if (this.isCancelled()) {
					return this;
				}
				this.items.add(item);
			}
			this.state = PlaylistExpanderState.COMPLETED;
			return this;
		}

		/**
		 * The expanded playlist, or null unless expand completed.
		 */
		Playlist toPlaylist() {
			if (this.state != PlaylistExpanderState.COMPLETED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = this.id;
			playlist.key = this.id;
			playlist.source = this.source;
			playlist.title = this.title;
			playlist.description = this.description;
			playlist.author = this.author;
			playlist.category = this.category;
			playlist.items.addAll(this.items);
			return playlist;
		}

		void cancel() {
			this.state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == PlaylistExpanderState.CANCELLED;
		}

	}

	/**
	 * A playlist's JSON file in the app's files folder. Setting state to CANCELLED from another
	 * thread stops a load in progress.
	 */
	static class PlaylistFile {

		enum PlaylistFileState {
			READING, WRITING, COMPLETED, FAILED, CANCELLED
		}

		volatile PlaylistFileState state;
		long lastModifiedMillisecs;
		private JSONObject json;
		private final Playlist playlist;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, and one that is not a
		 * playlist throws IOException with the state FAILED. A cancelled load just returns.
		 */
		void load(Context context, String fileName) throws IOException {
			this.state = PlaylistFileState.READING;
			this.lastModifiedMillisecs = context.getFileStreamPath(fileName).lastModified();
			InputStream in = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0) {
					if (this.isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				this.json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				if (!this.isCancelled()) {
					this.state = PlaylistFileState.COMPLETED;
				}
			}
			catch (JSONException ex) {
				this.state = PlaylistFileState.FAILED;
				throw new IOException(ex);
			}
			finally {
				in.close();
			}
		}

		void write(DataOutputStream out) throws IOException {
			try {
				out.write(this.playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException ex) {
				throw new IOException(ex);
			}
		}

		boolean isCancelled() {
			return this.state == PlaylistFileState.CANCELLED;
		}

	}

}
