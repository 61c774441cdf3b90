/*
 * Orders MidiEvent objects by ascending tick; a negative result means the first event comes
 * earlier.
 */
package com.belletro.piano;

import com.belletro.piano.midi.MidiEvent;

import java.util.Comparator;

public class EntryComparator implements Comparator {
	public int compareEntries(MidiEvent entry1, MidiEvent entry2) {  
		return entry1.tick - entry2.tick;
	} 

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareEntries((MidiEvent)arg0, (MidiEvent)arg1);
	}
}
