/*
 * Runs one intent at a time on the service's worker thread: it reads the named cache file,
 * registers its map with AudioCacheService, then sends a local broadcast naming the outcome.
 */
package com.tallarix.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file and registers its map with AudioCacheService under the file's name.
 * Answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.example.wardamusic.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.wardamusic.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// A missing or empty name is reported as ERROR, not FILE_NOT_FOUND.
			if (filename == null || filename.length() == 0) {
				throw new IOException("No file name");
			}
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
		}
		catch (FileNotFoundException ex) {
			// FileNotFoundException is an IOException, so it has to be caught first to get its own
			// result.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException ex) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.wardamusic.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag is only passed back, defaulting to false; the receiver decides whether to
		// merge.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
