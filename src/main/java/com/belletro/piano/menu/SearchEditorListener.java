package com.belletro.piano.menu;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belletro.piano.MainActivity;

/**
 * Handles the keyboard search action. Queries are compared in lower case.
 */
class SearchEditorListener implements TextView.OnEditorActionListener {

	final SearchField field;
	
	SearchEditorListener(SearchField searchField) {
		field = searchField;
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// if "search" is clicked
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			
			// exit search mode if the search field is empty
			if (view.getText().toString().toLowerCase().equals("")) {
				// An empty query leaves search mode.
				MainActivity.mainMenu.songBrowser.setSearchMode(false);
			}
			
			// run the search if the query has changed
			else if (!MainActivity.mainMenu.songBrowser.query.equals(view.getText().toString().toLowerCase())) {
				// The posted scroll runs after the list is rebuilt.
				MainActivity.mainMenu.songBrowser.search(view.getText().toString().toLowerCase());
				// scroll to top of the new list
				MainActivity.mainMenu.songBrowser.songList.post(new SearchScrollTask(this));
			}
			
			else
				MainActivity.mainMenu.songBrowser.toggleKeyboard(false);
			
			// Consumes the search action. Other actions fall through to default handling.
			return true;
		}
		
		return false;
	}
}
