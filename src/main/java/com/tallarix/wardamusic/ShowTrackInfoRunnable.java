/*
 * Opens the track-info dialog using only the track's own fields. It removes dialog 3, clears the
 * pending track and copies the track's title and description into the activity's track-info
 * fields. Artist, album, year and shoutcast are left blank and the scroll is reset before it shows
 * dialog 2.
 */
package com.tallarix.wardamusic;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio558958 activity;
	private final AudioItem track;

	ShowTrackInfoRunnable(Audio558958 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTrack = null;
		// Here trackInfoScrollY is reset before the fields are assigned, which is the reverse of
		// TrackInfoDialogListener.
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoTitle = this.track.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		this.activity.trackInfoTask = null;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
