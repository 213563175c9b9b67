package com.tallarix.wardamusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all of
 * them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onComplete(boolean deleted);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		this.callback.onComplete(deleted);
	}

}
