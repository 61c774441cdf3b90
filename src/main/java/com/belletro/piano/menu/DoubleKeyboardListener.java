/*
 * Handles the double-keyboard toggle. On press it rereads the layout setting, flags a layout
 * change and resize, and interrupts the render thread. On release the toggle is set to whether
 * layoutMode is 1.
 */
package com.belletro.piano.menu;

import com.belletro.piano.MainActivity;
import com.belletro.piano.PianoKeys;

class DoubleKeyboardListener implements PressListener {
	
    final MenuPanel menu;
    
	DoubleKeyboardListener(MenuPanel menu) {
		this.menu = menu;
	}
	
    @Override
    public void onPress() {
        PianoKeys.readLayoutSetting();
        PianoKeys.layoutChanged = true;
        MainActivity.resizing = true;
        MainActivity.renderThread.interrupt();
    }

    @Override
    public void onRelease() {
        menu.doubleToggle.setChecked(PianoKeys.layoutMode == 1);
    }
}
