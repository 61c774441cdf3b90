package com.belletro.piano.midi;

/**
 * One MIDI channel that holds notes within one track group.
 */
public class ChannelInfo {
    /** MIDI channel, 0-15. */
    public byte channel;
    /** Index of the track group. */
    public byte group;
    /** Program number, 0-127, an index into TrackNames. */
    public byte program;

    public ChannelInfo(byte channel, byte group, byte program) {
        this.channel = channel;
        this.group = group;
        this.program = program;
    }
}
