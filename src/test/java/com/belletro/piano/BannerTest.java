/*
 * Checks that a loaded banner pushes the app's drawing area down by its height, that its close
 * button gives that height back, and that a banner loaded while the app is paused is shown again
 * after it resumes.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BannerTest {

    @Test
    public void loadedBannerShiftsTheScreenDownAndItsCloseButtonGivesTheHeightBack() {
        App.start();
        AdController ads = MainActivity.adController;
        assertTrue(ads.adShown);
        assertEquals(View.VISIBLE, ads.container.getVisibility());
        assertTrue(ads.bannerHeight > 0);
        // The banner takes its height from the top: the scroll offset equals that height, the
        // drawable height shrinks by it, and glContainer starts below it.
        assertEquals(ads.bannerHeight, DeviceUtils.scrollOffset[1]);
        assertEquals(DeviceUtils.realDisplaySize[1] - ads.bannerHeight, DeviceUtils.pixelSize[1]);
        assertEquals(ads.bannerHeight, MainActivity.glContainer.getTop());

        App.tap(ads.closeButton);
        assertEquals(View.GONE, ads.container.getVisibility());
        assertEquals(0, DeviceUtils.scrollOffset[1]);
        assertEquals(DeviceUtils.realDisplaySize[1], DeviceUtils.pixelSize[1]);
        // The layout change reaches glContainer only on a later pass, so the test settles again
        // before reading getTop.
        App.settle();
        assertEquals(0, MainActivity.glContainer.getTop());

        // a banner that loads while the app is away again is shown after the next return
        App.controller.pause().resume().pause();
        App.settle();
        App.controller.resume();
        App.settle();
        // The container is visible again and the offset is back to the banner height.
        assertEquals(View.VISIBLE, ads.container.getVisibility());
        assertEquals(ads.bannerHeight, DeviceUtils.scrollOffset[1]);
    }
}
