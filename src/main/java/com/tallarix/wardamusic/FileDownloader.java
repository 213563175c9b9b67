/*
 * Runs HTTP downloads one after another on the IntentService worker thread, and reports each stage
 * through local broadcasts whose extras repeat the request's. A cancel request is caught in
 * onStartCommand on the main thread, before it joins the queue, so its time reaches cancelTimes
 * while an earlier download is still running. onHandleIntent checks that map before connecting,
 * between chunks and after the copy. Bytes go first to a .part file beside the target. That file
 * is renamed into place only when the copy finishes without a cancel, and is deleted on a cancel
 * or any failure.
 */
package com.tallarix.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * request's extras back. The CANCEL action stops the downloads of its FROM_URI that were asked
 * for up to its TIMESTAMP, whether they are running or still queued.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.example.wardamusic.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.example.wardamusic.extra.";
	private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	private static final int TIMEOUT_MILLISECS = 15000;
	private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

	/**
	 * The latest cancel time of each URI. Written on the main thread as cancels arrive, read by
	 * the worker while it downloads.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is recorded here rather than in onHandleIntent because the worker is busy
		// with the download being cancelled and would only reach this intent afterwards. A cancel
		// without TIMESTAMP covers every request made up to now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
			this.cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still join the queue through super.onStartCommand, but their work was
		// already done there, so the worker ignores them.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		// A request that was cancelled while it waited in the queue ends here, before any network
		// traffic.
		if (this.isCancelled(intent)) {
			this.broadcast("CANCELLED", intent);
			return;
		}
		this.broadcast("DOWNLOADING", intent);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			// Drops the parameters and the case so the type can match the list, so that
			// "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives "", which a
			// list can also name.
			type = (type != null) ? type.replaceAll(";.*$", "").trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException(fromUri + ": unacceptable type " + type);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged in
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastReport = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// The check comes before the write, so a chunk read after a cancel is dropped.
					if (this.isCancelled(intent)) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// Limits PROGRESS to one broadcast per 250 ms. Because lastReport starts at 0,
					// the first chunk is reported at once unless the device has been up for less
					// than 250 ms.
					if (SystemClock.uptimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLISECS) {
						lastReport = SystemClock.uptimeMillis();
						Intent progress = new Intent();
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						// The request's extras are merged after the progress extras, and their
						// keys differ, so both sets arrive.
						this.broadcast("PROGRESS", progress.putExtras(intent));
					}
				}
			}
			finally {
				out.close();
				in.close();
			}
			// Checked again because the loop may have stopped on a cancel rather than at the end
			// of the stream.
			if (this.isCancelled(intent)) {
				part.delete();
				this.broadcast("CANCELLED", intent);
			}
			else if (part.renameTo(new File(toPath))) {
				this.broadcast("DOWNLOADED", intent);
			}
			else {
				throw new IOException("Unable to write " + toPath);
			}
		}
		catch (IOException | RuntimeException ex) {
			// Every failure, including a bad response code or an unacceptable type, leaves no part
			// file behind. String.valueOf turns a null message into the text "null".
			part.delete();
			Intent error = new Intent();
			error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(ex.getMessage()));
			this.broadcast("ERROR", error.putExtras(intent));
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(Intent request) {
		// A request without a TIMESTAMP counts as 0, so any cancel recorded for its URI stops it.
		Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
	}

	/**
	 * Sends the named broadcast with the extras of the given intent.
	 */
	private void broadcast(String name, Intent extras) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
