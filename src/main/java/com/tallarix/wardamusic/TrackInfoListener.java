/*
 * A single callback through which a file's loaded tags reach their user.
 */
package com.tallarix.wardamusic;

interface TrackInfoListener {

	void onTrackInfoLoaded(TrackInfo trackInfo);

}
