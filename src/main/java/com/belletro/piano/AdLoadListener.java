/*
 * Banner listener that, once an ad loads, marks the controller's adShown and shows the ad
 * container.
 */
package com.belletro.piano;

import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener {
		final AdController host;

		AdLoadListener(AdController host) {
			this.host = host;
		}

		@Override
		public void onAdLoaded() {
			host.adShown = true;
			host.setBannerVisible(true);
		}

	}
