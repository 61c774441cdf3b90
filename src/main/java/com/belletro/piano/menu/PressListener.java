/*
 * Callback pair for a control being pressed and released.
 */
package com.belletro.piano.menu;

public interface PressListener {
	public void onRelease();
	public void onPress();
}
