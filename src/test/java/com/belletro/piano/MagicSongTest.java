/*
 * Exercises the magic mode on Ode to Joy, where the playlist splits each chord into clusters of at
 * most maxTouches notes and a touch plays one cluster. With difficulty 2 the first chord keeps one
 * cluster per hand, and a touch plays the cluster nearest its x position. With difficulty 1 every
 * group collapses to a single cluster holding both notes.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.belletro.piano.menu.MenuViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MagicSongTest {

    /** From the open menu. */
    static void playAllOfOdeToJoy(int difficulty) {
        // The chosen difficulty must become MainActivity.maxTouches, and Play all must leave both
        // layoutMode and Playback.mode at 3.
        App.tap(MainActivity.mainMenu.list.magicButton);
        MenuViews.openSong(6, 6);
        App.tap(MenuViews.difficulty(difficulty));
        assertEquals(difficulty, MainActivity.maxTouches);
        App.tap(MenuViews.playAll());
        assertEquals(3, PianoKeys.layoutMode);
        assertEquals(3, Playback.mode);
    }

    @Test
    public void chordsSplitIntoAtMostMaxTouchesClustersPlayedByTheNearestTouch() {
        App.start();
        App.tap(MainActivity.playToggle);
        playAllOfOdeToJoy(2);
        NoteGroups playlist = PlaybackEngine.playlist;
        for (int g = 0; g < playlist.size; g++) assertTrue(playlist.groupSizes[g] <= 2);
        // the first chord: E4 in the right hand, C3 in the left, one cluster each
        assertEquals(2, playlist.groupSizes[0]);
        // The cluster with the smaller x is taken as low; on equal x the second one is, and high
        // is always the other.
        NoteSequence low = playlist.groups[0][0].x < playlist.groups[0][1].x ? playlist.groups[0][0] : playlist.groups[0][1];
        NoteSequence high = low == playlist.groups[0][0] ? playlist.groups[0][1] : playlist.groups[0][0];
        PianoKeys keys = MainActivity.leftKeyboard;

        // the clock slows while the chord waits
        App.advance(1000);
        App.advance(40);
        assertEquals(0, playlist.pendingCount);
        assertTrue(Playback.playRate > 1f);

        // Touching 5 px right of low.x plays low only and leaves high silent.
        App.touch(MotionEvent.ACTION_DOWN, low.x + 5, 300);
        App.touch(MotionEvent.ACTION_UP, low.x + 5, 300);
        assertTrue(App.until(() -> low.played && keys.keySounding[low.keys[0]]));
        assertFalse(high.played);
        assertFalse(keys.keySounding[high.keys[0]]);
        assertEquals(0, playlist.pendingCount);
        App.touch(MotionEvent.ACTION_DOWN, 5, 300); // the only cluster left, however far
        App.touch(MotionEvent.ACTION_UP, 5, 300);
        assertTrue(App.until(() -> high.played && keys.keySounding[high.keys[0]] && playlist.pendingCount == 1));

        App.tap(MainActivity.playToggle);
        // After stopping, the menu stays in mode 1, so playAllOfOdeToJoy, which starts from the
        // open menu, can run again at once.
        App.tap(MenuViews.play()); // Stop song, and the menu stays open
        assertTrue(App.until(() -> Playback.mode == -1));
        assertEquals(1, MainActivity.mainMenu.mode);

        playAllOfOdeToJoy(1);
        NoteGroups merged = PlaybackEngine.playlist;
        for (int g = 0; g < merged.size; g++) assertEquals(1, merged.groupSizes[g]);
        assertEquals(2, merged.groups[0][0].length); // E4 and C3 merged
    }
}
