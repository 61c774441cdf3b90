/*
 * Drives touch-paced playback. buildPlaylist groups the selected notes by tick, merges each group
 * down to MainActivity.maxTouches clusters, and marks those note-ons audible so that only touches
 * sound them. tick matches each pending touch to the nearest unplayed cluster of the current group
 * and moves on once every cluster is played. Meanwhile the clock slows past an unplayed group's
 * tick and halts 100 ticks later. releaseDueNotes sends the remaining events, lagging by
 * pendingSteps.
 */
package com.belletro.piano;

import java.util.ArrayList;

public class PlaybackEngine extends Playback {
    public static NoteGroups playlist;
    static int[] targets = new int[10];
    /**
     * tick clears each flag after handling it, whether or not a cluster was found.
     */
    static boolean[] pressed = new boolean[10];
    /**
     * Indexed by group size capped at 3, so tick never uses index 0.
     */
    public static float[] thresholds = new float[4];
    static float fraction;
    /**
     * Ticks by which releases lag behind position. It grows as the clock overruns an unplayed
     * group.
     */
    static int pendingSteps;
    public static byte selectedIndex;

    // Merges the two clusters lying closest together until no more than maxTouches remain.
    public static void mergeClosest(ArrayList<NoteCluster> analyzedKeys) {
        // Larger than any expected distance, so the first distinct pair sets the minimum.
        float minDistance = 9.999999E06F;
        int indexA, indexB;
        indexA = indexB = 0;
        for (int i = 0; i < analyzedKeys.size(); i++) {
            for (int j = 0; j < analyzedKeys.size(); j++) {
                // Each pair is seen twice, as (i, j) and (j, i). The strict comparison keeps the
                // first pair found, and i != j skips a cluster compared with itself.
                if (Math.abs(analyzedKeys.get(i).position - analyzedKeys.get(j).position) < minDistance) {
                    if (i != j) {
                        minDistance = Math.abs(analyzedKeys.get(i).position - analyzedKeys.get(j).position);
                        indexA = j;
                        indexB = i;
                    }
                }
            }
        }

        for (int i = 0; i < analyzedKeys.get(indexA).count; i++) {
            analyzedKeys.get(indexB).noteIds.add(analyzedKeys.get(indexA).noteIds.get(i));
            analyzedKeys.get(indexB).velocities.add(analyzedKeys.get(indexA).velocities.get(i));
        }

        // A plain midpoint that ignores note counts: positions 100 and 140 give 120.
        analyzedKeys.get(indexB).position = (analyzedKeys.get(indexB).position + analyzedKeys.get(indexA).position) * 0.5f;
        analyzedKeys.get(indexB).count += analyzedKeys.get(indexA).count;
        // indexA is removed only after its last use. indexB may shift as a result, but it is no
        // longer read.
        analyzedKeys.remove(indexA);

        // Each call does one merge, so a group of 7 clusters with maxTouches 4 recurses until
        // three merges are done.
        if (analyzedKeys.size() > MainActivity.maxTouches) {
            mergeClosest(analyzedKeys);
        }
    }

    public static void buildPlaylist(int trackIndex) {
        PianoKeys.layoutMode = 3;
        startAt(trackIndex);
        ArrayList<ArrayList<NoteCluster>> groupKeys = new ArrayList<>();
        ArrayList<Integer> groupIds = new ArrayList<>();
        int groupIdx = -1;
        int lastTick = -1;
        // startIndex -1 selects every track, as the filter below shows. The end is one past its
        // start offset, so notes 60 to 72 give 39 and 52.
        if (startIndex == -1) {
            PianoKeys.visibleKeyRange[0] = (byte) (lowestNote - 21);
            PianoKeys.visibleKeyRange[1] = (byte) (highestNote - 20);
        } else {
            PianoKeys.visibleKeyRange[0] = (byte) (Playback.trackRanges.get(startIndex).lowestNote - 21);
            PianoKeys.visibleKeyRange[1] = (byte) (Playback.trackRanges.get(startIndex).highestNote - 20);
        }
        // Must run after visibleKeyRange is set and before the NoteCluster constructors read
        // keyLeftPos and keyWidths.
        MainActivity.leftKeyboard.computeKeyWidths();
        for (int i = 0; i < noteSet.count; i++) {
            if ((noteSet.noteVelocities[i] != 0) && (noteSet.noteTracks[i] == startIndex || startIndex == -1)) {
                // Marked audible so that releaseDueNotes skips these note-ons.
                noteSet.noteAudible[i] = true;
                // A new group starts whenever the tick differs from the previous kept note-on, so
                // groups are runs of equal ticks in event order.
                if (noteSet.noteTicks[i] != lastTick) {
                    groupKeys.add(new ArrayList<NoteCluster>());
                    lastTick = noteSet.noteTicks[i];
                    groupIds.add(lastTick);
                    groupIdx++;
                }
                groupKeys.get(groupIdx).add(new NoteCluster(noteSet.noteKeys[i], noteSet.noteVelocities[i]));
            }
        }

        for (int i = 0; i < groupKeys.size(); i++) {
            if (groupKeys.get(i).size() > MainActivity.maxTouches) {
                mergeClosest(groupKeys.get(i));
            }
        }
        playlist = new NoteGroups(groupIds, groupKeys);
        pendingSteps = 0;
        stop();
    }

    public static void tick() {
        if (playlist.pendingCount < playlist.size) {
            // While state is 1, touches wait and their pressed flags stay set.
            if (state != 1) {
                for (byte i = 0; i < 10; i++) {
                    if (pressed[i]) {
                        selectedIndex = -1;
                        // Picks the unplayed cluster whose x is closest to this touch's
                        // target. If every cluster is already played, the touch is consumed
                        // silently.
                        for (byte j = 0; j < playlist.groupSizes[playlist.pendingCount]; j++) {
                            if (!playlist.groups[playlist.pendingCount][j].played) {
                                if (selectedIndex == -1) {
                                    selectedIndex = j;
                                }
                                if (Math.abs(playlist.groups[playlist.pendingCount][selectedIndex].x - targets[i]) > Math.abs(playlist.groups[playlist.pendingCount][j].x - targets[i])) {
                                    selectedIndex = j;
                                }
                            }
                        }
                        if (selectedIndex != -1) {
                            for (byte k = 0; k < playlist.groups[playlist.pendingCount][selectedIndex].length; k++) {
                                MainActivity.leftKeyboard.setKeyVelocity(playlist.groups[playlist.pendingCount][selectedIndex].keys[k], playlist.groups[playlist.pendingCount][selectedIndex].velocities[k]);
                            }
                            // played keeps a second touch from choosing the same cluster. capacity
                            // counts clusters still unplayed.
                            playlist.groups[playlist.pendingCount][selectedIndex].played = true;
                            playlist.groups[playlist.pendingCount][selectedIndex].state = 1;
                            playlist.capacity[playlist.pendingCount]--;
                            // Sizes 1, 2 and 3 use their own threshold, and larger groups share
                            // index 3.
                            byte diff = (byte) ((playlist.groupSizes[playlist.pendingCount] > 3) ? 3 : playlist.groupSizes[playlist.pendingCount]);
                            // A touch farther than the threshold from its cluster also sounds the
                            // neighbouring key on the touch's side. That is the key after the last
                            // key when the touch is to the right, and the key before the first key
                            // otherwise.
                            if (Math.abs(playlist.groups[playlist.pendingCount][selectedIndex].x - targets[i]) > thresholds[diff]) {
                                byte newKey;
                                if (targets[i] > playlist.groups[playlist.pendingCount][selectedIndex].x) {
                                    newKey = PianoKeys.nextKeyId[playlist.groups[playlist.pendingCount][selectedIndex].keys[playlist.groups[playlist.pendingCount][selectedIndex].length - 1]];
                                    MainActivity.leftKeyboard.keyVelocity[newKey] = playlist.groups[playlist.pendingCount][selectedIndex].velocities[playlist.groups[playlist.pendingCount][selectedIndex].length - 1];
                                } else {
                                    newKey = PianoKeys.prevKeyId[playlist.groups[playlist.pendingCount][selectedIndex].keys[0]];
                                    MainActivity.leftKeyboard.keyVelocity[newKey] = playlist.groups[playlist.pendingCount][selectedIndex].velocities[0];
                                }
                                MainActivity.leftKeyboard.keyNeedsPlay[newKey] = true;
                            }
                            // Release events for this cluster's keys that fall before the group's
                            // tick are marked audible, so releaseDueNotes does not cut off a key
                            // just played.
                            for (byte k = 0; k < playlist.groups[playlist.pendingCount][selectedIndex].length; k++) {
                                for (int j = noteSet.cursor; j < noteSet.count; j++) {
                                    if (noteSet.noteTicks[j] >= playlist.groupTicks[playlist.pendingCount]) {
                                        break;
                                    }
                                    if ((noteSet.noteVelocities[j] == 0) && (noteSet.noteKeys[j] == playlist.groups[playlist.pendingCount][selectedIndex].keys[k])) {
                                        noteSet.noteAudible[j] = true;
                                    }
                                }
                            }
                        }
                        pressed[i] = false;
                    }
                }
            }
            // started lets releases resume once the clock runs again.
            if ((playlist.capacity[playlist.pendingCount] == 0) && (state != 1)) {
                playlist.pendingCount++;
                state = 0;
                started = true;
            }
        }
        // States 1 and 4 freeze the clock: pauseStart follows now, so elapsed stays fixed.
        if (state == 1 || state == 4) {
            pauseStart = now - elapsed;
        } else {
            elapsed = now - pauseStart;
            position = (int) ((float) elapsed / playRate);
            if (playlist.playCount < playlist.size) {
                if (playlist.remaining[playlist.playCount] == 0) {
                    playlist.playCount++;
                }
            }
            if (playlist.activeIndex < playlist.size) {
                // activeIndex moves ahead once position comes within tempoScale of its group's
                // tick, or once playCount has caught up with it.
                if ((position + tempoScale > playlist.groupTicks[playlist.activeIndex]) || (playlist.playCount == playlist.activeIndex)) {
                    playlist.activeIndex++;
                }
            }
            if (playlist.pendingCount < playlist.size) {
                if (!playlist.groupDone[playlist.pendingCount]) {
                    playlist.resetGroup(playlist.pendingCount);
                }
                // Past an unplayed group's tick, playback slows over 100 ticks. An overshoot of 40
                // gives fraction 0.4 and pendingSteps 41, then fraction 0.6 and playRate about
                // 1.67. Near 100 ticks over, position is pinned to the tick plus 100, and state 4
                // halts the clock until the group is played.
                if (position > playlist.groupTicks[playlist.pendingCount]) {
                    fraction = (float) (position - playlist.groupTicks[playlist.pendingCount]) / 100f;
                    pendingSteps = (int) (100f * fraction) + 1;
                    fraction = 1f - fraction;
                    if (fraction < 0.001f) {
                        position = playlist.groupTicks[playlist.pendingCount] + 100;
                        elapsed = (long) ((float) position * playRate);
                        state = 4;
                        started = false;
                    } else {
                        playRate = 1f / fraction;
                        adjustSpeed();
                    }
                } else {
                    playRate = 1.0f;
                    adjustSpeed();
                }
            } else {
                if (playRate > 1.00001f) {
                    playRate = 1.0f;
                    adjustSpeed();
                }
            }

            if (started) {
                position = (int) ((float) elapsed / playRate);
                releaseDueNotes();
            }
        }
    }

    public static void adjustSpeed() {
        // Keeps the played share while rescaling the length. For example, elapsed 30000 of endTime
        // 60000 is 0.5. With startTick 60000 and playRate 2, endTime becomes 120000 and elapsed
        // 60000, so elapsed / playRate stays 30000.
        float fraction = (float) (elapsed) / (float) endTime;
        endTime = (long) ((float) startTick * playRate);
        pauseStart = now - (long) (fraction * (float) endTime);
        elapsed = now - pauseStart;
    }

    /**
     * Handles every event from the cursor that position has passed. Releases lag position by
     * pendingSteps. Events already audible are skipped but still consumed.
     */
    public static void releaseDueNotes() {
        if (noteSet.cursor < noteSet.count) {
            if (position - pendingSteps > noteSet.noteTicks[noteSet.cursor]) {
                for (int i = noteSet.cursor; i < noteSet.count; i++) {
                    if (position - pendingSteps > noteSet.noteTicks[i]) {
                        if (!noteSet.noteAudible[i]) {
                            MainActivity.leftKeyboard.setKeyVelocity(noteSet.noteKeys[i], noteSet.noteVelocities[i]);
                            noteSet.noteAudible[i] = true;
                        }
                        noteSet.cursor++;
                    } else {
                        break;
                    }
                }
            }
        }
    }
}
