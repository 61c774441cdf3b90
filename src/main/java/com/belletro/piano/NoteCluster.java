/*
 * Holds the notes that one touch plays together, starting with a single note whose x position is
 * its key's left edge plus keyWidths[0].
 */
package com.belletro.piano;

import java.util.ArrayList;

class NoteCluster {
    public ArrayList<Byte> noteIds = new ArrayList<>();
    public ArrayList<Byte> velocities = new ArrayList<>();
    public byte count;
    public float position;

    public NoteCluster(byte noteId, byte velocity) {
        noteIds.add(noteId);
        velocities.add(velocity);
        count = 1;
        position = MainActivity.leftKeyboard.keyLeftPos[noteId] + PianoKeys.keyWidths[0];
    }
}
