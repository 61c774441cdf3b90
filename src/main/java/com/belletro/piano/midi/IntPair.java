/*
 * Mutable holder for two ints, both set by the constructor.
 */
package com.belletro.piano.midi;

public class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
