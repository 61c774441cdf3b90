/*
 * Touches the strip between the keyboard's scrollY and keysTop: a one-finger tap scrolls, and a
 * two-finger pinch changes PianoKeys.visibleKeys. A pinch whose result would leave the 7 to 52
 * range is refused, and the count stays unchanged rather than being clamped.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScrollZoomTest {
    /**
     * Pointer events for the second finger carry pointer index 1 in the index bits of the action,
     * as Android encodes them.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void oneFingerOnTheStripScrollsAndTwoFingersZoomWithin7To52() {
        App.start();
        PianoKeys left = MainActivity.leftKeyboard;
        float y = (left.scrollY + left.keysTop) / 2f + DeviceUtils.scrollOffset[1];
        int before = left.scrollFirstKey;

        App.touch(MotionEvent.ACTION_DOWN, 600, y);
        App.touch(MotionEvent.ACTION_UP, 600, y);
        assertTrue(left.scrollFirstKey != before);
        // After the tap, the highlight must span x 600, from highlightX to highlightY.
        assertTrue(left.highlightX <= 600 && 600 <= left.highlightY);

        int start = PianoKeys.visibleKeys;
        App.touch(MotionEvent.ACTION_DOWN, 300, y);
        App.touch(SECOND_DOWN, 300, y, 400, y);
        // Spreading the fingers from 100 px to 300 px apart shows more keys; squeezing them to 60
        // px apart later shows fewer keys than at the start.
        App.touch(MotionEvent.ACTION_MOVE, 200, y, 500, y);
        int wider = PianoKeys.visibleKeys;
        assertTrue(wider > start);
        App.touch(MotionEvent.ACTION_MOVE, 0, y, 799, y);   // would be past 52: refused
        assertEquals(wider, PianoKeys.visibleKeys);
        App.touch(MotionEvent.ACTION_MOVE, 320, y, 380, y);
        assertTrue(PianoKeys.visibleKeys < start && PianoKeys.visibleKeys >= 7);
        App.touch(SECOND_UP, 320, y, 380, y);
        App.touch(MotionEvent.ACTION_UP, 320, y);

        int narrow = PianoKeys.visibleKeys;
        App.touch(MotionEvent.ACTION_DOWN, 0, y);
        App.touch(SECOND_DOWN, 0, y, 799, y);
        App.touch(MotionEvent.ACTION_MOVE, 390, y, 400, y); // would be below 7: refused
        assertEquals(narrow, PianoKeys.visibleKeys);
    }
}
