package com.belletro.piano;

/**
 * Hides the speed wheel and the time (overlay part 0); it touches views, so it runs on the UI thread.
 */
final class ResetViewTask implements Runnable {
	@Override
	public void run() {
		MainActivity.setSpeedWheelVisible(false);
		MainActivity.overlayView.setPartVisible((byte)0, false);
	}
}
