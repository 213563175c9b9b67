package com.tallarix.wardamusic;

/**
 * The audio cache's switches. The app has no setting for them: caching is on, and queued
 * downloads start by themselves.
 */
final class CachePreferences {

	private CachePreferences() {
	}

	static boolean isCacheEnabled() {
		return true;
	}

	static boolean isAutoCacheEnabled() {
		return true;
	}

}
