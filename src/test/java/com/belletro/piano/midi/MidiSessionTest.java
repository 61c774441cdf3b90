/*
 * Tests MidiSession.close, which writes the events queued on both keyboards to one .mid file in
 * SongBrowser.recordingsDir and empties the queues. setUp points that folder at a new temp
 * directory and installs new left and right PianoKeys, so each test starts with no files and no
 * queued events. The written file is read back through MidiFile and Playback.prepareNotes.
 */
package com.belletro.piano.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belletro.piano.MainActivity;
import com.belletro.piano.PianoKeys;
import com.belletro.piano.Playback;
import com.belletro.piano.menu.SongBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiSessionTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        dir = Files.createTempDirectory("recordings").toFile();
        SongBrowser.recordingsDir = dir.getPath();
        MainActivity.leftKeyboard = new PianoKeys((byte) 0);
        MainActivity.rightKeyboard = new PianoKeys((byte) 1);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void writesWhatBothKeyboardsPlayedAndReadsItBack() throws IOException {
        // the slots PianoKeys fills: note, keyboard, milliseconds, velocity 55 or none, channel 0
        MainActivity.rightKeyboard.pendingEvents.add(new MidiEvent((byte) 72, (byte) 1, 1200, (byte) 0));
        MainActivity.rightKeyboard.pendingEvents.add(new MidiEvent((byte) 72, (byte) 1, 700, (byte) 55, (byte) 0));
        MainActivity.leftKeyboard.pendingEvents.add(new MidiEvent((byte) 48, (byte) 0, 300, (byte) 55, (byte) 0));
        MainActivity.leftKeyboard.pendingEvents.add(new MidiEvent((byte) 48, (byte) 0, 2450, (byte) 0));

        MidiSession.close();

        assertEquals(0, MainActivity.leftKeyboard.pendingEvents.size());
        assertEquals(0, MainActivity.rightKeyboard.pendingEvents.size());
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mid"));

        Playback.rawEvents = new ArrayList<MidiEvent>();
        Playback.trackRanges = new ArrayList<MidiRange>();
        MidiFile midi = new MidiFile(new FileInputStream(files[0]));
        // One group per keyboard.
        assertEquals(2, midi.groupCount);
        PianoKeys.initKeyTables();
        Playback.midiFile = midi;
        assertTrue(Playback.prepareNotes());
        // first note moved to 1000 ms; the notes keep their keyboards and gaps
        int[][] expected = { { 48, 0, 1000 }, { 72, 1, 1400 }, { 72, 1, 1900 }, { 48, 0, 3150 } };
        // The first note, at 300 ms, moves to 1000, so every time gains 700: 700 becomes 1400,
        // 1200 becomes 1900, and 2450 becomes 3150.
        assertEquals(4, Playback.noteSet.count);
        for (int i = 0; i < 4; i++) {
            MidiEvent event = (MidiEvent) Playback.rawEvents.get(i);
            assertEquals(expected[i][0], event.note);
            assertEquals(expected[i][1], event.group);
            assertEquals(expected[i][2], Playback.noteSet.noteTicks[i]);
        }
    }

    @Test
    public void nothingPlayedWritesNoFile() {
        // With both queues empty, close writes no file.
        MidiSession.close();
        assertEquals(0, dir.listFiles().length);
    }
}
