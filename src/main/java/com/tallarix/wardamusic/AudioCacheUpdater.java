package com.tallarix.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.example.wardamusic.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_PREFIX = "com.example.wardamusic.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.startForeground(NotificationIds.next(), AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		String result = "SAVED";
		try {
			// The file's map in memory, when it is still registered, is the one to change.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				}
				catch (FileNotFoundException ex) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFilename(key, new File(path).getName());
			map.setCached(key, true);
			map.write(this, filename);
		}
		catch (IOException | RuntimeException ex) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.wardamusic.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		this.stopForeground(true);
		super.onDestroy();
	}

}
