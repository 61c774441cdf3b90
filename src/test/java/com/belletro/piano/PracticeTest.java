/*
 * Walks through practice mode on the right-hand track of Ode to Joy: playback halts at each of the
 * track's notes until its key is pressed, while the other hand plays by itself. The same run then
 * checks pausing by a double tap above the keys, the tempo wheel of the advanced controls, seeking
 * on the track bar, and one direct pass of the renderer. key maps MIDI notes to key ids.
 * latchedKey returns the first latched key, which must be E4 while playback waits.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.menu.MenuViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PracticeTest {

    /** The key id of a MIDI note. */
    static int key(int note) {
        // MIDI note 21 is entry 0, so note 64 reads entry 43; a note below 21 gives a negative
        // index and throws.
        return PianoKeys.sortedKeyIds[note - 21];
    }

    static int latchedKey(PianoKeys keyboard) {
        // Returns the lowest latched id among the 88 keys, or -1 when no key is latched.
        for (int k = 0; k < 88; k++) if (keyboard.keyLatched[k]) return k;
        return -1;
    }

    @Test
    public void practiceWaitsForTheTracksNextNotePausesSeeksAndChangesTempo() {
        App.start();
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.play());
        MenuViews.openSong(6, 6); // Ode to Joy
        App.tap(MenuViews.trackRow(0));                               // right hand
        assertEquals(3, Playback.mode);
        assertEquals(2, PianoKeys.layoutMode);
        assertEquals(0, MainActivity.mainMenu.mode);

        // it stops at the right hand's first note, E4, until that key is pressed
        App.advance(1500);
        PianoKeys keys = MainActivity.leftKeyboard;
        assertTrue(App.until(() -> Playback.state == 4));
        assertEquals(1000, Playback.position);
        assertEquals(key(64), latchedKey(keys));
        assertFalse(keys.keySounding[key(64)]);
        // A further 500 ms leaves the position at 1000, so playback is waiting rather than merely
        // lagging.
        App.advance(500);
        assertEquals(1000, Playback.position);

        int k = key(64);
        float x = (keys.keyLeftEdges[k] + keys.keyRightEdges[k]) / 2f;
        float y = keys.viewBottom - 5 + DeviceUtils.scrollOffset[1];
        App.touch(MotionEvent.ACTION_DOWN, x, y);
        // The next stop is checked while the key is still down, before the lift.
        assertTrue(App.until(() -> PracticeMode.endPosition > 1000)); // the next stop is ahead
        App.touch(MotionEvent.ACTION_UP, x, y);
        App.advance(300);
        assertTrue(Playback.position > 1000);
        assertTrue(App.until(() -> keys.keySounding[key(48)])); // the left hand's C3 plays by itself
        assertEquals(1, PracticeMode.currentSeconds);

        // a double tap above the keys pauses, a tap resumes
        float tapY = (BoardRenderer.topBarsHeight + keys.scrollY) / 2f + DeviceUtils.scrollOffset[1];
        for (int i = 0; i < 2; i++) {
            App.touch(MotionEvent.ACTION_DOWN, 400, tapY);
            App.touch(MotionEvent.ACTION_UP, 400, tapY);
        }
        assertTrue(App.until(() -> Playback.state == 2));
        View paused = null;
        // Scans the overlay's children for a visible label with the paused text; a later match
        // overwrites an earlier one.
        for (int i = 0; i < MainActivity.overlayView.getChildCount(); i++) {
            View child = MainActivity.overlayView.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child instanceof com.belletro.piano.menu.LabelView
                    && "Paused. Tap to resume".equals(MenuViews.text((com.belletro.piano.menu.LabelView) child))) paused = child;
        }
        assertTrue(paused != null);
        int held = Playback.position;
        App.advance(1000);
        assertEquals(held, Playback.position);
        App.touch(MotionEvent.ACTION_DOWN, 400, tapY);
        App.touch(MotionEvent.ACTION_UP, 400, tapY);
        assertTrue(App.until(() -> Playback.state != 2));

        // advanced controls: the tempo wheel sets the rate, a touch on the track bar seeks
        PercentScrollView wheel = App.find(PercentScrollView.class, MainActivity.glContainer);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        int[] at = new int[2];
        wheel.getLocationOnScreen(at);
        float wx = at[0] + wheel.getWidth() / 2f, wy = at[1] + wheel.getHeight() / 2f;
        App.touch(MotionEvent.ACTION_DOWN, wx, wy);
        // The drag goes 40 px down from the wheel's centre in four 10 px moves and must lower
        // speedPercent below 100. playRate then becomes 100 / speedPercent; for example, 80
        // percent gives 1.25.
        for (int i = 1; i <= 4; i++) App.touch(MotionEvent.ACTION_MOVE, wx, wy + i * 10);
        App.touch(MotionEvent.ACTION_UP, wx, wy + 40);
        App.advance(100);
        assertTrue(PracticeMode.speedPercent < 100 && PracticeMode.speedPercent > 0);
        assertTrue(App.until(() -> Math.abs(100f / PracticeMode.speedPercent - Playback.playRate) < 0.001f));

        float barY = BoardRenderer.barHeight + 2 + DeviceUtils.scrollOffset[1];
        App.touch(MotionEvent.ACTION_DOWN, DeviceUtils.pixelSize[0] * 0.75f, barY);
        App.touch(MotionEvent.ACTION_UP, DeviceUtils.pixelSize[0] * 0.75f, barY);
        // A tap at three quarters of the screen width seeks to three quarters of startTick, give
        // or take 2 percent of it; with a startTick of 4000 that is 3000 ± 80.
        assertEquals(Playback.startTick * 0.75f, Playback.position, Playback.startTick * 0.02f);

        // the renderer draws the falling notes of this mode
        MainActivity.renderer.onSurfaceCreated(null, null);
        MainActivity.renderer.onSurfaceChanged(null, 800, 400);
        MainActivity.renderer.onDrawFrame(null);
    }
}
