package com.belletro.piano;

/**
 * Sets the toggle's default sprite and shows the paused label (overlay part 3); it touches
 * views, so it runs on the UI thread.
 */
final class ShowPausedLabelTask implements Runnable {
	@Override
	public void run() {
		MainActivity.playToggle.setState((byte)2);
		MainActivity.overlayView.setPartVisible((byte)3, true);
	}
}
