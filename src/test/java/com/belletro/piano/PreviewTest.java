/*
 * Checks Preview on Ode to Joy: it sets Playback.startIndex to -2 and plays both hands' notes
 * without waiting for touches. It then runs to the last note and returns to free play, with
 * layoutMode 0 and the Play label restored.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belletro.piano.menu.MenuViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PreviewTest {

    @Test
    public void previewPlaysAllTracksToTheEndThenFreePlayComesBack() {
        App.start();
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.play());
        MenuViews.openSong(6, 6); // Ode to Joy
        App.tap(MenuViews.preview());
        assertEquals(3, Playback.mode);
        assertEquals(-2, Playback.startIndex);

        PianoKeys keys = MainActivity.leftKeyboard;
        // Thirteen steps of 100 ms reach 1300, past position 1000, where PracticeTest finds the
        // first right-hand note.
        for (int i = 0; i < 13; i++) App.advance(100);
        assertTrue(keys.keySounding[PracticeTest.key(64)]); // right hand, without waiting for a touch
        assertTrue(keys.keySounding[PracticeTest.key(48)]); // left hand
        // Polls in 500 ms steps, at most 25 of them, and stops once mode drops to -1.
        for (int i = 0; i < 25 && Playback.mode != -1; i++) App.advance(500);
        assertEquals(-1, Playback.mode);
        assertEquals(Playback.noteSet.count, Playback.noteSet.cursor);
        assertEquals(0, PianoKeys.layoutMode);
        assertEquals("Play", MenuViews.play().label);
    }
}
