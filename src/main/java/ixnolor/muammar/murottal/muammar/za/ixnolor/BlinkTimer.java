/*
 * Repeats a caller's task on the main looper at a fixed half-second rate: start queues one delayed
 * run of loop, and loop runs the task and then queues itself again, so the chain lasts until stop
 * removes it.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(). The screens blink
 * their current-time text with it.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the ticks over again, also when they are running: the first comes after one interval. */
	public void start() {
		// Removing any queued run first keeps a second start from running two chains at once.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
