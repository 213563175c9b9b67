package com.tallarix.wardamusic;

import android.content.Context;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The app has no setting for it, so this is always the default, STREAM.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}

}
