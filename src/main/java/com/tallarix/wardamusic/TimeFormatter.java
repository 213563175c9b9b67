package com.tallarix.wardamusic;

import java.util.Locale;

final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", for example 65000 gives "1:05". Minutes are not wrapped into hours,
	 * and a negative time gives "0:00".
	 */
	static String format(int millisecs) {
		int seconds = Math.max(0, millisecs) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

}
