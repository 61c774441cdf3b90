package com.belletro.piano;

import java.util.ArrayList;

public class NoteGroups {

	public int size, pendingCount = 0, activeIndex = 0, playCount = 0;
	public byte groupSizes[]; 
	public int groupTicks[];
	public boolean groupDone[];
	public byte capacity[], remaining[];

	public NoteSequence[][] groups;

	/**
	 * ticks holds Integer ticks in the same order as clusterGroups and must be at least as
	 * long.
	 */
	public NoteGroups(ArrayList ticks, ArrayList<ArrayList<NoteCluster>> clusterGroups) {
		this.size = clusterGroups.size();
		this.groupSizes = new byte[size];
		this.groupTicks = new int[size];
		this.groupDone = new boolean[size];
		this.remaining = new byte[size];
		this.capacity = new byte[size];
		
		this.groups = new NoteSequence[size][];
		for (int i = 0; i < size; ++i) {
			groupTicks[i] = (Integer) ticks.get(i);
			// The size is stored as a byte, so a group must hold at most 127 clusters.
			capacity[i] = remaining[i] = groupSizes[i] = (byte) clusterGroups.get(i).size();
			groupDone[i] = false;
			this.groups[i] = new NoteSequence[groupSizes[i]];
			// wrap each cluster of the group in a sequence
			for (int j = 0; j < groupSizes[i]; ++j) {
				this.groups[i][j] = new NoteSequence(clusterGroups.get(i).get(j));
			}
		}
	}

	/**
	 * Restores every sequence in group i to unmuted, unscheduled, full gain from Playback.now,
	 * then marks the group done.
	 */
	public void resetGroup(int i) {
		// Reset group
		for (byte j = 0; j < groupSizes[i]; ++j) { // Reset notes
			groups[i][j].muted = false;
			groups[i][j].state = 0;
			groups[i][j].ticks = Playback.now;
			groups[i][j].gain = 1f;
		}
		groupDone[i] = true;
	}
}
