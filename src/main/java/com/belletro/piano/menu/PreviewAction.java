/*
 * Press listener for the Preview button; pressing calls loadTrack with -2, and release does
 * nothing.
 */
package com.belletro.piano.menu;

import com.belletro.piano.PracticeMode;

class PreviewAction implements PressListener {

	final SongMenu menu;
	
	PreviewAction(SongMenu menu) {
		this.menu = menu;
	}
	
	@Override
	public void onPress() {
		
		PracticeMode.loadTrack(-2);

	}

	@Override
	public void onRelease() {
		
	}
}
