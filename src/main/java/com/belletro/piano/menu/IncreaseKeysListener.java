/*
 * Handles the "+" button. It raises PianoKeys.visibleKeys by one, up to a ceiling of 52, and
 * disables itself on reaching 52. It re-enables "-" and shows the new count.
 */
package com.belletro.piano.menu;

import com.belletro.piano.PianoKeys;

class IncreaseKeysListener implements PressListener {

    final MenuPanel menu;

    IncreaseKeysListener(MenuPanel menu) {
        this.menu = menu;
    }

    @Override
    public void onPress() {
        menu.decreaseButton.setEnabled(true);
        if (PianoKeys.visibleKeys < 52) {
            PianoKeys.visibleKeys++;
        }
        if (PianoKeys.visibleKeys == 52) {
            menu.increaseButton.setEnabled(false);
        }
        menu.keyCountValue.setText(String.valueOf(PianoKeys.visibleKeys));
    }

	@Override
	public void onRelease() {}
}
