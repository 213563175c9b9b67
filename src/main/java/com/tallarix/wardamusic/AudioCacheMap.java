package com.tallarix.wardamusic;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's tracks, keyed by URL, and the folder their files are downloaded to. The map
 * is read and changed from the main thread and from background tasks.
 */
final class AudioCacheMap {

	interface MapDeleteListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	static final AudioCacheMap emptyMap = new AudioCacheMap(null);

	MapDeleteListener deleteListener;
	AudioCacheListener.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	boolean hasItem(String key) {
		return key != null && this.items.containsKey(key);
	}

	/**
	 * CacheItem.empty() for a track the map does not hold.
	 */
	CacheItem getItem(String key) {
		CacheItem item = (key != null) ? this.items.get(key) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	CacheItem.CacheState getState(String key) {
		return this.getItem(key).state;
	}

	/**
	 * Adds the track when the map does not hold it. The status listener hears of every change.
	 */
	void setStatus(String key, CacheItem.CacheState state) {
		CacheItem item = this.obtain(key);
		if (item.state != state) {
			item.state = state;
			if (this.statusListener != null) {
				this.statusListener.onStatusChanged(key, state);
			}
		}
	}

	void setCached(String key, boolean cached) {
		this.obtain(key).completed = cached;
	}

	boolean isCached(String key) {
		return this.getItem(key).completed;
	}

	void setFilename(String key, String fileName) {
		this.obtain(key).fileName = fileName;
	}

	void setProgress(String key, int progress) {
		this.obtain(key).progress = progress;
	}

	/**
	 * A file name for the URL: its last path segment, made safe, after the URL's hash so that two
	 * URLs ending in the same name get different files. For example
	 * "http://host/a/song%201.ogg?x=1" gives "<hash>_song_201.ogg".
	 */
	String createFilename(String key) {
		String name = key.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
	}

	/**
	 * The path of the track's file, or "" when it has none.
	 */
	String getFilePath(String key) {
		String fileName = this.getItem(key).fileName;
		return (fileName != null && fileName.length() > 0) ? new File(this.getDirectory(), fileName).getPath() : "";
	}

	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio_cache").getPath();
	}

	/**
	 * Takes the other map's tracks that this one lacks, or holds only incomplete. When both hold a
	 * complete file for a track, this map's file is kept and the other's is deleted.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem theirs = entry.getValue();
			CacheItem mine = this.items.get(entry.getKey());
			if (mine == null || (!mine.completed && theirs.completed)) {
				this.items.put(entry.getKey(), theirs);
			}
			else if (mine.completed && theirs.completed && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
				String path = new File(this.getDirectory(), theirs.fileName).getPath();
				boolean deleted = new File(path).delete();
				if (this.deleteListener != null) {
					this.deleteListener.onFileDeleted(entry.getKey(), path, deleted);
				}
			}
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	/**
	 * Reads a cache file of the app's files folder. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
			JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
			AudioCacheMap map = new AudioCacheMap(null);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = json.optString("fileName", null);
				item.completed = json.optBoolean("completed");
				item.state = CacheItem.CacheState.valueOf(json.optString("state", CacheItem.CacheState.NONE.name()));
				item.progress = json.optInt("progress");
				map.items.put(json.getString("key"), item);
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException ex) {
			throw new IOException(ex);
		}
		finally {
			in.close();
		}
	}

	void write(Context context, String filename) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
					.put("completed", item.completed).put("state", item.state.name()).put("progress", item.progress));
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
			}
			finally {
				out.close();
			}
		}
		catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

}
