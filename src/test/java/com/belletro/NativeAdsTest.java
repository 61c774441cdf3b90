/*
 * Drives the banner and interstitial methods of NativeActivityExt directly and checks the visible
 * results and the callbacks that reach the engine through EngineShadow. onCreateCallback stands in
 * for the interstitial callback that onCreate would install, since the activity here is never
 * created.
 */
package com.belletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadow.class)
public class NativeAdsTest {

    /** The interstitial callback that onCreate makes, made the same way: its own class, on this activity. */
    static FullScreenContentCallback onCreateCallback(NativeActivityExt activity) throws Exception {
        // Tries NativeActivityExt$1, $2 and so on, the names Java gives anonymous classes, until
        // one extends FullScreenContentCallback. If none does, Class.forName throws
        // ClassNotFoundException and the test fails.
        for (int i = 1; ; i++) {
            Class<?> inner = Class.forName(NativeActivityExt.class.getName() + "$" + i);
            if (inner.getSuperclass() == FullScreenContentCallback.class) {
                // An anonymous inner class's constructor takes the enclosing instance as its
                // argument.
                java.lang.reflect.Constructor<?> make = inner.getDeclaredConstructor(NativeActivityExt.class);
                make.setAccessible(true);
                return (FullScreenContentCallback) make.newInstance(activity);
            }
        }
    }

    @Test
    public void bannerLoadsAndShowsWhereTheEngineSaysAndInterstitialReportsLoadAndShow() throws Exception {
        NativeActivityExt activity = EngineShadow.build();
        activity.nAdsBannerInit();
        // After init the banner view exists but stays hidden.
        assertEquals(View.GONE, activity.adBanner.getVisibility());
        // Position 30, 40 is stored on the activity and checked once the banner is shown.
        activity.nAdsBannerPos(30, 40);
        activity.nAdsBannerRequest();
        activity.nAdsBannerSetVisibility(true);
        assertEquals(View.VISIBLE, activity.adBanner.getVisibility());
        assertTrue(activity.bannerPopup.isShowing());
        assertEquals(30, activity.bannerX);
        assertEquals(40, activity.bannerY);
        // Pause and resume are only checked not to throw; nothing is asserted about them.
        activity.nAdsBannerPause();
        activity.nAdsBannerResume();
        activity.nAdsBannerSetVisibility(false);
        assertEquals(View.GONE, activity.adBanner.getVisibility());
        assertFalse(activity.bannerPopup.isShowing());

        activity.interstitialCallback = onCreateCallback(activity);
        activity.nAdsInterstitialInit();
        // Showing before anything is loaded must report nothing: the list below has no
        // "interstitial opened" ahead of "interstitial loaded".
        activity.nAdsInterstitialShow(); // nothing loaded yet
        activity.nAdsInterstitialLoad();
        // Running the main looper lets the posted load complete and report back.
        shadowOf(Looper.getMainLooper()).idle();
        activity.nAdsInterstitialShow();
        // The exact list pins both the order of the callbacks and the absence of any extra report.
        assertEquals(Arrays.asList("banner loaded", "interstitial loaded", "interstitial opened"), EngineShadow.calls);
    }
}
