package com.belletro.piano;

import com.belletro.piano.midi.IntPair;

import java.util.Comparator;

/**
 * Orders pairs by ascending second; the difference is exact while values are non-negative.
 */
public class GroupComparator implements Comparator {
	public int compareGroups(IntPair group1, IntPair group2) {  
		return group1.second - group2.second;
	} 

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareGroups((IntPair)arg0, (IntPair)arg1);
	}
}
