/*
 * Turns what the two keyboards recorded into a format 1 Standard MIDI File in
 * SongBrowser.recordingsDir, named after the current local time. close does all the work: it takes
 * and empties both keyboards' pendingEvents, then writes the header chunk and one MTrk chunk for
 * each keyboard that played. trackBytes builds each track body in memory first, so its length is
 * known before the chunk is written. Only the first track carries the tempo event.
 */
package com.belletro.piano.midi;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.EntryComparator;
import com.belletro.piano.MainActivity;
import com.belletro.piano.menu.SongBrowser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Saves what the two keyboards recorded as a Standard MIDI File in the recordings folder.
 */
public class MidiSession {
    /** Ticks per quarter; at the 500000 microseconds per quarter written below, one tick is 1 ms. */
    static final int TICKS_PER_QUARTER = 500;
    /**
     * Written as three bytes, which holds any value up to 16777215.
     */
    static final int MICROS_PER_QUARTER = 500000;

    /**
     * Writes one track per keyboard that played, with the events' millisecond ticks, then empties
     * both keyboards' lists. Nothing played: no file.
     */
    public static void close() {
        // Left keyboard first, so track 0 is the left keyboard's if it played, otherwise the
        // right's.
        ArrayList<ArrayList<MidiEvent>> tracks = new ArrayList<ArrayList<MidiEvent>>();
        for (ArrayList events : new ArrayList[] { MainActivity.leftKeyboard.pendingEvents, MainActivity.rightKeyboard.pendingEvents }) {
            if (events.size() > 0) {
                // trackBytes writes each event's tick as the difference from the event before it,
                // so it depends on the order this sort gives.
                Collections.sort(events, new EntryComparator());
                // The copy keeps the events after the keyboard's own list is cleared on the next
                // line.
                tracks.add(new ArrayList<MidiEvent>(events));
                events.clear();
            }
        }
        if (tracks.isEmpty()) return;

        // Hyphens stand in for colons in the time, and the name changes only once per second.
        String name = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        File file = new File(SongBrowser.recordingsDir, "Recording " + name + ".mid");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(MidiFile.HEADER_ID);
            // Header body: length 6, then format 1 (tracks played together), the track count, and
            // the division of 500 ticks per quarter.
            out.write(ByteUtils.toBytes(6, 4));
            out.write(ByteUtils.toBytes(1, 2));
            out.write(ByteUtils.toBytes(tracks.size(), 2));
            out.write(ByteUtils.toBytes(TICKS_PER_QUARTER, 2));
            for (int t = 0; t < tracks.size(); t++) {
                // Only t == 0 gets the tempo event, and it applies to every track in the file.
                byte[] track = trackBytes(tracks.get(t), t == 0);
                out.write(MidiFile.TRACK_ID);
                out.write(ByteUtils.toBytes(track.length, 4));
                out.write(track);
            }
        } catch (IOException e) {
            DeviceUtils.toast("Could not save recording", false);
        }
    }

    private static byte[] trackBytes(ArrayList<MidiEvent> events, boolean withTempo) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        if (withTempo) {
            // Delta 0, meta type 0x51 (set tempo), data length 3.
            track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3 });
            track.write(ByteUtils.toBytes(MICROS_PER_QUARTER, 3));
        }
        int lastTick = 0;
        for (MidiEvent event : events) {
            // For ticks 0, 250, 250 the deltas are 0, 250, 0.
            track.write(new VarLength(event.tick - lastTick).bytes);
            lastTick = event.tick;
            // A non-zero velocity gives a note on (0x90), zero gives a note off (0x80), with the
            // channel in the low nibble. For example, channel 1 at velocity 64 gives 0x91, and a
            // note off still writes its velocity byte of 0.
            int status = (event.velocity != 0 ? 0x90 : 0x80) | (event.channel & 0x0F);
            track.write(new byte[] { (byte) status, event.note, event.velocity });
        }
        // End-of-track meta event at delta 0, which readers need to close the chunk.
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        return track.toByteArray();
    }
}
