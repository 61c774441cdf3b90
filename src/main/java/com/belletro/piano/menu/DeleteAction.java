/*
 * Delete button action for the song menu. On press it deletes the file at the menu's
 * recordingPath, if one is set. Success shows a toast, reloads the file browser so the entry
 * disappears, and steps the menu back one panel; failure only shows a toast.
 */
package com.belletro.piano.menu;

import android.content.Context;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.MainActivity;

import java.io.File;

class DeleteAction implements PressListener {

	final SongMenu menu;
	final Context context;
	
	DeleteAction(SongMenu menu, Context context) {
		this.menu = menu;
		this.context = context;
	}
	
	@Override
	public void onPress() {
		
		if (menu.recordingPath != null) {
			
			boolean deleted = new File(menu.recordingPath).delete();
			if (deleted) {
				DeviceUtils.toast("Recording deleted", false);
				MainActivity.mainMenu.songBrowser.fileBrowser.reload(context);
				MainActivity.mainMenu.returnToPrevious(false);
			}
			else
				DeviceUtils.toast("Could not delete recording", false);
		}
	}

	@Override
	public void onRelease() {
		
	}
}
