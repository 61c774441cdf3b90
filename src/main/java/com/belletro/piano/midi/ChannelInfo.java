package com.belletro.piano.midi;

/**
 * One MIDI channel that holds notes within one track group.
 */
public class ChannelInfo {
    /** MIDI channel, 0-15. */
    public byte key;
    /** Index of the track group. */
    public byte group;
    /** Program number, 0-127, an index into TrackNames. */
    public byte channel;

    public ChannelInfo(byte key, byte group, byte channel) {
        this.key = key;
        this.group = group;
        this.channel = channel;
    }
}
