/*
 * A task repeating on the main looper: each tick runs the task and then reposts itself, so the
 * chain goes on until stop removes the pending tick.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(); the screens use it
 * to blink the current time while playback is paused.
 */
class BlinkTimer {
	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts (or restarts) the blinking; a second start does not double the rate. */
	void start() {
		handler.removeCallbacks(tick);
		// The first run comes one interval after start, not at once.
		handler.postDelayed(tick, INTERVAL);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
