/*
 * Runnable that calls PianoKeys.updateOverlays when run.
 */
package com.belletro.piano;

final class UpdateOverlaysTask implements Runnable {
	public void run() {
		PianoKeys.updateOverlays();
	}
}
