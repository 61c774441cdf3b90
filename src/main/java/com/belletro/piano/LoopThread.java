package com.belletro.piano;

/**
 * Calls step() until requestStop. After a step with pauseRequested set, it sleeps until
 * interrupted.
 */
public abstract class LoopThread extends Thread {
	
	/**
	 * Abstract class for models of a thread that loops as long as it wants to.
	 *
	 */
	
	public volatile boolean sleeping = false;
	volatile boolean stopped = false;
	public volatile boolean pauseRequested = false;

	abstract void onStart();
	abstract void step();
	abstract void onPause();
	abstract void onWake();
	abstract void onStop();

	public void requestStop() {

		stopped = true;
		interrupt();

	}

	@Override
	public void run() {

		onStart();
		while (!stopped) {
			step();
			if (pauseRequested) {
				sleeping = true;
				onPause();
				try {
					// This sleep never ends by itself. Only interrupt() wakes it, and waking
					// clears pauseRequested.
					sleep(Long.MAX_VALUE);
				} catch (InterruptedException e1) {
					pauseRequested = false;
					sleeping = false;
					onWake();
				}
			}
		}
		onStop();
	}

}
