/*
 * Handles the "-" button. It lowers PianoKeys.visibleKeys by one, down to a floor of 7, and
 * disables itself on reaching 7. It re-enables "+" and shows the new count.
 */
package com.belletro.piano.menu;

import com.belletro.piano.PianoKeys;

class DecreaseKeysListener implements PressListener {

    final MenuPanel menu;

    DecreaseKeysListener(MenuPanel menu) {
        this.menu = menu;
    }

    @Override
    public void onPress() {
        menu.increaseButton.setEnabled(true);
        if (PianoKeys.visibleKeys > 7) {
            PianoKeys.visibleKeys--;
        }
        if (PianoKeys.visibleKeys == 7) {
            menu.decreaseButton.setEnabled(false);
        }
        menu.keyCountValue.setText(String.valueOf(PianoKeys.visibleKeys));
    }

    @Override
    public void onRelease() {}
}
