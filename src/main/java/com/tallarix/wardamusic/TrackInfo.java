package com.tallarix.wardamusic;

/**
 * A file's tags. A tag the file does not have is null.
 */
final class TrackInfo {

	String artist;
	String album;
	String year;

}
