/*
 * Writes a small single-track MIDI file to the Music folder of external storage, opens it through
 * the Open MIDI category and practises its only track. Practice first waits on A0 with the view
 * scrolled to key 0. Pressing A0 moves on to a chord that spans more than the view. The view must
 * then scroll right just far enough that C#4, the chord key nearest the view, ends it.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.MotionEvent;

import com.belletro.piano.menu.MenuViews;
import com.belletro.piano.midi.MidiFileTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PracticeScrollTest {

    @Test
    public void aChordWiderThanTheViewBringsItsNearestKeyWhollyIntoView() throws IOException {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // A0, then half a beat later a chord of C#4 (a black key) and C7
        File song = new File(music, "wide.mid");
        Files.write(song.toPath(), MidiFileTest.file(MidiFileTest.chunk("MThd", 0, 0, 0, 1, 0, 24),
            MidiFileTest.chunk("MTrk", 0, 0x90, 21, 100, 12, 0x80, 21, 0, 12, 0x90, 61, 100, 0, 0x90, 96, 100,
                12, 0x80, 61, 0, 0, 0x80, 96, 0, 0, 0xFF, 0x2F, 0)));
        App.start();
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.play());
        App.tap(MenuViews.categoryKey(9)); // Open MIDI
        // Rows are found by the index of each File in MenuViews.files(): first the Music folder
        // from the storage root, then the song inside it.
        App.tap(MenuViews.fileRow(MenuViews.files().indexOf(music)));
        App.tap(MenuViews.fileRow(MenuViews.files().indexOf(song)));
        App.tap(MenuViews.trackRow(0));

        App.advance(1500);
        PianoKeys keys = MainActivity.leftKeyboard;
        assertTrue(App.until(() -> Playback.state == 4));
        assertEquals(0, keys.scrollFirstKey);
        int k = PracticeTest.key(21);
        float x = (keys.keyLeftEdges[k] + keys.keyRightEdges[k]) / 2f;
        float y = keys.viewBottom - 5 + DeviceUtils.scrollOffset[1];
        App.touch(MotionEvent.ACTION_DOWN, x, y);
        App.touch(MotionEvent.ACTION_UP, x, y);

        // the view, left of the chord, scrolls until C#4 is whole at its right end
        assertTrue(App.until(() -> keys.scrollFirstKey > 0));
        // scrollEndKey lies one past the last whole column, so if C#4 sat in column 30,
        // scrollEndKey would have to be 31.
        assertEquals(PianoKeys.keyColumn[PracticeTest.key(61)] + 1, keys.scrollEndKey);
    }
}
