/*
 * Builds the song menu: a scrolling strip of category keys and a search toggle across the top, and
 * below it three equal panes, of which selectCategory shows one: the song list, a second list for
 * index 8, or a file browser for higher indices. Keys 0 to 7 map onto the song list's eight
 * groups, so picking a key scrolls the list and scrolling moves the highlight through
 * updateCategoryHighlight. search filters the list and enables only keys whose group still shows.
 * currentCategory is the state these methods share.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.MainActivity;
import com.belletro.piano.PositionLayoutParams;

import java.io.File;

public class SongBrowser extends FixedSizeLayout {
    public static String recordingsDir;

    public FileBrowser fileBrowser;
    public SongListView songList;
    public SongListView searchResults;
    public static int headerHeight;
    static int leftPanelWidth;

    /**
     * Indices 0 to 7 match the song list's groups; in selectCategory, 8 shows the second list and
     * the last two set the file browser's folder.
     */
    static final String[] categories = { "Traditional", "Movies", "Games",   "Avantgarde", "Christmas", "Pop", "Classical", "Ragtime",
                                      "Favorites", "Open MIDI", "Recordings" };
    KeyStrip categoryStrip;

    int currentCategory;
    int visibleCategory;
    boolean[] matchFlags = new boolean[8];

    boolean searchActive = false;
    SearchField searchField;
    int padding;

    LabelView emptyLabel;
    MenuButton searchIcon;

    /**
     * Trimmed text of the last search; the constructor's search("") sets it, which
     * setSearchMode(false) relies on since it calls query.equals.
     */
    String query;


    public SongBrowser(Context context) {
        super(context);

        // Loaded first so favoriteCount is current when key 8 is checked at the constructor's end.
        SongListView.loadSongs();
        SongListView.loadFavorites();

        recordingsDir = Environment.getExternalStorageDirectory().getPath() + "/piano_recordings";
        (new File(SongBrowser.recordingsDir)).mkdirs();

        headerHeight = MainMenuView.rowHeight;

        HighlightButton.padding = DeviceUtils.dpToPixels(10f);
        padding = DeviceUtils.dpToPixels(6f);

        SongListView.initMetrics();
        fileBrowser = new FileBrowser(context, DeviceUtils.cellSize[0], DeviceUtils.cellSize[1] - headerHeight);
        categoryStrip = new KeyStrip(context);
        searchField = new SearchField(context);

        songList = new SongListView(context);
        searchResults = new SongListView(context);
        searchResults.searching = true;
        addView(fileBrowser);
        addView(categoryStrip);
        addView(searchField);
        addView(songList);
        addView(searchResults);

        fileBrowser.setVisibility(GONE);
        searchField.setVisibility(GONE);
        searchResults.setVisibility(GONE);

        songList.createGroups(context);
        searchResults.createGroups(context);

        // Each key's listener holds its own index; the strip needs at least categories.length
        // keys.
        for (int i = 0; i < categories.length; i++) {
            categoryStrip.keys[i].action = new CategoryListener(this, context, i);
        }

        // Example: cell width 1080 and header 120 give (1080 - 120) * 0.66 = 633.6, truncated to
        // 633.
        leftPanelWidth = (int) ((DeviceUtils.cellSize[0] - headerHeight) * 0.66f);
        PositionLayoutParams params = new PositionLayoutParams(0, 0, DeviceUtils.cellSize[0] - headerHeight, headerHeight);
        categoryStrip.setLayoutParams(params);

        int barHeight = headerHeight - padding * 2;
        // Example with width 1080, header 120, leftPanelWidth 633 and padding 12: x = 645 and
        // width 1080 - 633 - 120 - 12 = 315, ending at 960 where the icon column begins.
        params = new PositionLayoutParams(leftPanelWidth + padding, padding, DeviceUtils.cellSize[0] - leftPanelWidth - headerHeight - padding, barHeight);
        searchField.clipLeft = DeviceUtils.dpToPixels(0.5f);
        // clipRight is the field width less clipLeft, so the 0.5dp inset applies on both sides.
        searchField.clipRight = DeviceUtils.cellSize[0] - leftPanelWidth - headerHeight - padding - searchField.clipLeft;
        searchField.textBounds = new Rect(0, searchField.clipLeft, 0, barHeight - searchField.clipLeft);

        searchField.hintPaint = new Paint();
        searchField.hintPaint.setColor(Colors.BLUE);
        searchField.hintPaint.setStyle(Paint.Style.STROKE);
        searchField.hintPaint.setStrokeWidth(searchField.clipLeft);

        searchField.setLayoutParams(params);
        searchField.setPadding(padding, barHeight / 4 + searchField.clipLeft, padding, 0);

        params = new PositionLayoutParams(0, headerHeight, DeviceUtils.cellSize[0], DeviceUtils.cellSize[1] - headerHeight);
        songList.setLayoutParams(params);
        fileBrowser.setLayoutParams(params);
        searchResults.setLayoutParams(params);

        searchIcon = new MenuButton(context, "", this, MainMenuView.searchRect, null);
        searchIcon.layoutSquare(DeviceUtils.cellSize[0] - headerHeight + padding, padding, headerHeight - padding * 2, 0.1f);
        searchIcon.action = new ViewToggleListener(this);

        emptyLabel = new LabelView(this, "");
        emptyLabel.centered = true;
        emptyLabel.layoutAt(0, headerHeight, DeviceUtils.cellSize[0], headerHeight * 2);
        emptyLabel.setVisibility(GONE);

        categoryStrip.keys[0].setHighlighted(true);
        if (SongListView.favoriteCount == 0) {
            categoryStrip.keys[8].setEnabled(false);
        }
        search("");
    }

    /**
     * Keys 9 and up follow enabled, and key 8 only when favorites exist, so it stays disabled
     * otherwise. When a key of 8 or above is current, category 0 is selected first so the shown
     * pane is not one whose key gets disabled.
     */
    private void setCategoriesEnabled(boolean enabled) {
        if (currentCategory >= 8) selectCategory(getContext(), 0);
        for (byte i = 9; i < categories.length; i++) {
            categoryStrip.keys[i].setEnabled(enabled);
        }
        if (SongListView.favoriteCount != 0) categoryStrip.keys[8].setEnabled(enabled);
    }

    /**
     * Picks the last visible group among 0 to 7 whose top lies strictly above the scroll offset,
     * stopping at the first visible group below it, then raises the result to at least
     * songList.selectedGroup. Example: visible tops 0, 500, 1200 and scrollY 600 give group 1.
     */
    public void updateCategoryHighlight() {
        visibleCategory = 0;
        for (int i = 0; i < 8; i++) {
            if (songList.groups[i].visible) {
                if (songList.getScrollY() > songList.groups[i].top) {
                    visibleCategory = i;
                } else break;
            }
        }
        if (visibleCategory < songList.selectedGroup) {
            visibleCategory = songList.selectedGroup;
        }
        // The strip is moved only while the song list is the active pane.
        if (currentCategory != visibleCategory) {
            if (currentCategory != -1) categoryStrip.keys[currentCategory].setHighlighted(false);
            categoryStrip.keys[visibleCategory].setHighlighted(true);
            currentCategory = visibleCategory;
            if (songList.enabled) scrollToCategory(visibleCategory);
        }
    }

    /**
     * offsetX serves as the key's left edge and offsetY as its right edge: a key cut off on the
     * left is aligned to the strip's left, one cut off on the right to its right, and a fully
     * shown key leaves the strip still.
     */
    public void scrollToCategory(int category) {
        if (categoryStrip.getScrollX() > categoryStrip.keys[category].offsetX) {
            categoryStrip.smoothScrollTo(categoryStrip.keys[category].offsetX, 0);
        } else if (categoryStrip.getScrollX() < categoryStrip.keys[category].offsetY - categoryStrip.getWidth()) {
            categoryStrip.smoothScrollTo(categoryStrip.keys[category].offsetY - categoryStrip.getWidth(), 0);
        }
    }

    public void selectCategory(Context context, int category) {
        // Reselecting the current key does nothing unless the song list was scrolled since, in
        // which case the scroll is redone.
        if (currentCategory == category && !songList.scrolled) return;

        if (category < 8) {
            // The extra lineThickness puts the offset strictly past the group's top, so
            // updateCategoryHighlight settles on this group.
            songList.setScroll(songList.groups[category].top + SongListView.lineThickness);
            fileBrowser.setVisibility(GONE);
            searchResults.setVisibility(GONE);
            songList.setVisibility(VISIBLE);

            for (byte i = 8; i < categories.length; i++) {
                categoryStrip.keys[i].setHighlighted(false);
            }
            songList.enabled = true;
        } else if (category == 8) {
            // The second list is re-filtered only when SongListView.dirty is set, and the flag is
            // then cleared.
            if (SongListView.dirty) {
                searchResults.filter("");
                SongListView.dirty = false;
            }
            songList.enabled = false;
            fileBrowser.setVisibility(GONE);
            songList.setVisibility(GONE);
            emptyLabel.setVisibility(GONE);
            searchResults.setVisibility(VISIBLE);

            for (byte i = 8; i < categories.length; i++) {
                categoryStrip.keys[i].setHighlighted(false);
            }
            for (byte i = 0; i < 8; i++) {
                categoryStrip.keys[i].setHighlighted(false);
            }
        } else {
            songList.enabled = false;
            categoryStrip.keys[8].setHighlighted(false);

            if (category == categories.length - 1) {
                fileBrowser.currentPath = SongBrowser.recordingsDir;
            } else if (category == categories.length - 2) {
                fileBrowser.currentPath = Environment.getExternalStorageDirectory().getPath();
            }
            fileBrowser.reload(context);

            emptyLabel.setVisibility(GONE);
            songList.setVisibility(GONE);
            searchResults.setVisibility(GONE);
            fileBrowser.setVisibility(VISIBLE);
        }

        // Shared by all branches: clears keys 0 to 7 and the old key, highlights the new one, and
        // resets scrolled for the early return.
        for (int i = 0; i < 8; i++) {
            categoryStrip.keys[i].setHighlighted(false);
        }
        categoryStrip.keys[currentCategory].setHighlighted(false);
        categoryStrip.keys[category].setHighlighted(true);
        currentCategory = category;
        songList.scrolled = false;
    }

    public void search(String query) {
        this.query = query.trim();
        int results = songList.filter(query);

        for (int i = 0; i < 8; i++) {
            matchFlags[i] = songList.groups[i].visible;
        }
        categoryStrip.setKeysEnabled(matchFlags);

        // With no results the keyboard stays as it was and the label names the query if it is
        // under 25 characters; otherwise the keyboard closes, the list goes back to the top and
        // the highlight and strip follow songList.selectedGroup.
        if (results == 0) {
            if (this.query.length() < 25) {
                emptyLabel.setText("No results for \"" + this.query + "\"");
            } else {
                emptyLabel.setText("No results");
            }
            emptyLabel.setVisibility(VISIBLE);
        } else {
            toggleKeyboard(false);
            songList.setScroll(0);
            emptyLabel.setVisibility(GONE);
            updateCategoryHighlight();
            scrollToCategory(songList.selectedGroup);

        }
    }

    /**
     * Showing focuses the search field first; hiding clears its focus and closes input by the
     * field's window token.
     */
    public void toggleKeyboard(boolean show) {
        InputMethodManager inputManager = (InputMethodManager) DeviceUtils.activity.getSystemService(DeviceUtils.activity.INPUT_METHOD_SERVICE);
        if (show) {
            searchField.requestFocus();
            inputManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchField.clearFocus();
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    /**
     * Enabling disables keys 8 and up, swaps the icon to cancel and narrows the strip to
     * leftPanelWidth, leaving room for the field. Disabling reverses this, re-runs an empty search
     * only if the last query was not empty, and empties the field; the keyboard follows the mode
     * at the end.
     */
    public void setSearchMode(boolean enabled) {
        searchActive = enabled;
        if (enabled) {
            setCategoriesEnabled(false);
            searchIcon.iconSourceRect = MainMenuView.cancelRect;
            searchField.setVisibility(VISIBLE);
            categoryStrip.setLayoutParams(new PositionLayoutParams(0, 0, leftPanelWidth, headerHeight));
        } else {
            setCategoriesEnabled(true);
            emptyLabel.setVisibility(GONE);
            if (!query.equals("")) {
                search("");
            }
            query = "";
            searchField.setText("");
            searchIcon.iconSourceRect = MainMenuView.searchRect;
            searchIcon.invalidate();
            searchField.setVisibility(GONE);
            categoryStrip.setLayoutParams(new PositionLayoutParams(0, 0, DeviceUtils.cellSize[0] - headerHeight, headerHeight));
        }
        toggleKeyboard(enabled);
    }
}
