/*
 * Makes one recording, finds it under the Recordings category and opens it, checking the song
 * page's title, subtitle, track line and delete button. Deleting shows a toast, removes the file
 * and returns to the file list, which is now empty. A built-in song opened afterwards has its
 * delete button disabled.
 */
package com.belletro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belletro.piano.menu.MenuViews;
import com.belletro.piano.menu.SongBrowser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RecordingFilesTest {

    @Test
    public void aRecordingIsListedLoadedAndDeleted() {
        App.start();
        RecordTest.startRecording();
        RecordTest.play(MainActivity.leftKeyboard, MainActivity.leftKeyboard.scrollFirstKey + 3, 300);
        App.back(); // outside the menu, back stops the recording
        assertFalse(MainActivity.inSession);
        // The recordings folder holds only this file, so entry 0 is the recording.
        File recording = new File(SongBrowser.recordingsDir).listFiles()[0];

        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.play());
        App.tap(MenuViews.categoryKey(10)); // Recordings
        assertEquals(1, MenuViews.files().size());
        App.tap(MenuViews.fileRow(0));
        // Opening the file switches the menu to mode 3, and deleting it goes back to mode 2.
        assertEquals(3, MainActivity.mainMenu.mode);
        assertEquals(recording.getName(), MenuViews.title());
        assertEquals("Recording", MenuViews.subtitle());
        // The single recorded press gives one note in the track line.
        assertEquals("Acoustic Grand Piano / 1 notes", MenuViews.trackTitle(0));
        assertTrue(MenuViews.deleteEnabled());

        App.tap(MenuViews.delete());
        assertEquals("Recording deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(recording.exists());
        assertEquals(2, MainActivity.mainMenu.mode);
        assertEquals(0, MenuViews.files().size());

        MenuViews.openSong(0, 0);
        assertFalse(MenuViews.deleteEnabled());
    }
}
