package com.tallarix.wardamusic;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. The owner posts runnable to start it and
 * removes it from handler to stop it.
 */
final class Blinker {

	final Handler handler = new Handler();
	final long interval = 500L;
	final Runnable runnable;
	boolean running;

	Blinker(final Runnable action) {
		this.runnable = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}

}
