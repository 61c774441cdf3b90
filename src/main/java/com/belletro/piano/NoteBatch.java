package com.belletro.piano;

import com.belletro.piano.midi.MidiEvent;

import java.util.ArrayList;

public class NoteBatch {

	/**
	 * 
	 * Collects the enabled note events of a Midi event list into parallel arrays.
	 *
	 */

	public int count;
	int cursor;
	byte noteCodes[], noteTracks[], noteKeys[];
	public byte noteVelocities[];
	public int noteTicks[];

	public boolean noteAudible[];

	/**
	 * count sizes the arrays. It must be at least the number of events passing the filter below.
	 */
	public NoteBatch(ArrayList<MidiEvent> events, int count) {

		this.count = count;
		this.cursor = 0;

		this.noteCodes = new byte[count];
		this.noteVelocities = new byte[count];
		this.noteTicks = new int[count];
		this.noteAudible = new boolean[count];
		this.noteTracks = new byte[count];
		this.noteKeys = new byte[count];
		int noteCursor = 0;
		MidiEvent e;
		for (int i = 0; i < events.size(); i++) {
			e = events.get(i);
			// skip events without a tick value and disabled events

			if (e.tick != -1 && e.enabled) {

				noteCodes[noteCursor] = e.note;
				noteVelocities[noteCursor] = e.velocity;
				noteTicks[noteCursor] = e.tick;
				noteTracks[noteCursor] = e.group;
				// note - 21 indexes sortedKeyIds, so note must be at least 21 and within the
				// table.
				noteKeys[noteCursor] = PianoKeys.sortedKeyIds[e.note - 21];

				noteCursor++;

			}
		}
	}
}
