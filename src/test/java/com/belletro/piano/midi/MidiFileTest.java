/*
 * Tests MidiFile parsing and Playback.prepareNotes on hand-built bytes, and supplies the chunk and
 * file builders that SongLoadTest also uses. One test parses a format 1 song with a tempo change,
 * an unknown chunk, running status, a sysex and an out-of-range key, then checks the ticks turned
 * into milliseconds. The other feeds four malformed inputs, each of which must throw IOException.
 * The static Playback lists are replaced before parsing because the checks read them afterwards.
 */
package com.belletro.piano.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belletro.piano.PianoKeys;
import com.belletro.piano.Playback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiFileTest {

    /**
     * Frames bytes as a chunk: the id's characters, a 4-byte length from ByteUtils.toBytes equal
     * to the number of ints, then each int's low 8 bits. chunk("MThd", 0, 1, 0, 3, 0x01, 0xF4) is
     * 14 bytes: 4 for the id, 4 for the length and 6 of data.
     */
    public static byte[] chunk(String id, int... bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes());
        out.writeBytes(ByteUtils.toBytes(bytes.length, 4));
        for (int b : bytes) out.write(b);
        return out.toByteArray();
    }

    /**
     * Only concatenates and adds no header, so the MThd chunk has to be passed first.
     */
    public static byte[] file(byte[]... chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] c : chunks) out.writeBytes(c);
        return out.toByteArray();
    }

    /** Format 1, 500 ticks per quarter: a tempo track, a piano track on channel 0, a violin track on channel 1. */
    static byte[] twoTrackSong() {
        return file(
            chunk("MThd", 0, 1, 0, 3, 0x01, 0xF4),
            chunk("MTrk", 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,          // 500000 us at tick 0
                          0x87, 0x68, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90,  // 250000 us at tick 1000
                          0, 0xFF, 0x2F, 0),
            chunk("XTRA", 1, 2, 3),                                     // skipped
            chunk("MTrk", 0, 0x90, 60, 100,                             // C4 on
                          0x83, 0x74, 60, 0,                            // running status, velocity 0: off at 500
                          0x83, 0x74, 64, 90,                           // E4 on at 1000
                          0, 0xF0, 2, 0x7E, 0xF7,                       // sysex skipped
                          0x83, 0x74, 0x80, 64, 0,                      // off at 1500
                          0, 0xFF, 0x2F, 0),
            chunk("MTrk", 0, 0xC1, 40, 0, 0x91, 48, 80,                 // violin, C3 on
                          0, 0x91, 10, 80,                              // below the 88 keys: left out
                          0x8F, 0x50, 0x81, 48, 0,                      // off at 2000
                          0, 0xFF, 0x2F, 0));
    }

    @Test
    public void readsNotesTempoAndChannelsThenPrepareNotesGivesMilliseconds() throws IOException {
        Playback.rawEvents = new ArrayList<MidiEvent>();
        Playback.trackRanges = new ArrayList<MidiRange>();
        MidiFile midi = new MidiFile(new ByteArrayInputStream(twoTrackSong()));

        assertEquals(500, midi.ticksPerQuarter);
        assertEquals(2, midi.groupCount);
        assertEquals(2, midi.tempoEvents.size());
        assertEquals(500000, midi.tempoEvents.get(0).first);
        assertEquals(0, midi.tempoEvents.get(0).second);
        assertEquals(250000, midi.tempoEvents.get(1).first);
        assertEquals(1000, midi.tempoEvents.get(1).second);
        assertEquals(2, midi.channels.size());
        assertEquals(0, midi.channels.get(0).channel);
        assertEquals(0, midi.channels.get(0).group);
        assertEquals(0, midi.channels.get(0).program);
        assertEquals(1, midi.channels.get(1).channel);
        assertEquals(1, midi.channels.get(1).group);
        assertEquals(40, midi.channels.get(1).program);

        // Four events from the piano track plus the violin's C3 on and off. The note-on at key 10
        // is not among them.
        assertEquals(6, Playback.rawEvents.size());
        MidiEvent off = (MidiEvent) Playback.rawEvents.get(1);
        assertEquals(60, off.note);
        assertEquals(0, off.group);
        assertEquals(500, off.tick);
        assertEquals(0, off.velocity);
        MidiEvent violin = (MidiEvent) Playback.rawEvents.get(4);
        assertEquals(48, violin.note);
        assertEquals(1, violin.group);
        assertEquals(80, violin.velocity);
        assertEquals(1, violin.channel);

        PianoKeys.initKeyTables();
        Playback.midiFile = midi;
        assertTrue(Playback.prepareNotes());
        assertEquals(2, Playback.trackCount);
        assertEquals(6, Playback.noteSet.count);
        // Times are milliseconds, shifted so that the first note sits at 1000. At 500 ticks and
        // 500000 us per quarter, a tick is 1 ms up to tick 1000 and 0.5 ms after it. Ticks 0, 0,
        // 500, 1000, 1500, 2000 therefore become 0, 0, 500, 1000, 1250, 1500, each plus 1000.
        assertArrayEquals(new int[] { 1000, 1000, 1500, 2000, 2250, 2500 }, Playback.noteSet.noteTicks);
        assertEquals(40, Playback.trackRanges.get(1).program);
    }

    @Test
    public void bytesThatAreNotMidiGiveIOException() {
        Playback.rawEvents = new ArrayList<MidiEvent>();
        assertThrows(IOException.class, () -> new MidiFile(new ByteArrayInputStream("RIFF....WAVEfmt ".getBytes())));
        assertThrows(IOException.class, () -> new MidiFile(new ByteArrayInputStream(new byte[] { 'M', 'T' })));
        // a header shorter than 6 bytes, and a track length of 0x80000000
        assertThrows(IOException.class, () -> new MidiFile(new ByteArrayInputStream(chunk("MThd", 0, 1))));
        assertThrows(IOException.class, () -> new MidiFile(new ByteArrayInputStream(file(chunk("MThd", 0, 1, 0, 1, 0, 96),
            new byte[] { 'M', 'T', 'r', 'k', (byte) 0x80, 0, 0, 0 }))));
    }
}
