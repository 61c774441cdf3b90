/*
 * Handles one KeyStrip category button. It asks the main menu's SongBrowser to select the category
 * at the stored index, passing the stored context.
 */
package com.belletro.piano.menu;

import android.content.Context;

import com.belletro.piano.MainActivity;

class KeyPressListener implements PressListener {

    final KeyStrip owner;
    final Context context;
    final int index;

    KeyPressListener(KeyStrip owner, Context context, int index) {
        this.owner = owner;
        this.context = context;
        this.index = index;
    }

    @Override
    public void onPress() {
        MainActivity.mainMenu.songBrowser.selectCategory(context, index);
    }

    @Override
    public void onRelease() {}
}
