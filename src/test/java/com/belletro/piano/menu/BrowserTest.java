/*
 * Seeds external storage with a folder, two MIDI files and a text file, then works through the
 * song browser. It covers category keys and scrolling, term search, favourites, the Open MIDI file
 * list and the Recordings folder. search types a query and fires the keyboard's search action.
 * shown counts a row only when the row both matches and is visible.
 */
package com.belletro.piano.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.belletro.piano.App;
import com.belletro.piano.MainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BrowserTest {

    static void search(SongBrowser browser, String query) {
        browser.searchField.setText(query);
        browser.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.settle();
    }

    static boolean shown(SongListView list, int songIndex) {
        SongRowView row = MenuViews.songRow(list, songIndex);
        return row.matches && row.getVisibility() == View.VISIBLE;
    }

    @Test
    public void categoriesSearchFavoritesAndFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "b songs").mkdirs();
        // notes.txt must be left out of the file list, which takes only .mid and .midi files.
        for (String name : new String[] { "c.midi", "a.mid", "notes.txt" }) new File(root, name).createNewFile();
        App.start();
        App.tap(MainActivity.playToggle);
        App.tap(MenuViews.play());
        SongBrowser browser = MenuViews.browser();
        SongListView songs = browser.songList;

        // a category key jumps to its group; the highlight follows the scrolling
        App.tap(MenuViews.categoryKey(3));
        assertEquals(3, browser.currentCategory);
        // Jumping to category 3 scrolls the list past the top of its group and highlights its key.
        assertTrue(songs.getScrollY() > songs.groups[3].top);
        assertTrue(browser.categoryStrip.keys[3].highlighted);
        App.advance(1000);
        int[] at = new int[2];
        songs.getLocationOnScreen(at);
        float x = at[0] + 100, y = at[1] + 20;
        App.touch(MotionEvent.ACTION_DOWN, x, y);
        // Dragging 250 px down in ten 25 px moves scrolls the list back up, so the current
        // category must fall below 3 and the highlight must follow it.
        for (int i = 1; i <= 10; i++) App.touch(MotionEvent.ACTION_MOVE, x, y + i * 25);
        App.touch(MotionEvent.ACTION_UP, x, y + 250);
        App.advance(1000);
        assertTrue(browser.currentCategory < 3);
        assertTrue(browser.categoryStrip.keys[browser.currentCategory].highlighted);
        assertFalse(browser.categoryStrip.keys[3].highlighted);

        // search: every term in title, artist or difficulty
        App.tap(browser.searchIcon);
        assertEquals(View.VISIBLE, browser.searchField.getVisibility());
        // Every term must match the title, artist or difficulty. G Major Scale and Pentatonic
        // Scale match both words, Chromatic Scale fails on easy, and song 6 fails on scale.
        search(browser, "scale easy");
        assertTrue(shown(songs, 1));   // G Major Scale, Easy
        assertTrue(shown(songs, 5));   // Pentatonic Scale, Easy
        assertFalse(shown(songs, 2));  // Chromatic Scale, Medium
        assertFalse(shown(songs, 6));
        search(browser, "joplin");
        assertTrue(shown(songs, 7));
        assertFalse(shown(songs, 1));
        search(browser, "zzz");
        // With nothing matched, the empty label quotes the query.
        assertEquals("No results for \"zzz\"", MenuViews.text(browser.emptyLabel));
        assertEquals(View.VISIBLE, browser.emptyLabel.getVisibility());
        // A second tap on the icon hides the search field.
        App.tap(browser.searchIcon);
        assertEquals(View.GONE, browser.searchField.getVisibility());

        // the star keeps a favourite; the Favorites key is enabled only while there is one
        assertFalse(browser.categoryStrip.keys[8].enabled);
        App.tap(MenuViews.categoryKey(4));
        SongRowView jingle = MenuViews.songRow(songs, 4);
        jingle.getLocationOnScreen(at);
        // The star is hit at the centre of SongListView.favoriteHitRect, offset by the row's
        // position on screen.
        float starX = at[0] + SongListView.favoriteHitRect.centerX(), starY = at[1] + SongListView.favoriteHitRect.centerY();
        App.touch(MotionEvent.ACTION_DOWN, starX, starY);
        App.touch(MotionEvent.ACTION_UP, starX, starY);
        assertTrue(SongListView.songData.favorites[4]);
        // The favourite is also stored in the favorites SharedPreferences under the song index as
        // a string, here "4".
        assertTrue(MainActivity.mainMenu.getContext().getSharedPreferences("com.belletro.piano_favorites", Context.MODE_PRIVATE).contains("4"));
        assertTrue(browser.categoryStrip.keys[8].enabled);
        App.tap(MenuViews.categoryKey(8));
        // The Favorites key lists its songs in searchResults, where song 4 shows and song 0 does
        // not.
        assertEquals(View.VISIBLE, browser.searchResults.getVisibility());
        assertTrue(shown(browser.searchResults, 4));
        assertFalse(shown(browser.searchResults, 0));

        // Open MIDI: folders first, then .mid and .midi files; up goes to the parent
        App.tap(MenuViews.categoryKey(9));
        assertEquals(View.VISIBLE, browser.fileBrowser.getVisibility());
        // Folders come first, "b songs" and then the recordings folder, followed by a.mid and
        // c.midi; notes.txt is left out.
        assertEquals(Arrays.asList(new File(root, "b songs"), new File(SongBrowser.recordingsDir), new File(root, "a.mid"), new File(root, "c.midi")), MenuViews.files());
        App.tap(MenuViews.fileRow(0));
        assertEquals(new File(root, "b songs").getPath(), browser.fileBrowser.currentPath);
        // The MenuButton inside the file browser goes up to the parent folder.
        App.tap(App.find(MenuButton.class, browser.fileBrowser));
        assertEquals(root.getPath(), browser.fileBrowser.currentPath);

        // Recordings opens the recordings folder; one that cannot be listed says so
        App.tap(MenuViews.categoryKey(10));
        assertEquals(SongBrowser.recordingsDir, browser.fileBrowser.currentPath);
        // Once the recordings folder is removed, opening Recordings again cannot list it and shows
        // an Access denied toast.
        new File(SongBrowser.recordingsDir).delete();
        App.tap(MenuViews.categoryKey(9));
        App.tap(MenuViews.categoryKey(10));
        assertEquals("Access denied", ShadowToast.getTextOfLatestToast());
    }
}
