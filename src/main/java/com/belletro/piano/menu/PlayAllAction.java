/*
 * Press listener for the Play all button; pressing calls buildPlaylist with -1, and release does
 * nothing.
 */
package com.belletro.piano.menu;

import com.belletro.piano.PlaybackEngine;

class PlayAllAction implements PressListener {

	final SongMenu menu;
	
	PlayAllAction(SongMenu menu) {
		this.menu = menu;
	}
	
	@Override
	public void onPress() {
		PlaybackEngine.buildPlaylist(-1);
	}

	@Override
	public void onRelease() {
		
	}
}
