package com.belletro.piano;

/**
 * Sets the toggle's pause sprite and hides the paused label (overlay part 3); it touches
 * views, so it runs on the UI thread.
 */
final class HidePausedLabelTask implements Runnable {
	@Override
	public void run() {
		MainActivity.playToggle.setState((byte)3);
		MainActivity.overlayView.setPartVisible((byte)3, false);
	}
}
