/*
 * Builds the MIDI file browser. A header row of height margin holds an up-directory button and a
 * path label, and a scrolling FileListView sits below it. Listings pass through MidiFileFilter,
 * are split into directories and files, sorted separately and shown directories first. Callers set
 * currentPath and then call reload, which highlights the matching SongBrowser category,
 * repopulates the list, scrolls to the top and shortens the path label to fit.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.MainActivity;
import com.belletro.piano.PositionLayoutParams;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends FixedSizeLayout {

    public FileListView list;
    public FilenameFilter filter;
    public List entries = new ArrayList();

    public TextView pathLabel;
    public String currentPath = "/";

    /**
     * Pixel height of the header row and of every list entry. It is also the side of the square up
     * button.
     */
    int margin = DeviceUtils.dpToPixels(55f);

    public FileBrowser(Context context, int width, int height) {
        super(context);

        list = new FileListView(this, context);
        addView(list);
        // The list fills the area below the header row.
        list.setLayoutParams(new PositionLayoutParams(0, margin, width, height - margin));

        filter = new MidiFileFilter(this);

        pathLabel = new TextView(context);

        // The label starts just right of the square up button at x = margin.
        PositionLayoutParams params = new PositionLayoutParams(margin, 0, width, margin);
        pathLabel.setLayoutParams(params);
        pathLabel.setGravity(Gravity.CENTER_VERTICAL);
        pathLabel.setPadding(15, 0, 0, 0);
        pathLabel.setTextColor(Color.WHITE);
        pathLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUtils.dpToPixels(19.0F));
        addView(pathLabel);

        updateLabel();

        MenuButton upButton = new MenuButton(context, "", this, MainMenuView.backRect, null);
        upButton.drawBackground = false;
        // The up button takes the top-left margin-by-margin square, padded by 8% of margin.
        upButton.layoutWithPadding(0, 0, margin, margin, (int)(margin * 0.08f));
        upButton.action = new ParentDirListener(this, context);

        // Starts at "/"; an unreadable root is caught as in reload, and the list stays empty.
        try {
            entries.addAll(listEntries(currentPath));
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Returns path's filtered entries with directories first. Directories are sorted by
     * lower-cased path, and files are sorted ignoring extension. listFiles returns null for a
     * missing or unreadable directory, so the loop then throws NullPointerException, which the
     * callers catch.
     */
    private ArrayList listEntries(String path) {
        File parentDirectory = new File(path);
        ArrayList files = new ArrayList();
        ArrayList directories = new ArrayList();
        File[] entries = parentDirectory.listFiles(filter);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isDirectory()) {
                directories.add(entries[i]);
            } else {
                files.add(entries[i]);
            }
        }
        if (files.size() > 0) {
            Collections.sort(files, new ExtensionIgnoringComparator());
        }
        if (directories.size() > 0) {
            Collections.sort(directories, new FilePathComparator());
        }
        // directories first, then files
        if (files.size() > 0) {
            directories.addAll(files);
        }
        return directories;
    }

    private void updateLabel() {
        // A trailing slash is appended so the label always ends in "/".
        String path = currentPath + "/";
        // The label may use at most 90% of cellSize[0].
        int maxLabelWidth = (int)(DeviceUtils.cellSize[0] * 0.9f);
        if (measureText(path, pathLabel.getPaint()) > maxLabelWidth) {
            // drop leading directories until the shortened path fits
            while (measureText("..." + path, pathLabel.getPaint()) > maxLabelWidth) {
                // Searching from index 2 skips the leading slash, so each pass drops one leading
                // directory. For example, "/storage/emulated/0/" becomes "/emulated/0/". Two
                // characters are dropped when no slash follows.
                int directoryEnd = path.indexOf("/", 2);
                if (directoryEnd > 0) {
                    path = path.substring(directoryEnd);
                } else {
                    path = path.substring(2);
                }
            }
            pathLabel.setText("..." + path);
        } else {
            pathLabel.setText(path);
        }
    }

    public int measureText(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int left = bounds.left;
        // The width is estimated as the bounds width plus the left offset plus a fixed 80 pixels
        // of allowance.
        return bounds.width() + left + 80;
    }

    public void reload(Context context) {
        try {
            // The recordings directory selects the last category and any other path selects the
            // second-to-last, and exactly one of those two keys is highlighted.
            boolean recordings = currentPath.equals(SongBrowser.recordingsDir);
            MainActivity.mainMenu.songBrowser.currentCategory = SongBrowser.categories.length - (recordings ? 1 : 2);
            MainActivity.mainMenu.songBrowser.categoryStrip.keys[SongBrowser.categories.length - 1].setHighlighted(recordings);
            MainActivity.mainMenu.songBrowser.categoryStrip.keys[SongBrowser.categories.length - 2].setHighlighted(!recordings);
            list.populate(context, listEntries(currentPath));
            // Scrolls back to the top so a newly opened directory starts at its first entry.
            list.setScroll(0);
            updateLabel();
        } catch (NullPointerException npe) {
            DeviceUtils.toast("Access denied", false);
        }
    }
}
