/*
 * Lays out the main menu list as 2 when layoutMode is 3, otherwise as 1.
 */
package com.belletro.piano;

final class KeyboardModeTask implements Runnable {
	@Override
	public void run() {
		if(PianoKeys.layoutMode == 3) {
    		MainActivity.mainMenu.list.layout((byte)2);
    	} else {
    		MainActivity.mainMenu.list.layout((byte)1);
    	}
	}
}
