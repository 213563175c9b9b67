package com.tallarix.wardamusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file, and answers SAVED or
 * ERROR. It is started in the foreground, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.example.wardamusic.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a cache service started in the foreground, on AudioCacheService's
	 * channel.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.startForeground(NotificationIds.next(), foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "SAVED";
		try {
			if (map == null) {
				throw new IOException("No cache registered as " + filename);
			}
			map.write(this, filename);
		}
		catch (IOException ex) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.wardamusic.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		this.stopForeground(true);
		super.onDestroy();
	}

}
