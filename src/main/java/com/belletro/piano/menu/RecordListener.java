/*
 * Handles the Record button. It resets lastUpdate to the current frame time, marks a session
 * active, starts the play toggle blinking and leaves the menu.
 */
package com.belletro.piano.menu;

import com.belletro.piano.MainActivity;

class RecordListener implements PressListener {
	
    final MenuPanel menu;
	
	RecordListener(MenuPanel menu) {
		this.menu = menu;
	}
	
    @Override
    public void onPress() {
        MainActivity.lastUpdate = MainActivity.frameTime;
        MainActivity.inSession = true;
        MainActivity.playToggle.startBlink();
        MainActivity.mainMenu.leaveMenu(false);
    }

    @Override
    public void onRelease() {}
}
