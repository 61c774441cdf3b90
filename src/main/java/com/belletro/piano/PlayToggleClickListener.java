/*
 * Play-toggle click: outside a session it sets menu mode 1 and clears both keyboards' key states;
 * inside one it closes the MIDI session, clears the flag and stops blinking.
 */
package com.belletro.piano;

import android.view.View;

import com.belletro.piano.midi.MidiSession;

class PlayToggleClickListener implements View.OnClickListener {
		final PlayToggleView host;

		PlayToggleClickListener(PlayToggleView host) {
			this.host = host;
		}

		@Override
		public void onClick(View v) {

			if (!MainActivity.inSession) {
				MainActivity.mainMenu.setMode(1);
				MainActivity.leftKeyboard.clearKeyStates(true);
				MainActivity.rightKeyboard.clearKeyStates(true);
			} else {
				MidiSession.close();
				MainActivity.inSession = false;
				host.blinkThread.requestStop();
			}

		}

	}
