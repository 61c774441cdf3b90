/*
 * Drives the app under Robolectric on a landscape 800 by 480 dp screen, touching piano keys and
 * checking the audio voice that each touch starts and ends. playAndLift presses a key at the given
 * coordinates and waits for it to sound. It then finds the key's voice through keyPlayId in
 * PlayThread.active and checks the voice's sample index against keyPosition. Finally it lifts the
 * key and waits for the release. The test plays a white and a black key on the left keyboard, then
 * switches on the menu's double toggle and plays a white key on the right keyboard.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FreePlayTest {

    static byte sampleOf(PlayThread voice) throws Exception {
        // The private field is read by reflection, and the cast unboxes the returned object, so a
        // field that does not hold a Byte fails with ClassCastException.
        Field f = PlayThread.class.getDeclaredField("sampleIndex");
        f.setAccessible(true);
        return (byte) f.get(voice);
    }

    /** Presses key k of the keyboard at x, y (screen), checks its voice, lifts, checks the release. */
    static void playAndLift(PianoKeys keyboard, int k, float x, float y) throws Exception {
        App.touch(MotionEvent.ACTION_DOWN, x, y + DeviceUtils.scrollOffset[1]);
        assertTrue("key " + k + " sounds", App.until(() -> keyboard.keySounding[k]));
        PlayThread voice = PlayThread.active[keyboard.keyPlayId[k]];
        assertNotNull(voice);
        assertEquals(PianoKeys.keyPosition[k], sampleOf(voice));
        App.touch(MotionEvent.ACTION_UP, x, y + DeviceUtils.scrollOffset[1]);
        assertTrue("key " + k + " released", App.until(() -> !keyboard.keySounding[k]));
        assertTrue(voice.finished);
    }

    @Test
    public void whiteAndBlackKeysPlayTheirSamplesOnBothKeyboards() throws Exception {
        App.start();
        PianoKeys left = MainActivity.leftKeyboard;
        int white = left.scrollFirstKey + 2;
        // Each key is hit at the midpoint of its left and right edges: white keys 5 px above the
        // view bottom, black keys 5 px below the top of the keys.
        playAndLift(left, white, (left.keyLeftEdges[white] + left.keyRightEdges[white]) / 2f, left.viewBottom - 5);
        int black = left.firstVisibleKey + 1;
        playAndLift(left, black, (left.keyLeftEdges[black] + left.keyRightEdges[black]) / 2f, left.keysTop + 5);

        App.tap(MainActivity.playToggle);
        App.tap(MainActivity.mainMenu.list.doubleToggle);
        App.back();
        assertEquals(1, PianoKeys.layoutMode);
        PianoKeys right = MainActivity.rightKeyboard;
        white = right.scrollFirstKey + 1;
        playAndLift(right, white, (right.keyLeftEdges[white] + right.keyRightEdges[white]) / 2f, right.viewBottom - 5);
    }
}
