package com.tallarix.wardamusic;

/**
 * Shows dialog 2 with only the track's title and description. Every other field is blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {

	private final Audio558958 layoutManager;
	private final AudioItem track;

	ShowTrackInfoRunnable(Audio558958 layoutManager, AudioItem track) {
		this.layoutManager = layoutManager;
		this.track = track;
	}

	@Override
	public final void run() {
		this.layoutManager.removeDialog(3);
		this.layoutManager.pendingTrack = null;
		// Here trackInfoScrollY is reset before the fields are assigned, which is the reverse of
		// TrackInfoDialogListener.
		this.layoutManager.trackInfoScrollY = 0;
		this.layoutManager.trackInfoTitle = this.track.title;
		this.layoutManager.trackInfoArtist = "";
		this.layoutManager.trackInfoAlbum = "";
		this.layoutManager.trackInfoYear = "";
		this.layoutManager.trackInfoShoutcast = "";
		this.layoutManager.trackInfoDescription = this.track.description;
		this.layoutManager.trackInfoTask = null;
		this.layoutManager.showingTrackInfo = true;
		this.layoutManager.showDialog(2);
	}

}
