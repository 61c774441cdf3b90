/*
 * Holds the global playback state as statics and turns a MIDI song into a timed NoteBatch.
 * loadSong opens the song from a file or from a compressed slice of a bundled asset, then
 * prepareNotes converts rawEvents into note-on/off pairs with millisecond times, per-track ranges
 * and raised velocities. PlaybackTickThread acts on mode. start, stop, resume and pauseOrResume
 * set mode and interrupt that thread so it leaves its sleep at once. setState moves the pause and
 * practice sub-state in state, and finish restores the keyboard and UI after a song ends.
 */
package com.belletro.piano;

import android.os.SystemClock;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.menu.SongListView;
import com.belletro.piano.midi.ChannelInfo;
import com.belletro.piano.midi.IntPair;
import com.belletro.piano.midi.MidiEvent;
import com.belletro.piano.midi.MidiFile;
import com.belletro.piano.midi.MidiRange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Playback {

    /**
     * mode is the command PlaybackTickThread reads: 3 ticks playback, 1 resets counters and
     * switches to 3, 0 finishes once lastTickTime has passed, 2 finishes at once, and 4 or -1 park
     * the thread until it is interrupted.
     */
    public static byte state = -1, mode = -1;
    public static MidiFile midiFile;
    public static int position, startTick, startIndex;
    public static NoteBatch noteSet;
    public static boolean loaded;
    public static byte trackCount, maxVelocity;
    public static byte lowestNote, highestNote, leftColumn, rightColumn;
    public static byte songMode;
    public static long lastTickTime, elapsed, pauseStart, now, endTime;
    public static Thread playThread;
    public static float tempoScale, playRate;
    public static ArrayList<MidiRange> trackRanges;
    public static ArrayList<MidiEvent> rawEvents;

    static boolean started;

    /**
     * Must run before any method that interrupts playThread, since those methods use it without a
     * null check.
     */
    public static void start() {
        playThread = new PlaybackTickThread();
        playThread.start();
    }

    /**
     * With entering true the sub-state is applied, and with false it is left. Leaving 1 in layout
     * mode 2 re-enters 2 unless state is 3 or 4, and entering 3 while in 2 leaves 2 instead.
     */
    public static void setState(byte state, boolean entering) {
        if (entering) {
            MainActivity.leftKeyboard.clearKeyStates(true);
            if (state == 1) {
                DeviceUtils.setScreenOn(false);
                // Mode 4 parks the tick thread in its indefinite sleep.
                mode = 4;
                MainActivity.paused = false;
            }
            else if (state == 2) {
                // A pause does not overwrite states 3 or 4.
                if (Playback.state != 3 && Playback.state != 4) {
                    DeviceUtils.activity.runOnUiThread(new ShowPausedLabelTask());
                    Playback.state = 2;
                }
            } else if (state == 3) {
                // Entering 3 from a pause only leaves the pause, which then picks 0 or 3 from the
                // speed.
                if (Playback.state == 2) setState((byte) 2, false);
                else Playback.state = 3;
            }
        } else {
            if (state == 1) {
                DeviceUtils.setScreenOn(true);
                MainActivity.paused = true;
                // Both threads are interrupted so they wake from long sleeps and read the new
                // flags.
                playThread.interrupt();
                MainActivity.renderThread.interrupt();
                if (Playback.state != 3 && Playback.state != 4 && PianoKeys.layoutMode == 2) setState((byte) 2, true);

            } else if (state == 2) {
                if (PianoKeys.layoutMode == 2) {
                    // A practice speed of 0 resumes into state 3 instead of 0.
                    if (PracticeMode.speedPercent != 0) Playback.state = 0;
                    else Playback.state = 3;
                }
                DeviceUtils.activity.runOnUiThread(new HidePausedLabelTask());

            } else if (state == 3) {
                if (Playback.state != 2) Playback.state = 0;
            }
        }
    }

    /**
     * startTick and endTime come from the last entry of noteSet (count - 1), so noteSet must hold
     * at least one note.
     */
    public static void startAt(int index) {
        MainActivity.playToggle.setState((byte) 3);
        MainActivity.speedWheel.scrollToMax();
        if (PianoKeys.layoutMode == 2 && MainActivity.showAdvancedControls) {
            MainActivity.setSpeedWheelVisible(true);
            MainActivity.overlayView.setPartVisible((byte) 0, true);
        }
        DeviceUtils.activity.runOnUiThread(new KeyboardModeTask());
        started = true;
        startIndex = index;
        startTick = noteSet.noteTicks[noteSet.count - 1];
        endTime = startTick;
    }

    public static void loadSong(String path, String name, String composer, int songIndex, boolean external, boolean copyPath) {
        // The overall bounds start at their opposite extremes so that prepareNotes can narrow them
        // with plain min/max comparisons.
        highestNote = 0;
        rightColumn = 0;
        lowestNote = 127;
        leftColumn = 127;

        // Fresh lists, so events and ranges from a previous song are not mixed in.
        rawEvents = new ArrayList<MidiEvent>();
        trackRanges = new ArrayList<MidiRange>();
        try {
            if (external) {
                midiFile = new MidiFile(new FileInputStream(new File(path)));
                // recordingPath is kept only when copyPath is set and is cleared otherwise.
                if (copyPath) MainActivity.mainMenu.songMenu.recordingPath = path;
                else MainActivity.mainMenu.songMenu.recordingPath = null;
            } else {
                // Bundled songs sit back to back in one asset. offsets[songIndex] skips to the
                // song's Deflate-compressed block, and compressedSizes and sizes give its packed
                // and unpacked lengths.
                final InputStream input = DeviceUtils.assets.open("songs.p");
                input.skip(SongListView.songData.offsets[songIndex]);
                final byte[] buffer = new byte[SongListView.songData.compressedSizes[songIndex]];
                // The output is sized to the full unpacked length, so a single inflate call fills
                // it.
                byte[] output = new byte[SongListView.songData.sizes[songIndex]];
                for (int i = 0, length = buffer.length; i < length; i++) buffer[i] = (byte) input.read();
                input.close();
                final Inflater inflater = new Inflater();
                inflater.setInput(buffer);
                try { inflater.inflate(output); }
                catch (DataFormatException e) {}
                // end releases the Inflater's native memory.
                inflater.end();
                midiFile = new MidiFile(new ByteArrayInputStream(output));
            }
        } catch (IOException e) {
            // An unreadable file stops here, before prepareNotes, and leaves the menus unchanged.
            e.printStackTrace();
            DeviceUtils.toast("Cannot load midi file", false);
            return;
        }
        // On failure the menu stays where it was, and on success it switches to the song screen
        // through setMode(3).
        if (!prepareNotes()) {
            DeviceUtils.toast("Empty or corrupt midi file", false);
            return;
        } else {
            MainActivity.mainMenu.songBrowser.toggleKeyboard(false);
            MainActivity.mainMenu.songMenu.updateSong(name, composer, copyPath);
            MainActivity.mainMenu.setMode(3);
        }
    }

    /**
     * Mode 2 makes the tick thread finish at once, while mode 0 finishes only after lastTickTime.
     * The interrupt makes the thread act now instead of after its sleep.
     */
    public static void pauseOrResume(boolean practiceMode) {
        if (practiceMode) mode = 2;
        else mode = 0;
        playThread.interrupt();
    }

    /**
     * Returns false when rawEvents is empty, or when no note-on could be paired with a note-off.
     * In the second case duplicates stays 0 and no NoteBatch is built.
     */
    public static boolean prepareNotes() {
        if (rawEvents == null || rawEvents.size() == 0) return false;
        // Later passes stop scanning at the first greater tick, so they rely on this sort putting
        // events in ascending time.
        Collections.sort(rawEvents, new EntryComparator());
        boolean success = false;

        // if single track without channels containing all the notes
        if (midiFile.groupCount == 1) {
            // Group numbers follow the order in which each MIDI channel is first seen. For
            // example, 5, 9, 5 gives 0, 1, 0. Every channel key must be among those values, or
            // unboxing null throws.
            final HashMap<Byte, Byte> map = new HashMap<Byte, Byte>();
            // The group count is rebuilt from the channels actually seen.
            midiFile.groupCount = 0;
            for (int i = 0; i < rawEvents.size(); i++) {
                final MidiEvent entry = rawEvents.get(i);
                if (!map.containsKey(entry.channel)) {
                    map.put(entry.channel, (byte) midiFile.groupCount);
                    midiFile.groupCount++;
                }
                entry.group = map.get(entry.channel);
            }
            for (int i = 0; i < midiFile.channels.size(); i++) {
                final ChannelInfo channel = midiFile.channels.get(i);
                channel.group = map.get(channel.channel);
            }
        }

        // The tempo loop breaks at the first change past an event, so tempo changes must be in
        // ascending tick order (second).
        Collections.sort(midiFile.tempoEvents, new TempoEventComparator());

        int currentTick = 0, tempoIndex = 0;
        // 500000 microseconds per quarter note is the standard MIDI default tempo, in force until
        // the first tempo change.
        float currentMicro = 500000, currentMili = 0;
        for (int i = 0; i < rawEvents.size(); i++) {
            final MidiEvent entry = rawEvents.get(i);

            // Applies every tempo change at or before this event's tick. Elapsed milliseconds add
            // up in currentMili, and tempoIndex carries over because the events are in tick order.
            for (int k = tempoIndex; k < midiFile.tempoEvents.size(); k++) {
                final IntPair event = midiFile.tempoEvents.get(k);
                if (event.second > entry.tick) break;

                // Example: 500000 µs per quarter at 480 ticks per quarter gives about 1041.67 µs
                // per tick, so 960 ticks add 1000 ms.
                final float tickDuration = (currentMicro / midiFile.ticksPerQuarter);
                currentMili += ((event.second - currentTick) * tickDuration / 1000.0f);
                currentTick = event.second;
                currentMicro = event.first;
                tempoIndex++;
            }
            // Replaces the tick with milliseconds, truncated. Example: with no tempo change, 480
            // ticks per quarter and tick 960, the result is (500000/480/1000)*960 = 1000 ms.
            entry.tick = (int) ((((currentMicro / midiFile.ticksPerQuarter) / 1000.0f) * (entry.tick - currentTick)) + currentMili);
        }

        boolean reorder = false;
        int duplicates = 0;
        for (int i = 0; i < rawEvents.size(); i++) {
            final MidiEvent first = rawEvents.get(i);

            // handle off < on -> on > off
            if (first.velocity != 0 && !first.enabled) {
                // This local endTime shadows the static field. It holds the time of the first
                // later same-group note-on of this key, found before the note-off.
                int endTime = -1;
                for (int k = i + 1; k < rawEvents.size(); k++) {
                    final MidiEvent second = rawEvents.get(k);
                    // enabled marks an event that is already used in a pair, so such events are
                    // skipped.
                    if (second.enabled || first.note != second.note) continue;
                    if (second.velocity == 0) {
                      // Only a note-off in the same group and strictly later can close the note.
                      if ((second.group != first.group) || second.tick <= first.tick) continue;
                      if (endTime != -1) {
                          // When the key was struck again before this note-off, the note-off is
                          // moved back to that restrike, so the first note ends where the next
                          // begins.
                          second.tick = endTime;
                      }
                      first.enabled = true;
                      second.enabled = true;
                      // Two events are counted per matched pair, and the total is handed to
                      // NoteBatch.
                      duplicates += 2;
                      break;
                    } else if (second.tick == first.tick) {
                        // A second note-on of the key at the same tick, in any group, is marked
                        // with tick -1 and enabled, so it is never paired and the next pass skips
                        // it.
                        second.tick = -1;
                        second.enabled = true;
                    } else {
                        if (first.group == second.group) {
                            if (endTime == -1) {
                                endTime = second.tick;
                                reorder = true;
                            }
                            else reorder = true;
                        } else continue;
                    }
                }
            }
        }
        // Moved note-offs can now be out of order, so the list is sorted again.
        if (reorder == true) {
            Collections.sort(rawEvents, new EntryComparator());
            reorder = false;
        }

        // handle on == on / off od off with duration
        for (int i = 0; i < rawEvents.size(); i++) {
            final MidiEvent first = rawEvents.get(i);
            if (first.tick == -1) continue;
            for (int k = i + 1; k < rawEvents.size(); k++) {
                final MidiEvent second = rawEvents.get(k);
                if (second.tick == first.tick) {
                    // A note-off that shares a tick with a note-on moves 1 ms earlier so it sorts
                    // first. For example, an off at 500 with an on at 500 becomes an off at 499.
                    if (first.velocity == 0 && second.velocity != 0) first.tick--;
                    else if (second.velocity == 0 && first.velocity != 0) second.tick--;
                    // Two note-ons or two note-offs at one tick also set reorder, even though
                    // nothing moved.
                    reorder = true;
                } else if (second.tick > first.tick) break;
            }
        }
        if (reorder == true) Collections.sort(rawEvents, new EntryComparator());

        if (duplicates != 0) {
            noteSet = new NoteBatch(rawEvents, duplicates);

            // Tracks are renumbered 0, 1, ... in order of first appearance. Each new track gets a
            // MidiRange carrying the program of the first channel whose group matches.
            final HashMap<Byte, Byte> indexMap = new HashMap<Byte, Byte>();
            trackCount = 0;
            maxVelocity = 0;
            for (int i = 0; i < noteSet.count; i++) {
                noteSet.noteAudible[i] = false;
                // maxVelocity is taken over all entries, note-offs included.
                if (maxVelocity < noteSet.noteVelocities[i]) maxVelocity = noteSet.noteVelocities[i];
                if (!indexMap.containsKey(noteSet.noteTracks[i])) {
                    indexMap.put(noteSet.noteTracks[i], trackCount);
                    trackRanges.add(new MidiRange());
                    for (int k = 0; k < midiFile.channels.size(); k++) {
                        if (midiFile.channels.get(k).group == noteSet.noteTracks[i]) {
                            trackRanges.get(trackCount).program = midiFile.channels.get(k).program;
                            break;
                        }
                    }
                    trackCount++;
                }
                noteSet.noteTracks[i] = indexMap.get(noteSet.noteTracks[i]);
                final MidiRange range = trackRanges.get(noteSet.noteTracks[i]);
                // Only note-ons (velocity above 0) add to a track's count, note sum, note range
                // and key-column range.
                if (noteSet.noteVelocities[i] != 0) {
                    range.noteCount++;
                    range.noteSum += noteSet.noteCodes[i];
                    if (range.lowestNote > noteSet.noteCodes[i]) range.lowestNote = noteSet.noteCodes[i];
                    if (range.highestNote < noteSet.noteCodes[i]) range.highestNote = noteSet.noteCodes[i];
                    if (range.leftColumn > PianoKeys.keyColumn[noteSet.noteKeys[i]])
                        range.leftColumn = PianoKeys.keyColumn[noteSet.noteKeys[i]];
                    if (range.rightColumn < PianoKeys.keyColumn[noteSet.noteKeys[i]])
                        range.rightColumn = PianoKeys.keyColumn[noteSet.noteKeys[i]];
                }
            }
            for (int i = 0; i < trackRanges.size(); i++) {
                // After the increment rightColumn is one past the rightmost column, which makes
                // the range exclusive.
                trackRanges.get(i).rightColumn++;
            }

            // Raises every note-on so the loudest reaches 127. For example, with a max of 100 the
            // gain is 27, so 60 becomes 87. No sum passes 127, because each velocity is at most
            // maxVelocity.
            final byte gain = (byte) (127 - maxVelocity);
            if (gain > 0) for (int i = 0; i < noteSet.count; i++) if (noteSet.noteVelocities[i] > 0) noteSet.noteVelocities[i] += gain;

            for (int i = 0; i < trackCount; i++) {
                final MidiRange r = trackRanges.get(i);
                // The song-wide bounds are the union of the track ranges.
                if (lowestNote > r.lowestNote) lowestNote = r.lowestNote;
                if (highestNote < r.highestNote) highestNote = r.highestNote;
                if (leftColumn > r.leftColumn) leftColumn = r.leftColumn;
                if (rightColumn < r.rightColumn) rightColumn = r.rightColumn;
            }

            // With two tracks, the one with the higher averageNote() goes first, and the track indices
            // are flipped to match.
            if (trackCount == 2 && trackRanges.get(0).averageNote() < trackRanges.get(1).averageNote()) {
                Collections.swap(trackRanges, 0, 1);
                // 1 - t swaps track numbers 0 and 1 to match the swapped ranges.
                for (int i = 0; i < noteSet.count; i++) noteSet.noteTracks[i] = (byte) (1 - noteSet.noteTracks[i]);
            }
            final int startDiff = noteSet.noteTicks[0];
            for (int i = 0; i < noteSet.count; i++) {
                // Shifts all times so the first entry lands at 1000 ms while the gaps are kept.
                // For example, 2350 and 2600 become 1000 and 1250.
                noteSet.noteTicks[i] = (noteSet.noteTicks[i] - startDiff + 1000);
            }
            success = true;
        }
        return success;
    }

    /**
     * Sets mode 1, so the tick thread resets position, elapsed and playRate and then starts
     * ticking. Rendering is made continuous and the render thread is woken.
     */
    public static void stop() {
        loaded = true;
        MainActivity.adController.maybeLoadInterstitial();
        DeviceUtils.setScreenOn(true);
        BoardRenderer.resetTiming();
        MainActivity.setRenderContinuous(true);
        MainActivity.paused = true;
        MainActivity.renderThread.interrupt();
        MainActivity.mainMenu.leaveMenu(true);
        mode = 1;
        playThread.interrupt();
    }

    public static void resume() {
        BoardRenderer.resetTiming();
        MainActivity.setRenderContinuous(true);
        if (PianoKeys.layoutMode == 2 && mode == 4) setState((byte) 1, false);
        // pauseStart is moved back by elapsed so that playback time measured from it continues
        // from where it paused. For example, at now 10000 with 4000 elapsed, pauseStart becomes
        // 6000.
        pauseStart = SystemClock.uptimeMillis() - elapsed;
        mode = 3;
        playThread.interrupt();
    }

    /**
     * Runs on the tick thread when a song ends or is stopped. Keys are reset only if notes remain
     * unplayed (cursor below count).
     */
    static void finish() {
        DeviceUtils.setScreenOn(false);
        if (PianoKeys.layoutMode == 2 && MainActivity.showAdvancedControls) DeviceUtils.activity.runOnUiThread(new ResetViewTask());
        MainActivity.playToggle.setState((byte) 2);
        if (noteSet.cursor < noteSet.count) {
            MainActivity.leftKeyboard.resetKeys();
            MainActivity.rightKeyboard.resetKeys();
        }
        PianoKeys.readLayoutSetting();
        MainActivity.setRenderContinuous(false);
        MainActivity.paused = false;
        // These flags and the interrupt make the render thread lay out the keys again and request
        // a render.
        PianoKeys.layoutChanged = true;
        MainActivity.resizing = true;
        MainActivity.renderThread.interrupt();
        DeviceUtils.activity.runOnUiThread(new ResetKeyboardTask());
    }
}
