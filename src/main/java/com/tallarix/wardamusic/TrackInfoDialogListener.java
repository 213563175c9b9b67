/*
 * Callback that, once track info arrives, removes dialog 3, fills the activity's track-info fields
 * and shows dialog 2. Title and description come from the track. Artist, album and year come from
 * the loaded TrackInfo, or are blank when it is null, and shoutcast is always blank.
 */
package com.tallarix.wardamusic;

final class TrackInfoDialogListener implements TrackInfoListener {

	private final Audio558958 activity;
	private final AudioItem track;

	TrackInfoDialogListener(Audio558958 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTrack = null;
		this.activity.trackInfoTitle = this.track.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		this.activity.trackInfoTask = null;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoScrollY = 0;
		this.activity.showDialog(2);
	}

}
