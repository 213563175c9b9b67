package com.tallarix.wardamusic;

/**
 * Fills the track-info fields from a loaded TrackInfo, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoDialogListener implements TrackInfoListener {

	private final Audio558958 layoutManager;
	private final AudioItem track;

	TrackInfoDialogListener(Audio558958 layoutManager, AudioItem track) {
		this.layoutManager = layoutManager;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.layoutManager.removeDialog(3);
		this.layoutManager.pendingTrack = null;
		this.layoutManager.trackInfoTitle = this.track.title;
		// A null trackInfo blanks artist, album and year, so values from a previously shown track
		// never carry over.
		if (trackInfo != null) {
			this.layoutManager.trackInfoArtist = trackInfo.artist;
			this.layoutManager.trackInfoAlbum = trackInfo.album;
			this.layoutManager.trackInfoYear = trackInfo.year;
		}
		else {
			this.layoutManager.trackInfoArtist = "";
			this.layoutManager.trackInfoAlbum = "";
			this.layoutManager.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track.
		this.layoutManager.trackInfoShoutcast = "";
		this.layoutManager.trackInfoDescription = this.track.description;
		this.layoutManager.trackInfoTask = null;
		this.layoutManager.showingTrackInfo = true;
		this.layoutManager.trackInfoScrollY = 0;
		// Every field and showingTrackInfo are assigned before dialog 2 is shown.
		this.layoutManager.showDialog(2);
	}

}
