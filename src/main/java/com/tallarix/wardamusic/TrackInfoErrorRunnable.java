/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info message in a long toast.
 */
package com.tallarix.wardamusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio558958 activity;
	
	TrackInfoErrorRunnable(Audio558958 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
