package com.belletro.piano;

/**
 * Receives the wheel's new value each time the selection changes.
 */
public interface ValueListener {

	/**
	 *
	 * Listener for value selection events
	 *
	 */
	void onValueChanged(int newValue);
}
