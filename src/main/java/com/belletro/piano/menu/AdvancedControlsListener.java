/*
 * Handles the advanced-controls toggle. On press it stores the toggle's new checked state in
 * MainActivity.showAdvancedControls. When playback mode is not -1 and layoutMode is 2, it also
 * shows or hides overlay part 0 and the speed wheel to match.
 */
package com.belletro.piano.menu;

import com.belletro.piano.MainActivity;
import com.belletro.piano.PianoKeys;
import com.belletro.piano.Playback;

class AdvancedControlsListener implements PressListener {
	
    final MenuPanel menu;
    
    AdvancedControlsListener(MenuPanel menu) {
    	this.menu = menu;
    }
    
    @Override
    public void onPress() {
        MainActivity.showAdvancedControls = menu.advancedToggle.checked;
        if (Playback.mode != -1 && PianoKeys.layoutMode == 2) {
            MainActivity.overlayView.setPartVisible((byte) 0, MainActivity.showAdvancedControls);
            MainActivity.setSpeedWheelVisible(MainActivity.showAdvancedControls);
            if (Playback.state != 2) {
                MainActivity.playToggle.setState((byte) 3);
            }
        }
    }

    @Override
    public void onRelease() {
        // On release the toggle is reset from the stored flag, so it always shows the value that
        // was actually saved.
        menu.advancedToggle.setChecked(MainActivity.showAdvancedControls);
    }
}
