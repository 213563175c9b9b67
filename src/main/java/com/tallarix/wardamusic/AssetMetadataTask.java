/*
 * Feeds a bundled track to MediaMetadataRetriever by descriptor, start offset and length, because
 * the descriptor's file may hold more than this one track.
 */
package com.tallarix.wardamusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * FileMetadataTask for a bundled track, given as its AssetFileDescriptor, which it closes.
 */
final class AssetMetadataTask extends FileMetadataTask {

	AssetMetadataTask(TrackInfoListener listener, Runnable failure) {
		super(listener, failure);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		AssetFileDescriptor afd = (AssetFileDescriptor) source;
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		finally {
			// Closed in finally, so a failing setDataSource still releases it.
			afd.close();
		}
	}

}
