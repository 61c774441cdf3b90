/*
 * Runnable posted to the UI thread by showInterstitialLater; shows the interstitial only if
 * loaded, setting suppressReset first.
 */
package com.belletro.piano;

class InterstitialShower implements Runnable {
		final AdController host;

		InterstitialShower(AdController host) {
			this.host = host;
		}

		@Override
		public void run() {
			if (host.interstitial.isLoaded()) {
				host.suppressReset = true;
				host.interstitial.show();
			}
		}

	}
