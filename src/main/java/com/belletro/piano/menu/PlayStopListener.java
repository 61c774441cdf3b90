package com.belletro.piano.menu;

import com.belletro.piano.MainActivity;
import com.belletro.piano.Playback;

class PlayStopListener implements PressListener {
	
    final MenuPanel menu;
    
    PlayStopListener(MenuPanel menu) {
    	this.menu = menu;
    }
    
    @Override
    public void onPress() {
        if (Playback.mode != -1) {
            // mode is set before the interrupt, so the woken play thread sees the new value.
            Playback.mode = 2;
            Playback.playThread.interrupt();
        } else {
            // When Playback.mode is -1, starts at 2 with songMode 2; MagicSongListener differs only
            // by using songMode 3.
            Playback.songMode = 2;
            MainActivity.mainMenu.setMode(2);
        }
    }

    @Override
    public void onRelease() {}
}
