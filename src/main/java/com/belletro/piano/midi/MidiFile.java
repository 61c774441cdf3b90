package com.belletro.piano.midi;

import com.belletro.piano.Playback;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a Standard MIDI File. Every note from 21 to 108 goes to Playback.rawEvents as a MidiEvent
 * (note number, group, tick, velocity, MIDI channel); a note off has no velocity. Groups are the
 * tracks that hold notes, numbered from 0 in track order.
 */
public class MidiFile {
    static final byte[] HEADER_ID = { 'M', 'T', 'h', 'd' };
    static final byte[] TRACK_ID = { 'M', 'T', 'r', 'k' };

    public int ticksPerQuarter;
    /** One IntPair(microseconds per quarter, tick) per tempo change. */
    public ArrayList<IntPair> tempoEvents = new ArrayList<IntPair>();
    public int groupCount;
    /** One ChannelInfo per group and MIDI channel that has notes. */
    public ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();

    /** The last program change seen on each MIDI channel. */
    private final byte[] programs = new byte[16];

    public MidiFile(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        byte[] id = new byte[4];
        data.readFully(id);
        if (!ByteUtils.regionEquals(id, HEADER_ID, 0, 4)) throw new IOException("Not a MIDI file");
        int length = data.readInt();
        if (length < 6) throw new IOException("Not a MIDI file");
        byte[] header = new byte[length];
        data.readFully(header);
        int trackCount = ByteUtils.readBigEndian(header, 2, 2);
        ticksPerQuarter = ByteUtils.readBigEndian(header, 4, 2);

        for (int track = 0; track < trackCount; ) {
            if (data.read(id) < 4) break;
            length = data.readInt();
            if (length < 0) throw new IOException("Not a MIDI file");
            byte[] chunk = new byte[length];
            data.readFully(chunk);
            if (ByteUtils.regionEquals(id, TRACK_ID, 0, 4)) {
                readTrack(new ByteArrayInputStream(chunk));
                track++;
            }
        }
    }

    private void readTrack(InputStream in) throws IOException {
        final int firstChannel = channels.size();
        byte group = -1;
        int tick = 0, status = 0;
        while (in.available() > 0) {
            tick += new VarLength(in).value;
            int first = in.read();
            if (first == 0xFF) {
                RawEvent meta = new RawEvent(in);
                if (meta.type == 0x51) tempoEvents.add(new IntPair(ByteUtils.readBigEndian(meta.bytes, 0, 3), tick));
                else if (meta.type == 0x2F) break;
                continue;
            } else if (first == 0xF0 || first == 0xF7) {
                in.skip(new VarLength(in).value);
                continue;
            }
            // running status: a data byte repeats the last status
            int data1 = first;
            if (first >= 0x80) {
                status = first;
                data1 = in.read();
            }
            int type = status & 0xF0, midiChannel = status & 0x0F;
            int data2 = (type == 0xC0 || type == 0xD0) ? 0 : in.read();
            if (type == 0xC0) {
                programs[midiChannel] = (byte) data1;
            } else if ((type == 0x80 || type == 0x90) && data1 >= 21 && data1 <= 108) {
                if (group == -1) group = (byte) groupCount++;
                if (type == 0x90 && data2 != 0) {
                    Playback.rawEvents.add(new MidiEvent((byte) data1, group, tick, (byte) data2, (byte) midiChannel));
                    if (!hasChannel(firstChannel, midiChannel)) channels.add(new ChannelInfo((byte) midiChannel, group, (byte) 0));
                } else {
                    Playback.rawEvents.add(new MidiEvent((byte) data1, group, tick, (byte) midiChannel));
                }
            }
        }
        for (int i = firstChannel; i < channels.size(); i++) {
            channels.get(i).program = programs[channels.get(i).channel];
        }
    }

    /** Whether this track, whose channels start at firstChannel, already lists the MIDI channel. */
    private boolean hasChannel(int firstChannel, int midiChannel) {
        for (int i = firstChannel; i < channels.size(); i++) {
            if (channels.get(i).channel == midiChannel) return true;
        }
        return false;
    }
}
