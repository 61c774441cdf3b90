/*
 * Changes menu settings and checks that they survive the activity being paused, stopped and
 * destroyed. The activity is built through a Robolectric controller so that its lifecycle can be
 * driven. The settings' statics are overwritten before the restart, so the asserted values can
 * only come from what the first activity stored.
 */
package com.belletro.piano.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belletro.piano.App;
import com.belletro.piano.Colors;
import com.belletro.piano.MainActivity;
import com.belletro.piano.PianoKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenuSettingsTest {

    @Test
    public void keyCountStopsAt7And52TogglesFlipAndAllComeBackAfterPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        App.activity = controller.get();
        App.settle();
        App.tap(MainActivity.playToggle);
        assertEquals(1, MainActivity.mainMenu.mode);
        MenuPanel menu = MainActivity.mainMenu.list;

        // Sixty taps exceed the 45 steps between 7 and 52, so each loop reaches its limit, where
        // the button's text turns GRAY_100.
        for (int i = 0; i < 60; i++) App.tap(menu.decreaseButton);
        assertEquals(7, PianoKeys.visibleKeys);
        assertEquals(Colors.GRAY_100, menu.decreaseButton.textPaint.getColor());
        for (int i = 0; i < 60; i++) App.tap(menu.increaseButton);
        assertEquals(52, PianoKeys.visibleKeys);
        assertEquals(Colors.GRAY_100, menu.increaseButton.textPaint.getColor());
        assertEquals("52", menu.keyCountValue.text);
        App.tap(menu.decreaseButton);
        assertEquals(51, PianoKeys.visibleKeys);

        App.tap(menu.doubleToggle);
        assertTrue(menu.doubleToggle.checked);
        assertEquals(1, PianoKeys.layoutMode);
        App.tap(menu.labelsToggle);
        assertTrue(PianoKeys.showLabels);
        menu.layout((byte) 1); // the menu's layout while a song plays, where the advanced toggle shows
        App.settle();
        // The advanced toggle starts checked in this layout, and tapping it clears
        // MainActivity.showAdvancedControls.
        assertTrue(menu.advancedToggle.checked);
        App.tap(menu.advancedToggle);
        assertFalse(MainActivity.showAdvancedControls);
        assertFalse(menu.advancedToggle.checked);

        controller.pause().stop().destroy();
        PianoKeys.visibleKeys = 10;
        PianoKeys.showLabels = false;
        MainActivity.showAdvancedControls = true;
        App.start();
        menu = MainActivity.mainMenu.list;
        // The restart restores 51 keys, the double layout, labels on and advanced controls off.
        assertEquals(51, PianoKeys.visibleKeys);
        assertTrue(menu.doubleToggle.checked);
        assertEquals(1, PianoKeys.layoutMode);
        assertTrue(menu.labelsToggle.checked);
        assertFalse(menu.advancedToggle.checked);
        assertFalse(MainActivity.showAdvancedControls);
    }
}
