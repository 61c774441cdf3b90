/*
 * Records key presses on both keyboards and checks the MIDI file that is saved when recording
 * stops. startRecording opens the menu and picks Record, and play holds a white key for a given
 * time. The test turns on the double layout first so that both keyboards are present. Reading the
 * file back with MidiFile fills Playback.rawEvents, where each press must appear as an on event
 * and an off event for its note, tagged group 0 for the left keyboard and group 1 for the right.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.belletro.piano.menu.MenuViews;
import com.belletro.piano.menu.SongBrowser;
import com.belletro.piano.midi.MidiEvent;
import com.belletro.piano.midi.MidiFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RecordTest {

    /** Holds white key k of the keyboard for ms, then lifts it. */
    public static void play(PianoKeys keyboard, int k, long ms) {
        float x = (keyboard.keyLeftEdges[k] + keyboard.keyRightEdges[k]) / 2f;
        float y = keyboard.viewBottom - 5 + DeviceUtils.scrollOffset[1];
        App.touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue(App.until(() -> keyboard.keySounding[k]));
        App.advance(ms);
        App.touch(MotionEvent.ACTION_UP, x, y);
        assertTrue(App.until(() -> !keyboard.keySounding[k]));
        App.advance(100);
    }

    /** Starts a recording from the menu, which closes it. */
    public static void startRecording() {
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.record());
        assertEquals(0, MainActivity.mainMenu.mode);
        assertTrue(MainActivity.inSession);
    }

    @Test
    public void keysOfBothKeyboardsAreRecordedAndATapOnTheBlinkingToggleSavesThem() throws Exception {
        App.start();
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.list().doubleToggle);
        App.back();
        startRecording();
        byte frame = MainActivity.playToggle.frame;
        // The blinking is checked across a real 800 ms sleep rather than App.advance, and the
        // toggle's frame must have changed in that time.
        Thread.sleep(800);
        assertNotEquals(frame, MainActivity.playToggle.frame);

        PianoKeys left = MainActivity.leftKeyboard, right = MainActivity.rightKeyboard;
        int leftKey = left.scrollFirstKey + 1, rightKey = right.scrollFirstKey + 2;
        App.advance(200);
        play(left, leftKey, 400);
        play(right, rightKey, 300);

        App.tap(MainActivity.playToggle);
        assertFalse(MainActivity.inSession);
        File[] saved = new File(SongBrowser.recordingsDir).listFiles();
        assertEquals(1, saved.length);
        // A fresh list is set first so that rawEvents holds only the events parsed from the saved
        // file.
        Playback.rawEvents = new ArrayList<MidiEvent>();
        MidiFile midi = new MidiFile(new FileInputStream(saved[0]));
        assertEquals(2, midi.groupCount);
        // Notes are keyPosition + 21, the reverse of PracticeTest.key, so a key at position 39
        // must be recorded as note 60.
        int[][] expected = { { PianoKeys.keyPosition[leftKey] + 21, 0 }, { PianoKeys.keyPosition[leftKey] + 21, 0 },
                             { PianoKeys.keyPosition[rightKey] + 21, 1 }, { PianoKeys.keyPosition[rightKey] + 21, 1 } };
        assertEquals(4, Playback.rawEvents.size());
        for (int i = 0; i < 4; i++) {
            MidiEvent event = (MidiEvent) Playback.rawEvents.get(i);
            assertEquals(expected[i][0], event.note);
            assertEquals(expected[i][1], event.group);
        }
        MidiEvent on = (MidiEvent) Playback.rawEvents.get(0), off = (MidiEvent) Playback.rawEvents.get(1);
        // The gap between the first on tick and off tick must match the 400 ms hold within 50.
        assertEquals(400, off.tick - on.tick, 50);
    }
}
