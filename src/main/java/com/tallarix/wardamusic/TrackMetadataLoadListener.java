package com.tallarix.wardamusic;

/**
 * Forwards metadata results for one track to its Audio558958 instance.
 */
final class TrackMetadataLoadListener implements UrlMetadataTask.LoadListener {
	
	private final Audio558958 layoutManager;
	private final AudioItem track;
	
	TrackMetadataLoadListener(Audio558958 layoutManager, AudioItem track) {
		this.layoutManager = layoutManager;
		this.track = track;
	}

	@Override
	public final void onLoadComplete(LoadResult loadResult) {
		this.layoutManager.showTrackInfoDialog(this.track, loadResult);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL. Other codes leave lastBadUrl as it was.
		if (errorCode == -3 || errorCode == -1) {
        	this.layoutManager.lastBadUrl = url;        	
        }
	}

}
