package com.belletro.piano;

final class StartupRunnable implements Runnable {
	/**
	 * Wraps PianoKeys.updateOverlays so it can be passed where a Runnable is needed.
	 */
	public void run() {
		PianoKeys.updateOverlays();
	}
}
