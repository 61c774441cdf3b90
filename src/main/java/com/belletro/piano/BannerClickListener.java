/*
 * Close-button handler that hides the ad container and zeroes the banner offset through
 * setBannerVisible(false).
 */
package com.belletro.piano;

import android.view.View;

class BannerClickListener implements View.OnClickListener {
		final AdController host;

		BannerClickListener(AdController host) {
			this.host = host;
		}

		@Override
		public void onClick(View v) {
			host.setBannerVisible(false);
		}

	}
