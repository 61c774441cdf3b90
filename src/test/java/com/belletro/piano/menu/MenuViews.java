/*
 * Finds the menu's widgets and data for tests by walking the static MainActivity.mainMenu tree. It
 * also reads a catalog song's MIDI bytes from the songs.p asset. Each lookup reads live state when
 * called, so its result depends on the screen that earlier taps left open. files and fileRow share
 * one index order, so an index taken from files() can be passed to fileRow.
 */
package com.belletro.piano.menu;

import android.view.View;

import com.belletro.piano.App;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** The menu's views and state that the tests in other packages reach. */
public final class MenuViews {
    public static MenuPanel list() {
        return MainActivity.mainMenu.list;
    }

    public static MenuButton play() {
        return list().playStopButton;
    }

    public static MenuButton record() {
        return list().recordButton;
    }

    public static SongBrowser browser() {
        return MainActivity.mainMenu.songBrowser;
    }

    public static View categoryKey(int category) {
        // category is a direct index into the strip's keys, so a value outside the array throws
        // ArrayIndexOutOfBoundsException.
        return browser().categoryStrip.keys[category];
    }

    public static SongRowView songRow(SongListView list, int songIndex) {
        // Returns the first row, in group order, whose songIndex matches, or null if none does.
        // Every row must be a SongRowView or the cast throws.
        for (SongGroup group : list.groups) {
            for (Object row : group.rows) {
                if (((SongRowView) row).songIndex == songIndex) return (SongRowView) row;
            }
        }
        return null;
    }

    /** Taps the category, then the song's row: the song panel opens. */
    public static void openSong(int category, int songIndex) {
        App.tap(categoryKey(category));
        App.tap(songRow(browser().songList, songIndex));
    }

    public static TrackRowView trackRow(int track) {
        // The list is static, so its rows belong to whichever song panel was opened last.
        return TrackListView.tracks.get(track);
    }

    public static String trackTitle(int track) {
        // Joins the row's two labels with " / ", giving for example "Right hand / 15 notes".
        return trackRow(track).title + " / " + trackRow(track).subtitle;
    }

    public static String text(LabelView label) {
        return label.text;
    }

    public static SongMenu songPanel() {
        return MainActivity.mainMenu.songMenu;
    }

    public static String title() {
        return songPanel().titleLabel.text;
    }

    public static String subtitle() {
        return songPanel().subtitleLabel.text;
    }

    public static MenuButton delete() {
        return songPanel().deleteButton;
    }

    public static boolean deleteEnabled() {
        return delete().enabled;
    }

    public static MenuButton preview() {
        return songPanel().previewButton;
    }

    public static MenuButton playAll() {
        return songPanel().previewAllButton;
    }

    public static MenuButton difficulty(int touches) {
        // touches counts from 1: difficulty(1) is element 0, and difficulty(0) throws.
        return songPanel().difficultyButtons[touches - 1];
    }

    /** The MIDI file of a catalog song, as songs.p holds it. */
    public static byte[] catalogMidi(int songIndex) throws IOException {
        SongData data = SongListView.songData;
        try (InputStream in = DeviceUtils.assets.open("songs.p")) {
            // The song's deflated entry starts offsets[songIndex] bytes into the asset and is
            // compressedSizes[songIndex] bytes long.
            in.skip(data.offsets[songIndex]);
            byte[] packed = new byte[data.compressedSizes[songIndex]];
            new DataInputStream(in).readFully(packed);
            Inflater inflater = new Inflater();
            inflater.setInput(packed);
            // Sized to sizes[songIndex], the song's length once inflated.
            byte[] midi = new byte[data.sizes[songIndex]];
            inflater.inflate(midi);
            inflater.end();
            return midi;
        } catch (DataFormatException e) {
            // Wrapped so that callers handle a single checked type, IOException.
            throw new IOException(e);
        }
    }

    /** The files the browser lists, in order. */
    public static List<File> files() {
        List<File> files = new ArrayList<>();
        FileListView list = browser().fileBrowser.list;
        // Children are read in display order, so position i in the returned list is the row that
        // fileRow(i) gives.
        for (int i = 0; i < list.itemContainer.getChildCount(); i++) {
            files.add(((FileEntryView) list.itemContainer.getChildAt(i)).file);
        }
        return files;
    }

    public static FileEntryView fileRow(int i) {
        return (FileEntryView) browser().fileBrowser.list.itemContainer.getChildAt(i);
    }
}
