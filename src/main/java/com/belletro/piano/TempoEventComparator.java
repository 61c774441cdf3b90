package com.belletro.piano;

import com.belletro.piano.midi.IntPair;

import java.util.Comparator;

/**
 * Orders tempo events (microseconds per quarter, tick) by ascending tick; the difference is exact
 * while ticks are non-negative.
 */
public class TempoEventComparator implements Comparator {
	public int compareTicks(IntPair event1, IntPair event2) {  
		return event1.second - event2.second;
	} 

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareTicks((IntPair)arg0, (IntPair)arg1);
	}
}
