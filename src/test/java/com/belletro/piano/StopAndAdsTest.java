/*
 * Follows the interstitial ad across practice starts of G Major Scale. It is loaded at the first
 * start, then shown, and so no longer loaded, when Stop song ends playback. It stays unloaded for
 * starts two to five and is loaded again at the sixth, a Preview left to finish by itself. Each
 * end must also bring back free play, with Playback.mode at -1.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belletro.piano.menu.MenuViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StopAndAdsTest {

    static void practiceGMajorScale() {
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.play());
        MenuViews.openSong(1, 1);
    }

    @Test
    public void stopSongAndASongsEndBringBackFreePlayAndShowTheInterstitialLoadedEveryFifthStart() {
        App.start();
        AdController ads = MainActivity.adController;
        practiceGMajorScale();
        App.tap(MenuViews.trackRow(0));
        assertEquals(3, Playback.mode);
        assertTrue(ads.interstitial.isLoaded());   // loaded on the first start

        App.tap(MainActivity.playToggle);
        assertEquals("Stop song", MenuViews.play().label);
        App.tap(MenuViews.play());
        // Stopping leaves the menu open, so Back is needed to close it to mode 0.
        assertTrue(App.until(() -> Playback.mode == -1 && PianoKeys.layoutMode == 0));
        assertFalse(ads.interstitial.isLoaded());  // shown when playback ended
        // suppressReset must be set once the ad has been shown.
        assertTrue(ads.suppressReset);
        App.back();
        assertEquals(0, MainActivity.mainMenu.mode);

        for (int start = 2; start <= 5; start++) {
            practiceGMajorScale();
            App.tap(MenuViews.trackRow(0));
            assertFalse(ads.interstitial.isLoaded());
            App.tap(MainActivity.playToggle);
            App.tap(MenuViews.play());
            assertTrue(App.until(() -> Playback.mode == -1));
            App.back();
        }

        practiceGMajorScale();
        App.tap(MenuViews.preview());       // the sixth start plays to the end by itself
        assertTrue(ads.interstitial.isLoaded());
        // At most 20 steps of 500 ms, ending early once mode reaches -1.
        for (int i = 0; i < 20 && Playback.mode != -1; i++) App.advance(500);
        assertEquals(-1, Playback.mode);
        assertEquals(0, PianoKeys.layoutMode);
        assertFalse(ads.interstitial.isLoaded());
    }
}
