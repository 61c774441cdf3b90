/*
 * Each press flips the browser between search mode and normal mode; release does nothing.
 */
package com.belletro.piano.menu;

class ViewToggleListener implements PressListener {
    final SongBrowser owner;

    ViewToggleListener(SongBrowser owner) {
        this.owner = owner;
    }

    @Override
    public void onPress() {
        owner.setSearchMode(!owner.searchActive);
    }

    @Override
    public void onRelease() {}
}
