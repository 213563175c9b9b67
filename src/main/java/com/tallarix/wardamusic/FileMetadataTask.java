package com.tallarix.wardamusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's artist, album and year tags. The listener gets them on the main thread; when
 * the file's tags cannot be read, the failure runnable runs there instead.
 */
class FileMetadataTask extends MetadataTask<Object, TrackInfo> {

	private final TrackInfoListener listener;
	private final Runnable failure;

	FileMetadataTask(TrackInfoListener listener, Runnable failure) {
		this.listener = listener;
		this.failure = failure;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			this.setDataSource(retriever, sources[0]);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		catch (IOException | RuntimeException ex) {
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException ignored) {
			}
		}
	}

	/**
	 * The source is a file path.
	 */
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		retriever.setDataSource((String) source);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (trackInfo != null) {
			this.listener.onTrackInfoLoaded(trackInfo);
		}
		else {
			this.failure.run();
		}
	}

}
