package com.belletro.piano.menu;

import com.belletro.piano.PianoKeys;

class LabelsListener implements PressListener {
	
    final MenuPanel menu;
    
    LabelsListener(MenuPanel menu) {
    	this.menu = menu;
    }

    @Override
    public void onPress() {
        // checked has already flipped when onPress runs, so showLabels takes the new toggle state.
        PianoKeys.showLabels = menu.labelsToggle.checked;
        PianoKeys.updateOverlays();
    }

    @Override
    public void onRelease() {
        menu.labelsToggle.setChecked(PianoKeys.showLabels);
    }

}
