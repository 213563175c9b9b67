package com.tallarix.wardamusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder for that kind of sound (through the media store from Android 10 on), registers the copy
 * with the media store and sets it with RingtoneManager. Tells the screen with RINGTONE_SET, or
 * ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.example.wardamusic.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, this.store(item, folder, type));
		}
		catch (IOException | RuntimeException ex) {
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(ex.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track's bytes into Ringtones, Notifications or Alarms under its own file name,
	 * registered with the media store as that kind of sound, and gives the copy's URI.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
			(type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.url).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/ogg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		InputStream in;
		if (item.isAsset()) {
			in = this.getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
		}
		else if (item.isRemote()) {
			in = new URL(item.url).openStream();
		}
		else {
			in = new FileInputStream(item.url);
		}
		try {
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage belongs to the media store: it places the file and opens it for us.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = (uri != null) ? this.getContentResolver().openOutputStream(uri) : null;
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Unable to create " + dir);
				}
				String path = new File(dir, name).getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				this.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[] {path});
				uri = this.getContentResolver().insert(table, values);
				out = new FileOutputStream(path);
			}
			if (uri == null || out == null) {
				throw new IOException("Unable to add " + name + " to the media store");
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
			return uri;
		}
		finally {
			in.close();
		}
	}

}
