package com.belletro.piano.midi;

/**
 * One track's notes: their count, their sum, and the lowest and highest note and key column. The
 * bounds start at opposite ends, so the first note narrows them.
 */
public class MidiRange {
    public byte highestNote = 0;
    public byte lowestNote = 127;
    public byte rightColumn = 0;
    public byte leftColumn = 127;
    public byte program = 0;
    public int noteCount;
    public int noteSum;

    /**
     * Float division: noteCount 0 gives Infinity, or NaN when noteSum is also 0.
     */
    public float averageNote() {
        return ((float) noteSum / noteCount);
    }
}
