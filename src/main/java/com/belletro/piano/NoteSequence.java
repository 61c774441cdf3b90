package com.belletro.piano;

/**
 * Playback copy of one NoteCluster. The key and value arrays are sized from its count.
 */
public class NoteSequence {

    public byte length;
    public byte[] keys, values;
    public float duration, startTime;
    public byte state;
    public boolean muted, solo;
    public float gain, offset, phase;
    public long ticks;

    public NoteSequence(NoteCluster note) {
        this.length = note.count;
        this.values = new byte[length];
        this.keys   = new byte[length];
        // noteIds and velocities must hold at least count entries, each a Byte, or the cast
        // throws.
        for(int i = 0; i < length; i++ ) {
            this.keys[i]   = (Byte) note.noteIds.get(i);
            this.values[i] = (Byte) note.velocities.get(i);
        }
        this.duration = note.position;
        this.state = 2;
        this.muted = false;
        this.solo  = false;
        this.gain = 1.0f;
        this.offset = 0.0f;
        this.phase  = 0.0f;
    }

}
