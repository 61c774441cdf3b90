package com.belletro.piano.midi;

/**
 * One note event. The four-argument constructor, a note off, leaves velocity at 0. enabled starts
 * false and data stays null unless assigned.
 */
public class MidiEvent {
    public byte note;
    public byte group;
    public int tick;

    public byte velocity;
    public byte channel;

    public boolean enabled = false;

    public VarLength data;

    public MidiEvent(byte note, byte group, int tick, byte channel) {
        this.note = note;
        this.group = group;
        this.tick = tick;

        this.channel = channel;
    }

    public MidiEvent(byte note, byte group, int tick, byte velocity, byte channel) {
        this.note = note;
        this.group = group;
        this.tick = tick;

        this.velocity = velocity;
        this.channel = channel;
    }
}
