/*
 * Runs practice playback. loadTrack copies note-ons into the NoteRenderer with their durations and
 * colours, picks a starting scroll column and resets state. tick applies speed changes, turns a
 * single top-bar touch into a seek, and advances the clock. With one track selected (startIndex
 * not -2), the clock stops at each next chord of that track in state 4, latching its keys and
 * scrolling them into view, until cancelSeek becomes true. With -2, all tracks play without
 * stopping.
 */
package com.belletro.piano;

import com.belletro.piano.gl.BoardRenderer;

public class PracticeMode extends Playback {
    /**
     * touchActive marks a seek drag in progress and pendingKey a scroll waiting for every finger
     * to lift. speedChanged marks a setSpeed not yet applied, cancelSeek ends the wait at a chord,
     * and needsSync asks tick to latch and scroll to the next chord.
     */
    public static boolean touchActive, pendingKey, speedChanged, cancelSeek, needsSync;
    public static int currentMinutes, totalMinutes;
    /**
     * targetPosition is the scroll start column. The seconds fields feed the time display.
     */
    public static byte targetPosition, currentSeconds, totalSeconds;
    public static byte colorIndex;
    /**
     * endPosition is the tick of the chord to stop at and lastPosition the tick of the chord last
     * reached. In both, -1 means none.
     */
    public static int speedPercent, endPosition, lastPosition;
    public static NoteRenderer track;
    static byte chordLeft, chordRight;
    // the keys at the chord's left and right edges
    static byte leftKey, rightKey;
    /**
     * The seek target in ticks taken from a top-bar touch; -1 means no seek this tick.
     */
    static int touchPosition;
    /**
     * The last displayed seconds value; -1 forces the next refresh.
     */
    static byte previousSeconds;
    /**
     * Read only by chooseScrollTarget, because loadTrack declares a local variable of the same
     * name.
     */
    static byte keyOffset;

    public static void setSpeed(int percent) {
        // Applied on the next tick, which reads speedChanged.
        speedPercent = percent;
        speedChanged = true;
    }

    public static void loadTrack(int index) {
        PianoKeys.layoutMode = 2;
        startAt(index);
        // Track colours cycle from 1 to 7, so track 8 gives 2.
        colorIndex = (byte) ((startIndex % 7) + 1);
        previousSeconds = -1;
        lastPosition = -1;
        endPosition = -1;
        track.allocate(noteSet.count / 2);
        int noteIndex = 0;
        // Every track's note-ons are copied whatever startIndex is, each with its own track
        // colour.
        for (int i = 0; i < noteSet.count; i++) {
            if (noteSet.noteVelocities[i] != 0) {
                track.noteKeys[noteIndex] = noteSet.noteKeys[i];
                track.noteTracks[noteIndex] = noteSet.noteTracks[i];
                track.noteColors[noteIndex] = (byte) ((noteSet.noteTracks[i] % 7) + 1);
                track.noteShapes[noteIndex] = PianoKeys.keyShape[noteSet.noteKeys[i]];
                track.noteOnTicks[noteIndex] = noteSet.noteTicks[i];
                // Pairs the note-on with the first later event on the same key and track that has
                // velocity 0.
                for (int j = i + 1; j < noteSet.count; j++) {
                    if (noteSet.noteKeys[j] == noteSet.noteKeys[i] && noteSet.noteTracks[j] == noteSet.noteTracks[i] && noteSet.noteVelocities[j] == 0) {
                        track.noteDurations[noteIndex] = noteSet.noteTicks[j] - noteSet.noteTicks[i];
                        track.noteOffTicks[noteIndex] = track.noteOnTicks[noteIndex] + track.noteDurations[noteIndex];
                        break;
                    }
                }
                // Called after the duration is set. A note-on with no later release keeps whatever
                // noteDurations and noteOffTicks already held.
                track.updateNoteBounds(noteIndex);
                noteIndex++;
            }
        }
        byte halfRange;
        boolean allVisible = false;
        // With visibleKeys 52 no target is computed, and targetPosition keeps its earlier value.
        if (PianoKeys.visibleKeys == 52) {
            allVisible = true;
        } else {
            if (startIndex == -2) {
                if (rightColumn - leftColumn <= PianoKeys.visibleKeys) {
                    // Centres the range. Columns 10 to 30 with 26 visible keys start at 10 + 10 -
                    // 13 = 7.
                    targetPosition = (byte) (leftColumn + (byte) ((rightColumn - leftColumn) / 2) - PianoKeys.visibleKeys / 2);
                    allVisible = true;
                } else {
                    allVisible = false;
                }
            } else {
                // An exact fit starts at the left column, and a narrower range is centred as
                // above.
                if (Playback.trackRanges.get(startIndex).rightColumn - Playback.trackRanges.get(startIndex).leftColumn == PianoKeys.visibleKeys) {
                    targetPosition = Playback.trackRanges.get(startIndex).leftColumn;
                    allVisible = true;
                } else if (Playback.trackRanges.get(startIndex).rightColumn - Playback.trackRanges.get(startIndex).leftColumn <= PianoKeys.visibleKeys) {
                    halfRange = (byte) ((Playback.trackRanges.get(startIndex).rightColumn - Playback.trackRanges.get(startIndex).leftColumn) / 2);
                    targetPosition = (byte) (Playback.trackRanges.get(startIndex).leftColumn + halfRange - PianoKeys.visibleKeys / 2);
                    allVisible = true;
                } else {
                    allVisible = false;
                }
            }
        }

        // The range is too wide, so the window slides to take in each note in order, starting from
        // targetPosition's current value. The scan stops at the first note where the window can no
        // longer hold every earlier note as well, and keeps the last window that did.
        if (!allVisible) {
            // last scroll start under which every note seen so far still fits
            byte lastFit = 0;
            byte keyColumn, keyOffset;
            scan:
            for (int i = 0; i < noteSet.count; i++) {
                if ((noteSet.noteVelocities[i] != 0) && ((startIndex == -2) || (noteSet.noteTracks[i] == startIndex))) {
                    keyOffset = PianoKeys.keyShape[noteSet.noteKeys[i]];
                    keyColumn = PianoKeys.keyColumn[noteSet.noteKeys[i]];
                    // A note's left edge is keyColumn when keyShape is 1, and one column
                    // lower when it is 0. Its right edge is keyColumn + 1.
                    if (targetPosition > (byte) (keyColumn - (1 - keyOffset))) {
                        targetPosition = (byte) (keyColumn - (1 - keyOffset));
                    } else if (targetPosition + PianoKeys.visibleKeys < (byte) (keyColumn + 1)) {
                        targetPosition = (byte) (keyColumn + 1 - PianoKeys.visibleKeys);
                    }
                    // Rechecks every qualifying note back to the first one, including note i. A
                    // miss restores lastFit and ends both loops.
                    for (int j = i; j >= 0; j--) {
                        if ((noteSet.noteVelocities[j] != 0) && ((startIndex == -2) || (noteSet.noteTracks[j] == startIndex))) {
                            keyColumn = PianoKeys.keyColumn[noteSet.noteKeys[j]];
                            keyOffset = PianoKeys.keyShape[noteSet.noteKeys[j]];
                            if (targetPosition > (byte) (keyColumn - (1 - keyOffset))
                                    || targetPosition + PianoKeys.visibleKeys < (byte) (keyColumn + 1)) {
                                targetPosition = lastFit;
                                break scan;
                            }
                        }
                    }
                    lastFit = targetPosition;
                }
            }
        }

        pendingKey = false;
        // Applied at once here, while later moves wait on pendingKey.
        MainActivity.leftKeyboard.setScrollStart(targetPosition);
        cancelSeek = false;
        // Makes the first tick find and latch the first chord.
        needsSync = true;
        PracticeMode.speedPercent = 100;
        touchPosition = -1;
        track.initialized = true;
        // Totals treat startTick as milliseconds at 100% speed.
        totalMinutes = DeviceUtils.millisToMinutes(startTick);
        totalSeconds = DeviceUtils.millisToSeconds(startTick);
        stop();
    }

    /**
     * Same release as in PlaybackEngine, but without lag, and with the track's colour passed to
     * the key.
     */
    public static void releaseDueNotes() {
        if (noteSet.cursor < noteSet.count) {
            // Strict >, so an event at exactly position waits for the next call.
            if (position > noteSet.noteTicks[noteSet.cursor]) {
                for (int i = noteSet.cursor; i < noteSet.count; i++) {
                    if (position > noteSet.noteTicks[i]) {
                        if (!noteSet.noteAudible[i]) {
                            MainActivity.leftKeyboard.updateKeyState(noteSet.noteKeys[i], noteSet.noteVelocities[i], (byte) ((noteSet.noteTracks[i] % 7) + 1));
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

    public static void tick() {
        float fraction;
        // A speed of 50 gives playRate 2.0 and doubles endTime, keeping the played share. A speed of
        // 0 stretches the length tenfold and pauses.
        if (speedChanged) {
            // A nonzero speed rescales endTime from startTick. A speed of 0 stretches it tenfold,
            // refreshes the time display, and pauses with setState(3, true).
            if (speedPercent != 0) {
                setState((byte) 3, false);
                playRate = (float) 100 / (float) speedPercent;
                fraction = (float) (elapsed) / (float) endTime;
                endTime = (int) ((float) startTick * playRate);
                pauseStart = now - (long) (fraction * (float) endTime);
                elapsed = now - pauseStart;
            } else {
                fraction = (float) (elapsed) / (float) endTime;
                endTime = (int) ((float) startTick * 10f);
                pauseStart = now - (long) ((float) endTime * fraction);
                elapsed = now - pauseStart;
                currentSeconds = DeviceUtils.millisToSeconds(elapsed);
                if (noteSet.cursor < noteSet.count) {
                    previousSeconds = currentSeconds;
                    currentMinutes = DeviceUtils.millisToMinutes(elapsed);
                    MainActivity.overlayView.refreshTime();
                }
                setState((byte) 3, true);
            }
            // The shown total follows the rescaled length: startTick 60000 at 50% shows 2 minutes.
            totalMinutes = DeviceUtils.millisToMinutes(endTime);
            totalSeconds = DeviceUtils.millisToSeconds(endTime);
            speedChanged = false;
        }
        if (MainActivity.showAdvancedControls) {
            if (MainActivity.touchEnabled && MainActivity.touchCount == 1) {
                // The high 16 bits are compared with topBarsHeight, and the low 16 bits are the x
                // pixel. For example, x 540 on a 1080-wide screen with startTick 120000 seeks to
                // 60000.
                if ((MainActivity.touchPositions[0] != -1) && ((MainActivity.touchPositions[0] >> 16) <= BoardRenderer.topBarsHeight)) {
                    touchPosition = (int) (((float) (MainActivity.touchPositions[0] & 65535) / DeviceUtils.pixelSize[0]) * (float) startTick);
                }
            }
        }

        if (touchPosition > -1) {
            // Keys are reset once, at the start of a drag, not on every tick of it.
            if (!touchActive) {
                MainActivity.leftKeyboard.resetKeys();
                touchActive = true;
            }
            // Seeks into the first 3% snap to the start. With startTick 120000, anything below
            // 3600 goes to 0.
            if (touchPosition < startTick * 0.03f) {
                pauseStart = now;
                position = 0;
                elapsed = 0;
            } else {
                // pauseStart is set so that elapsed equals touchPosition * playRate, which puts
                // position at touchPosition.
                pauseStart = now - (int) ((float) touchPosition * playRate);
                elapsed = now - pauseStart;
                PracticeMode.position = (int) ((float) elapsed / playRate);
            }
            MainActivity.leftKeyboard.resetAllKeys();
            track.updateVisibleRange();
            // For one track, the seek rebuilds the cursor and marks passed events audible. It then
            // searches from lastPosition -1, so the first later note-on of the track is the chord,
            // and latches that chord's keys now. With -2, the cursor is rebuilt when the drag ends
            // instead.
            if (startIndex != -2) {
                lastPosition = -1;
                endPosition = -1;
                for (int i = 0; i < noteSet.count; i++) {
                    if (PracticeMode.position < noteSet.noteTicks[i]) {
                        noteSet.cursor = i;
                        break;
                    } else {
                        noteSet.noteAudible[i] = true;
                    }
                }
                for (int i = noteSet.cursor; i < noteSet.count; i++) {
                    if (noteSet.noteTracks[i] == startIndex) {
                        if (noteSet.noteVelocities[i] != 0) {
                            if (noteSet.noteTicks[i] > lastPosition) {
                                endPosition = noteSet.noteTicks[i];
                                break;
                            }
                        }
                    }
                }
                for (int i = noteSet.cursor; i < noteSet.count; i++) {
                    if (noteSet.noteTicks[i] <= endPosition) {
                        if (noteSet.noteTicks[i] == endPosition) {
                            if (noteSet.noteVelocities[i] != 0) {
                                if (noteSet.noteTracks[i] == startIndex) {
                                    MainActivity.leftKeyboard.latchKey(noteSet.noteKeys[i], noteSet.noteVelocities[i]);
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                // Cleared because the chord was latched here. States 2 and 3 keep their pause.
                needsSync = false;
                if (state != 3 && state != 2) {
                    state = 0;
                }
                cancelSeek = false;
            }
            touchPosition = -1;
            started = true;
        } else {
            // On the first tick after a drag, keys are synced and, for -2, the cursor is rebuilt.
            // Then every event from the cursor on is marked unplayed so it sounds again.
            if (touchActive) {
                MainActivity.leftKeyboard.syncKeyStates();
                if (startIndex == -2) {
                    for (int i = 0; i < noteSet.count; i++) {
                        if (PracticeMode.position < noteSet.noteTicks[i]) {
                            noteSet.cursor = i;
                            break;
                        } else {
                            noteSet.noteAudible[i] = true;
                        }
                    }
                }
                for (int i = noteSet.cursor; i < noteSet.count; i++) {
                    noteSet.noteAudible[i] = false;
                }
                touchActive = false;
            }
            // Ends the wait at a chord: the clock jumps to endPosition, and recording it in
            // lastPosition makes the next search find a later chord.
            if (cancelSeek) {
                if (state != 2 && state != 3) {
                    // elapsed follows from this pauseStart in the clock step below, once state is
                    // 0.
                    pauseStart = now - (long) ((float) endPosition * playRate);
                    PracticeMode.position = endPosition;
                    lastPosition = endPosition;
                    // Up to the chord, this track's note-ons press any key not already held, and
                    // other tracks' earlier note-ons are skipped as audible. A release on a
                    // latched key is also marked audible, so it is not sent.
                    for (int i = noteSet.cursor; i < noteSet.count; i++) {
                        if (noteSet.noteTicks[i] <= endPosition) {
                            if (noteSet.noteTracks[i] == startIndex) {
                                if (noteSet.noteVelocities[i] != 0) {
                                    if (!MainActivity.leftKeyboard.keyHeld[noteSet.noteKeys[i]]) {
                                        noteSet.noteAudible[i] = true;
                                        MainActivity.leftKeyboard.pressKey(noteSet.noteKeys[i], noteSet.noteVelocities[i]);
                                    }
                                }
                            } else if ((noteSet.noteTicks[i] < endPosition) && (noteSet.noteVelocities[i] != 0)) {
                                noteSet.noteAudible[i] = true;
                            }
                            if (noteSet.noteVelocities[i] == 0) {
                                if (MainActivity.leftKeyboard.keyLatched[noteSet.noteKeys[i]]) {
                                    noteSet.noteAudible[i] = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    endPosition = -1;
                    started = true;
                    needsSync = true;
                    state = 0;
                    cancelSeek = false;
                    track.initialized = true;
                }
            }
            if (pendingKey) {
                // The keyboard scrolls only when no finger is down, so keys do not move under a
                // touch.
                if (MainActivity.touchCount == 0) {
                    MainActivity.leftKeyboard.setScrollStart(targetPosition);
                    pendingKey = false;
                }
            }
            // States 2 and 3 hold the clock by moving pauseStart along with now. State 4 holds it
            // with no update at all, which is why cancelSeek sets pauseStart itself.
            if (state != 2 && state != 3) {
                if (state != 4) {
                    elapsed = now - pauseStart;
                    position = (int) ((float) elapsed / playRate);
                    if (startIndex != -2) {
                        // Finds the next note-on of this track later than lastPosition.
                        if (endPosition == -1) {
                            for (int i = noteSet.cursor; i < noteSet.count; i++) {
                                if (noteSet.noteTracks[i] == startIndex) {
                                    if (noteSet.noteVelocities[i] != 0) {
                                        if (noteSet.noteTicks[i] > lastPosition) {
                                            endPosition = noteSet.noteTicks[i];
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Reaching the chord pins the clock to it, sends the still-unsent releases
                        // that fall before it, and waits in state 4.
                        if ((position >= endPosition) && (endPosition != -1)) {
                            elapsed = (long) ((float) endPosition * playRate);
                            position = endPosition;
                            for (int i = noteSet.cursor; i < noteSet.count; i++) {
                                if (noteSet.noteTicks[i] < endPosition) {
                                    if (noteSet.noteVelocities[i] == 0) {
                                        if (!noteSet.noteAudible[i]) {
                                            MainActivity.leftKeyboard.updateKeyState(noteSet.noteKeys[i], noteSet.noteVelocities[i], (byte) ((noteSet.noteTracks[i] % 7) + 1));
                                            noteSet.noteAudible[i] = true;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            state = 4;
                        }

                        // Runs after endPosition is known, because chooseScrollTarget latches the
                        // notes at that tick.
                        if (needsSync) {
                            MainActivity.leftKeyboard.clearLatches();
                            chooseScrollTarget();

                            needsSync = false;
                        }
                    }
                    if (started) {
                        releaseDueNotes();
                    }
                }
            } else {
                pauseStart = now - (long) (elapsed);
            }
            // Runs on every tick without a seek, paused or not.
            track.advanceWindow();
        }
        currentSeconds = DeviceUtils.millisToSeconds(elapsed);
        // The display refreshes only when the seconds value changes and events remain.
        if (previousSeconds != currentSeconds)
        {
            if (noteSet.cursor < noteSet.count) {
                previousSeconds = currentSeconds;
                currentMinutes = DeviceUtils.millisToMinutes(elapsed);
                MainActivity.overlayView.refreshTime();
            }
        }
        // Triggers one updateVisibleRange and is then cleared. loadTrack and cancelSeek set it.
        if (track.initialized) {
            track.updateVisibleRange();
            track.initialized = false;
        }
    }

    /**
     * Latches the keys of this track's note-ons at endPosition and measures the chord's span in
     * columns. A scroll target is set only when the chord lies partly outside the view.
     */
    public static void chooseScrollTarget() {
        // Sentinels, so the first note sets both edges.
        chordLeft = 127;
        chordRight = 0;

        for (int i = noteSet.cursor; i < noteSet.count; i++) {
            if (noteSet.noteTicks[i] <= endPosition) {
                if (noteSet.noteTicks[i] == endPosition) {
                    if (noteSet.noteVelocities[i] != 0) {
                        if (noteSet.noteTracks[i] == startIndex) {
                            MainActivity.leftKeyboard.latchKey(noteSet.noteKeys[i], noteSet.noteVelocities[i]);
                            // The right edge is keyColumn + 1. The left edge is keyColumn, or one
                            // column lower when keyShape is 0.
                            if (chordRight < PianoKeys.keyColumn[noteSet.noteKeys[i]] + 1) {
                                chordRight = (byte) (PianoKeys.keyColumn[noteSet.noteKeys[i]] + 1);
                                rightKey = noteSet.noteKeys[i];
                            }

                            if (chordLeft > PianoKeys.keyColumn[noteSet.noteKeys[i]] - (1 - PianoKeys.keyShape[noteSet.noteKeys[i]])) {
                                chordLeft = (byte) (PianoKeys.keyColumn[noteSet.noteKeys[i]] - (1 - PianoKeys.keyShape[noteSet.noteKeys[i]]));
                                leftKey = noteSet.noteKeys[i];
                            }
                        }
                    }
                }
            } else {
                break;
            }
        }

        // A chord that fits is brought fully into view. With 20 visible keys and chord columns 30
        // to 38, a view ending at 35 moves to start at 38 - 20 = 18.
        if (chordRight - chordLeft <= PianoKeys.visibleKeys) {
            if (MainActivity.leftKeyboard.scrollFirstKey > chordLeft) {
                targetPosition = chordLeft;
                pendingKey = true;
            } else if (MainActivity.leftKeyboard.scrollEndKey < chordRight) {
                targetPosition = (byte) (chordRight - PianoKeys.visibleKeys);
                pendingKey = true;
            }
        } else {
            // A chord wider than the view can show only one edge. A view right of the chord moves
            // to the right key's left edge, and a view left of it moves so that the left key ends
            // the view.
            if (MainActivity.leftKeyboard.scrollFirstKey > chordRight - 1) {
                keyOffset = PianoKeys.keyShape[rightKey];
                targetPosition = (byte) (chordRight - 1 - (1 - keyOffset));
                pendingKey = true;
            } else if (MainActivity.leftKeyboard.scrollEndKey < chordLeft + 1) {
                keyOffset = PianoKeys.keyShape[leftKey];
                targetPosition = (byte) (chordLeft - PianoKeys.visibleKeys + 1 + (1 - keyOffset));
                pendingKey = true;
            }
        }
    }
}
