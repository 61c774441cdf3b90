/*
 * Loop thread that flips the play toggle between frames 1 and 0 every 700 ms and sets state 2 when
 * it stops.
 */
package com.belletro.piano;

class BlinkThread extends LoopThread {
		final PlayToggleView host;

		BlinkThread(PlayToggleView host) {
			this.host = host;
		}

		void onStart() {

		}

		void step() {
			// 1 - frame turns 1 into 0 and 0 into 1.
			host.frame = (byte) (1 - host.frame);

			host.setState(host.frame);

			try {
				sleep(700);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		void onPause() {

		}

		void onWake() {

		}

		void onStop() {

			host.setState((byte) 2);

		}

	}
