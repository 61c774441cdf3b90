package com.belletro.piano.midi;

/**
 * One note event. The four-argument constructor leaves duration at 0. enabled starts false and
 * data stays null unless assigned.
 */
public class MidiEvent {
    public byte channel;
    public byte note;
    public int tick;

    public byte duration;
    public byte velocity;

    public boolean enabled = false;

    public VarLength data;

    public MidiEvent(byte channel, byte note, int tick, byte velocity) {
        this.channel = channel;
        this.note = note;
        this.tick = tick;

        this.velocity = velocity;
    }

    public MidiEvent(byte channel, byte note, int tick, byte duration, byte velocity) {
        this.channel = channel;
        this.note = note;
        this.tick = tick;

        this.duration = duration;
        this.velocity = velocity;
    }
}
