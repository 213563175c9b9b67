package com.tallarix.wardamusic;

/**
 * Listens to the audio cache.
 */
interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

}
