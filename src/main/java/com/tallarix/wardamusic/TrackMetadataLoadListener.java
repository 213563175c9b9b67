/*
 * Listener for a UrlMetadataTask. A finished load is handed, with the track, to the activity's
 * showTrackInfoDialog. Errors with code -3 or -1 record the failing url in lastBadUrl, and other
 * codes are ignored.
 */
package com.tallarix.wardamusic;

final class TrackMetadataLoadListener implements UrlMetadataTask.LoadListener {
	
	private final Audio558958 activity;
	private final AudioItem track;
	
	TrackMetadataLoadListener(Audio558958 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onLoadComplete(LoadResult loadResult) {
		this.activity.showTrackInfoDialog(this.track, loadResult);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
        	this.activity.lastBadUrl = url;        	
        }
	}

}
