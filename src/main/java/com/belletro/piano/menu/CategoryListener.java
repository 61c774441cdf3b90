/*
 * Passes a press on one category key to the browser's selectCategory with that key's fixed index;
 * release does nothing.
 */
package com.belletro.piano.menu;

import android.content.Context;

class CategoryListener implements PressListener {
    final SongBrowser owner;
    final Context context;
    final int index;

    CategoryListener(SongBrowser songBrowser, Context context, int index) {
        this.owner = songBrowser;
        this.context = context;
        this.index = index;
    }

    @Override
    public void onPress() {
        owner.selectCategory(context, index);
    }

    @Override
    public void onRelease() {}
}
