package com.belletro.piano.menu;

import com.belletro.piano.MainActivity;
import com.belletro.piano.Playback;

class MagicSongListener implements PressListener {
	
    final MenuPanel menu;
    
    MagicSongListener(MenuPanel menu) {
    	this.menu = menu;
    }
    
    @Override
    public void onPress() {
        // Same start as PlayStopListener when mode is -1, but with songMode 3 instead of 2.
        Playback.songMode = 3;
        MainActivity.mainMenu.setMode(2);
    }

    @Override
    public void onRelease() {}
}
