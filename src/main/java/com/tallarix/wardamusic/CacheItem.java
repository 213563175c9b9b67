package com.tallarix.wardamusic;

/**
 * One track of the audio cache: its file, whether the file is complete, what is happening to it,
 * and where playback should resume.
 */
final class CacheItem {

	enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	boolean completed;
	String fileName;
	CacheState state = CacheState.NONE;
	/**
	 * The resume position, in milliseconds.
	 */
	int progress;

	/**
	 * The item of a track the cache does not hold. It is shared, so it must not be changed.
	 */
	static CacheItem empty() {
		return EMPTY;
	}

}
