/*
 * Checks that the back key steps through MainActivity's menu modes, from the song browser (2) to
 * the list (1) to closed (0), without finishing the activity.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BackKeyTest {

    @Test
    public void backStepsOutOfASubPanelThenLeavesTheMenu() {
        App.start();
        // The play toggle opens the menu, and magicButton opens the song browser.
        App.tap(MainActivity.playToggle);
        App.tap(MainActivity.mainMenu.list.magicButton);
        assertEquals(2, MainActivity.mainMenu.mode);
        assertEquals(View.VISIBLE, MainActivity.mainMenu.songBrowser.getVisibility());

        App.back();
        assertEquals(1, MainActivity.mainMenu.mode);
        assertEquals(View.VISIBLE, MainActivity.mainMenu.list.getVisibility());
        App.back();
        assertEquals(0, MainActivity.mainMenu.mode);
        assertEquals(View.GONE, MainActivity.mainMenu.getVisibility());
        // Back on the closed menu is consumed, so the activity keeps running.
        assertEquals(false, App.activity.isFinishing());
    }
}
