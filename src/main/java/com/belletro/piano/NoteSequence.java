package com.belletro.piano;

/**
 * Playback copy of one NoteCluster. The key and velocity arrays are sized from its count.
 */
public class NoteSequence {

    public byte length;
    public byte[] keys, velocities;
    public float x, y;
    public byte state;
    public boolean muted, played;
    public float gain, glowSize, phase;
    public long ticks;

    public NoteSequence(NoteCluster note) {
        this.length = note.count;
        this.velocities = new byte[length];
        this.keys   = new byte[length];
        // noteIds and velocities must hold at least count entries.
        for(int i = 0; i < length; i++ ) {
            this.keys[i]   = note.noteIds.get(i);
            this.velocities[i] = note.velocities.get(i);
        }
        this.x = note.position;
        this.state = 2;
        this.muted = false;
        this.played  = false;
        this.gain = 1.0f;
        this.glowSize = 0.0f;
        this.phase  = 0.0f;
    }

}
