/*
 * Resets the menu list layout, the play toggle state and overlay part 3.
 */
package com.belletro.piano;

final class ResetKeyboardTask implements Runnable {
	@Override
	public void run() {
		MainActivity.mainMenu.list.layout((byte)0);
		MainActivity.playToggle.setState((byte)2);
		MainActivity.overlayView.setPartVisible((byte)3, false);
	}
}
