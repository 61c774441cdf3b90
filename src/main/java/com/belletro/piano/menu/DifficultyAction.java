/*
 * Difficulty button action: pressing stores its value (1 to 4, as SongMenu assigns it) in
 * MainActivity.maxTouches and has the song menu re-highlight the matching button.
 */
package com.belletro.piano.menu;

import com.belletro.piano.MainActivity;

class DifficultyAction implements PressListener {

	final byte difficulty;
	final SongMenu menu;
	
	DifficultyAction(SongMenu menu, byte difficulty) {
		this.menu = menu;
		this.difficulty = difficulty;
	}
	
	@Override
	public void onPress() {
		
		MainActivity.maxTouches = difficulty;
		menu.refreshDifficulty();

	}

	@Override
	public void onRelease() {
		
	}
}
