package com.tallarix.wardamusic;

import android.text.Html;

/**
 * A live stream's status, as its server's status page (7.html) gives it.
 */
final class LoadResult {

	private static final LoadResult EMPTY = new LoadResult();

	int currentListeners;
	/**
	 * 1 when the stream is online.
	 */
	int online;
	int peakListeners;
	int maxListeners;
	/**
	 * The unique listeners.
	 */
	int listenerTotal;
	int bitrate;
	private String description = "";

	/**
	 * The result for "nothing known". Callers compare against it by reference.
	 */
	static LoadResult empty() {
		return EMPTY;
	}

	/**
	 * The page's text is one line: current listeners, status, peak listeners, max listeners,
	 * unique listeners, bitrate (kbps) and the song title, which may itself hold commas. Gives
	 * null when the first six are not all numbers.
	 */
	static LoadResult parse(String page) {
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		LoadResult result = new LoadResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.listenerTotal = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException ex) {
			return null;
		}
		result.description = (fields.length > 6) ? fields[6].trim() : "";
		return result;
	}

	/**
	 * The song title the stream is playing, or "".
	 */
	String getDescription() {
		return this.description;
	}

}
