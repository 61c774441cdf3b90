/*
 * Builds and drives an ad strip: a banner and a close button inside a fixed-size container, plus a
 * separate interstitial. The constructor lays out the banner and button according to display
 * width. showBanner hides the container and requests a banner unless one has already loaded;
 * AdLoadListener then sets adShown and shows the container. setBannerVisible writes the strip
 * height into DeviceUtils.scrollOffset[1] and relays out the screen. requestCount throttles
 * interstitial loads, and suppressReset lets onResume skip one reset after an interstitial is
 * shown.
 */
package com.belletro.piano;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdController {
	/**
	 * Set true by AdLoadListener once a banner loads; while true, showBanner requests no new
	 * banner until resetState or onResume clears it.
	 */
	boolean adShown = false;
	/**
	 * Counts maybeLoadInterstitial calls; a load happens only when the count is a multiple of 5,
	 * so on the 1st, 6th, 11th call and so on.
	 */
	int requestCount = 0;

	AdView bannerView;
	/**
	 * Height given to the container, and the value put into scrollOffset[1] while the strip is
	 * visible.
	 */
	int bannerHeight;
	InterstitialAd interstitial;
	CloseButtonView closeButton;
	FixedSizeLayout container;
	/**
	 * Set by InterstitialShower just before show(), so the next onResume keeps the counters.
	 */
	boolean suppressReset;

	public AdController(Context context) {

		int margin = 7;
		int marginPx = DeviceUtils.dpToPixels(margin);
		int buttonSize = DeviceUtils.dpToPixels(50);

		int bannerWidth = DeviceUtils.dpToPixels(320);
		int closeButtonSize = DeviceUtils.dpToPixels(25);

		// Banner, close-button gap and button widths summed in pixels, which decides whether
		// everything fits in one row.
		int combinedWidth = bannerWidth + closeButtonSize + buttonSize;
		container = new FixedSizeLayout(context);
		container.setBackgroundColor(Color.argb(255, 0, 1, 2));

		/**
		 * AdView
		 * 
		 * AdMob banner displayed at the top of the container
		 */
		bannerView = new AdView(context);
		

		bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		bannerView.setAdSize(AdSize.BANNER);

		/**
		 * The case-checks place the button either below the banner when the display is
		 * too narrow, or beside the banner in a horizontal row otherwise
		 */

		closeButton = new CloseButtonView(this, context);
		closeButton.bounds = new Rect(0, 0, buttonSize * 3, buttonSize);

		// One row is used only if it leaves at least 20 dp spare; e.g. on a 360 dp display, 395 dp
		// >= 340 dp puts the button below the banner.
		if (combinedWidth >= DeviceUtils.displaySize[0] - DeviceUtils.dpToPixels(20)) {
			// case: narrow display - button below the banner, 3 times buttonSize wide
			int x = (DeviceUtils.displaySize[0] - bannerWidth) / 2;

			// Two rows of button height plus margin, i.e. (50 + 7) * 2 = 114 dp in pixels.
			bannerHeight = (buttonSize + marginPx) * 2;
			bannerView.setLayoutParams(new PositionLayoutParams(x, 0, bannerWidth, DeviceUtils.dpToPixels(50)));

			closeButton.setLayoutParams(new PositionLayoutParams(x, marginPx + buttonSize, buttonSize * 3, buttonSize));

		} else {
			// case: wide display - button beside the banner
			int x = (DeviceUtils.displaySize[0] - combinedWidth) / 2;

			bannerHeight = marginPx + buttonSize;
			bannerView.setLayoutParams(new PositionLayoutParams(x, 0, bannerWidth, DeviceUtils.dpToPixels(50)));
			// The button starts one closeButtonSize past the banner's right edge, leaving a gap of
			// that width.
			closeButton.setLayoutParams(new PositionLayoutParams(bannerWidth + x + closeButtonSize, 0, buttonSize, buttonSize));

		}

		// The container spans the full real display width, whatever x the banner got.
		container.setLayoutParams(new PositionLayoutParams(0, 0, DeviceUtils.realDisplaySize[0], bannerHeight));
		closeButton.setOnClickListener(new BannerClickListener(this));

		container.addView(bannerView);
		container.addView(closeButton);

		AdLoadListener loadListener = new AdLoadListener(this);
		bannerView.setAdListener(loadListener);

		interstitial = new InterstitialAd(DeviceUtils.activity);
		interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

	}

	public void showBanner() {
		// The container stays hidden until AdLoadListener reports a loaded ad.
		setBannerVisible(false);
		if (!adShown) {
			bannerView.resume();
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerView.loadAd(adRequest);
		}
	}

	public void setBannerVisible(boolean visibility) {
		if (visibility) {
			container.setVisibility(View.VISIBLE);
			// Records the strip height in DeviceUtils.scrollOffset[1] before
			// MainActivity.layoutScreen runs.
			DeviceUtils.scrollOffset[1] = bannerHeight;
		} else {
			container.setVisibility(View.GONE);
			DeviceUtils.scrollOffset[1] = 0;
		}
		MainActivity.layoutScreen(false);
	}

	public void pauseBanner() {
		bannerView.pause();
	}

	/**
	 * Resets the ad state.
	 */
	public void resetState() {
		adShown = false;
		requestCount = 0;
	}

	/**
	 * Loads an interstitial ad.
	 */
	public void loadInterstitial() {

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}

	public void showInterstitialLater() {
		DeviceUtils.activity.runOnUiThread(new InterstitialShower(this));
	}
	
	public void maybeLoadInterstitial(){
		// Count 0 loads, 1 to 4 skip, 5 loads again.
		if (requestCount % 5 == 0) {
			loadInterstitial();
		}
		requestCount++;
	}

	public void onResume() {
		// Counters are reset only when the activity isn't finishing and no interstitial was just
		// shown; suppressReset is cleared afterwards, so only one resume is skipped.
		if (!DeviceUtils.activity.isFinishing() && !suppressReset) {
			adShown = false;
			requestCount = 0;
		}
		suppressReset = false;
	}
}
