package com.belletro.piano;

/**
 * Sets state 2 and shows overlay part 3; it touches views, so it runs on the UI thread.
 */
final class ShowKeyboardTask implements Runnable {
	@Override
	public void run() {
		MainActivity.playToggle.setState((byte)2);
		MainActivity.overlayView.setPartVisible((byte)3, true);
	}
}
