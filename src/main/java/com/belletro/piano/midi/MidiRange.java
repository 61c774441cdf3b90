package com.belletro.piano.midi;

/**
 * Defaults cover the full 0-127 range on channel 0.
 */
public class MidiRange {
    public byte minNote = 0;
    public byte maxNote = 127;
    public byte minVelocity = 0;
    public byte maxVelocity = 127;
    public byte channel = 0;
    public int total;
    public int count;

    /**
     * Float division: total 0 gives Infinity, or NaN when count is also 0.
     */
    public float ratio() {
        return ((float) count / total);
    }
}
