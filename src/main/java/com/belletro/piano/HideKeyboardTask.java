package com.belletro.piano;

/**
 * Sets state 3 and hides overlay part 3; it touches views, so it runs on the UI thread.
 */
final class HideKeyboardTask implements Runnable {
	@Override
	public void run() {
		MainActivity.playToggle.setState((byte)3);
		MainActivity.overlayView.setPartVisible((byte)3, false);
	}
}
