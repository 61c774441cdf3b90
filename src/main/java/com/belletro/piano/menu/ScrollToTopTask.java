/*
 * Runnable that scrolls the song menu's track list back to its top.
 */
package com.belletro.piano.menu;

class ScrollToTopTask implements Runnable {

	final SongMenu menu;
	
	ScrollToTopTask(SongMenu menu) {
		this.menu = menu;
	}
	
	@Override
	public void run() {
		menu.trackList.scrollTo(0, 0);
	}
}
