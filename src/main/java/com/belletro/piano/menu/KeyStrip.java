/*
 * Builds the category tab row. Each button is sized to its text width and spaced keyMargin apart,
 * with keyMargin also left above and below inside a header of height SongBrowser.headerHeight.
 * Each button's listener carries its index, which matches its slot in keys and in
 * SongBrowser.categories.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Rect;
import android.widget.HorizontalScrollView;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.PositionLayoutParams;

/**
 * Horizontally scrolling row with one HighlightButton per SongBrowser category, laid out left to
 * right.
 */
public class KeyStrip extends HorizontalScrollView {

    public HighlightButton[] keys = new HighlightButton[SongBrowser.categories.length];
    FixedSizeLayout container;
    int keyMargin;
    int totalWidth;

    public KeyStrip(Context context) {
        super(context);

        container = new FixedSizeLayout(context);
        addView(container);

        keyMargin = DeviceUtils.dpToPixels(6.0F);
        int offsetX = keyMargin;
        for (int i = 0; i < SongBrowser.categories.length; i++) {
            keys[i] = new HighlightButton(context, SongBrowser.categories[i], container);
            keys[i].action = new KeyPressListener(this, context, i);
            // offsetX is the button's left edge measured from the content start, and offsetY is
            // that edge plus its width plus one margin. For example, a first key 100 wide with a
            // margin of 12 gets 0 and 112.
            keys[i].offsetX = offsetX - keyMargin;
            keys[i].offsetY = keys[i].offsetX + keys[i].textWidth + keyMargin;
            keys[i].bounds = new Rect(0, 0, keys[i].textWidth, SongBrowser.headerHeight - 2 * keyMargin);
            keys[i].setLayoutParams(new PositionLayoutParams(offsetX, keyMargin, keys[i].textWidth, SongBrowser.headerHeight - 2 * keyMargin));
            offsetX += keys[i].textWidth + keyMargin;
        }
        // Content width including the leading margin but no trailing one. For example, keys 100
        // and 80 wide with a margin of 12 give 12 + 100 + 12 + 80 = 204.
        totalWidth = offsetX - keyMargin;
    }

    public void setKeysEnabled(boolean[] enabled) {
        // Indexes keys by position in enabled, so enabled must not be longer than keys.
        for (int i = 0; i < enabled.length; i++) {
            keys[i].setEnabled(enabled[i]);
        }
    }
}
