/*
 * Scrolling list for FileBrowser that holds the paints and rectangles every FileEntryView draws
 * with, so all rows share one set. populate clears the inner FixedSizeLayout and stacks one entry
 * per File from top to bottom. Each entry is margin pixels tall and cellSize[0] wide.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.PositionLayoutParams;

import java.io.File;
import java.util.ArrayList;

public class FileListView extends ScrollPanel {

    final FileBrowser browser;
    FixedSizeLayout itemContainer;

    int iconSize;
    int iconMargin;
    Rect iconRect;
    Paint iconPaint;
    Paint textPaint;
    float textBaseline;
    int padding;
    Paint dividerPaint;
    Rect dividerRect;

    Paint pressedPaint;
    Rect pressedRect;

    public FileListView(FileBrowser browser, Context context) {
        super(context);

        this.browser = browser;
        itemContainer = new FixedSizeLayout(context);
        addView(itemContainer);

        padding = DeviceUtils.dpToPixels(5f);
        // The icon is 80% of the row height with a 10% margin on each side. For example, a margin
        // of 110 px gives an 88 px icon with 11 px above and below, filling the row exactly.
        iconSize = (int)(browser.margin * 0.8f);
        iconMargin = (int)(browser.margin * 0.1f);
        iconRect = new Rect(
            padding + iconMargin,
            iconMargin,
            padding + iconMargin + iconSize,
            iconMargin + iconSize
        );

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(MainMenuView.titleColor);
        textPaint.setTextSize(DeviceUtils.dpToPixels(19.0F));
        // Half the text height, which FileEntryView adds to the row's vertical centre to place the
        // baseline.
        textBaseline = DeviceUtils.textHeight(textPaint) / 2f;

        dividerPaint = new Paint();
        dividerPaint.setColor(MainMenuView.faintColor);
        int borderWidth = DeviceUtils.dpToPixels(0.5f);
        int dividerMargin = DeviceUtils.dpToPixels(5.0F);
        // The divider is a borderWidth-thick strip at the bottom of each row, inset by
        // dividerMargin on both sides.
        dividerRect = new Rect(
            dividerMargin, 
            browser.margin - borderWidth, 
            DeviceUtils.cellSize[0] - dividerMargin, 
            browser.margin
        );

        pressedPaint = new Paint();
        pressedPaint.setColor(Colors.SHADE_70);
        // The press highlight stops just above the divider, so the divider stays visible while
        // pressed.
        pressedRect = new Rect(0, 0, DeviceUtils.cellSize[0], browser.margin - borderWidth);
    }

    public void populate(Context context, ArrayList entries) {

        itemContainer.removeAllViews();

        int offsetY = 0;
        for (int i = 0; i < entries.size(); i++) {
            File entry = (File)entries.get(i);
            FileEntryView entryView = new FileEntryView(this, context, entry);
            // Every row except the last gets a divider.
            entryView.hasDivider = i != entries.size() - 1;
            itemContainer.addView(entryView);

            entryView.setLayoutParams(new PositionLayoutParams(
                0,
                offsetY,
                DeviceUtils.cellSize[0],
                browser.margin
            ));

            // Rows stack with no gap, so the third entry starts at 2 * margin.
            offsetY += browser.margin;
        }
    }
}
