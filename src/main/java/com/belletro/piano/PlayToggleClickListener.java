package com.belletro.piano;

import android.view.View;

import com.belletro.piano.midi.MidiPlayer;

class PlayToggleClickListener implements View.OnClickListener {
		final PlayToggleView host;

		PlayToggleClickListener(PlayToggleView host) {
			this.host = host;
		}

		@Override
		public void onClick(View v) {

			// Outside a session the keyboard switches to mode 1 and clears all key states.
			if (!MainActivity.inSession) {
				MainActivity.keyboardView.setMode(1);
				MainActivity.leftKeyboard.clearKeyStates(true);
				MainActivity.rightKeyboard.clearKeyStates(true);
			} else {
				MidiPlayer.stop();
				MainActivity.inSession = false;
				// The blink thread's onStop resets the button to state 2.
				host.blinkThread.requestStop();
			}

		}

	}
