/*
 * Runnable posted to the song list after a search, so when it runs the list returns to its top.
 */
package com.belletro.piano.menu;

import com.belletro.piano.MainActivity;

class SearchScrollTask implements Runnable {

	final SearchEditorListener owner;
	
	SearchScrollTask(SearchEditorListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		MainActivity.mainMenu.songBrowser.songList.scrollTo(0, 0);
	}
}
