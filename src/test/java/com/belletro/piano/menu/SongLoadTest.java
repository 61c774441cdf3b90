/*
 * Drives the app under Robolectric on a fixed landscape screen. It writes four MIDI files into
 * external Music, starts the app, opens two catalog songs and then the files through the browser,
 * and checks the song panel's labels and track rows. A readable song is expected to leave mode 3.
 * An unreadable file is expected to leave mode 2, show a toast and keep the file browser visible.
 * track and write build the files, using MidiFileTest's chunk framing.
 */
package com.belletro.piano.menu;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;

import com.belletro.piano.App;
import com.belletro.piano.MainActivity;
import com.belletro.piano.midi.MidiFileTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SongLoadTest {

    static void write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /** A track on MIDI channel ch: a program change unless program is -1, then notes a beat (24 ticks) apart from beat firstBeat. */
    static byte[] track(int ch, int program, int firstBeat, int notes) {
        List<Integer> bytes = new ArrayList<>();
        if (program != -1) bytes.addAll(List.of(0, 0xC0 | ch, program));
        // Delta before the first note-on is (firstBeat - 1) * 24 ticks, so firstBeat 3 waits 48.
        // Each delta is one byte and must stay below 128, which holds for firstBeat up to 6.
        int wait = (firstBeat - 1) * 24;
        // Each note is a note-on at velocity 100 and, 12 ticks later, its note-off. The next note
        // waits another 12, so note-ons fall 24 ticks apart. Keys start at 48 + 12 * ch, so
        // channel 2 plays 72, 73, 74 and so on.
        for (int n = 0; n < notes; n++, wait = 12) bytes.addAll(List.of(wait, 0x90 | ch, 48 + 12 * ch + n, 100, 12, 0x80 | ch, 48 + 12 * ch + n, 0));
        bytes.addAll(List.of(0, 0xFF, 0x2F, 0));
        return MidiFileTest.chunk("MTrk", bytes.stream().mapToInt(Integer::intValue).toArray());
    }

    @Test
    public void songPanelShowsTitleComposerAndTracksAndBadFilesSayWhy() throws IOException {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        write(new File(music, "noise.mid"), "not a midi file".getBytes());
        // a MIDI header and one track with a tempo and no notes
        write(new File(music, "silence.mid"), MidiFileTest.file(MidiFileTest.chunk("MThd", 0, 0, 0, 1, 0, 96),
            MidiFileTest.chunk("MTrk", 0, 0xFF, 0x51, 3, 7, 0xA1, 0x20, 0, 0xFF, 0x2F, 0)));
        // scale.mid is written only after App.start, since catalogMidi reads the static
        // SongListView.songData and DeviceUtils.assets.
        App.start();
        write(new File(music, "scale.mid"), MenuViews.catalogMidi(1));
        // violin from beat 3, a track with no program from beat 1, flute from beat 2
        write(new File(music, "trio.mid"), MidiFileTest.file(MidiFileTest.chunk("MThd", 0, 1, 0, 3, 0, 24),
            track(0, 40, 3, 3), track(1, -1, 1, 4), track(2, 73, 2, 5)));
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.play());

        MenuViews.openSong(6, 6);
        assertEquals(3, MainActivity.mainMenu.mode);
        SongMenu panel = MenuViews.songPanel();
        assertEquals("Ode to Joy", MenuViews.text(panel.titleLabel));
        assertEquals("Ludwig van Beethoven", MenuViews.text(panel.subtitleLabel));
        assertEquals(2, TrackListView.tracks.size());
        assertEquals("Right hand / 15 notes", MenuViews.trackTitle(0));
        assertEquals("Left hand / 7 notes", MenuViews.trackTitle(1));

        App.back();
        MenuViews.openSong(0, 0);
        assertEquals("Twinkle, Twinkle, Little Star", MenuViews.text(panel.titleLabel));
        assertEquals(2, TrackListView.tracks.size());
        assertEquals("Right hand / 14 notes", MenuViews.trackTitle(0));

        App.back();
        App.tap(MenuViews.categoryKey(9)); // Open MIDI
        // The Music folder's row is tapped first to enter it. files() is read again before each
        // later tap because the listed rows change.
        App.tap(MenuViews.fileRow(MenuViews.files().indexOf(music)));
        App.tap(MenuViews.fileRow(MenuViews.files().indexOf(new File(music, "scale.mid"))));
        assertEquals(3, MainActivity.mainMenu.mode);
        assertEquals("scale.mid", MenuViews.text(panel.titleLabel));
        // For a file, the subtitle is its folder path with a trailing slash.
        assertEquals(music.getPath() + "/", MenuViews.text(panel.subtitleLabel));
        assertEquals("Acoustic Grand Piano / 8 notes", MenuViews.trackTitle(0));

        App.back();
        App.tap(MenuViews.fileRow(MenuViews.files().indexOf(new File(music, "trio.mid"))));
        // Rows are expected in order of first note, not file order. The track with no program
        // starts at beat 1 and shows as Acoustic Grand Piano, flute starts at beat 2, and violin
        // at beat 3.
        assertEquals(3, TrackListView.tracks.size());
        assertEquals("Acoustic Grand Piano / 4 notes", MenuViews.trackTitle(0));
        assertEquals("Flute / 5 notes", MenuViews.trackTitle(1));
        assertEquals("Violin / 3 notes", MenuViews.trackTitle(2));

        App.back();
        App.tap(MenuViews.fileRow(MenuViews.files().indexOf(new File(music, "noise.mid"))));
        assertEquals("Cannot load midi file", ShadowToast.getTextOfLatestToast());
        // A refused file leaves the menu on mode 2 instead of opening the song panel.
        assertEquals(2, MainActivity.mainMenu.mode);
        App.tap(MenuViews.fileRow(MenuViews.files().indexOf(new File(music, "silence.mid"))));
        assertEquals("Empty or corrupt midi file", ShadowToast.getTextOfLatestToast());
        assertEquals(2, MainActivity.mainMenu.mode);
        assertEquals(View.VISIBLE, MenuViews.browser().fileBrowser.getVisibility());
    }
}
