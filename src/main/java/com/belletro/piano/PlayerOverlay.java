/*
 * Layer over the board that holds a time readout, one key-label row per keyboard, and a paused
 * banner, all hidden at first. setPartVisible toggles parts 0 to 3, and visibleCount tracks how
 * many parts are shown so the layer itself is hidden when none are. The label rows draw with this
 * class's textPaint, noteColors and noteLabels. updateTextSize sizes that paint and the static
 * labelHeight from the key width.
 */
package com.belletro.piano;

import android.graphics.Paint;
import android.view.View;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.menu.LabelView;
import com.belletro.piano.menu.MainMenuView;

public class PlayerOverlay extends FixedSizeLayout {

    TimeView timeView;
    LabelView pausedLabel;
    NoteLabelView[] pads = new NoteLabelView[2];
    public boolean paused;

    /**
     * Only showView and hideView keep this count matched to the children's visibility.
     */
    public byte visibleCount = 0;
    /**
     * Index 0 colors keys with a label and index 1 colors the rest.
     */
    final int[] noteColors = { Colors.shade(75), Colors.shade(125) };
    /**
     * Indexed by key number in NoteLabelView, so it must cover every key it draws.
     */
    final String[] noteLabels = {
        "A", "B", "C1", "D", "E", "F", "G", "A", "B", "C2", "D", "E", "F", "G", "A", "B", "C3",
        "D", "E", "F", "G", "A", "B", "C4", "D", "E", "F", "G", "A", "B", "C5", "D", "E", "F", "G",
        "A", "B", "C6", "D", "E", "F", "G", "A", "B", "C7", "D", "E", "F", "G", "A", "B", "C8"
    };

    /**
     * Written by updateTextSize and used by NoteLabelView as the text baseline.
     */
    public static int labelHeight;
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    public PlayerOverlay() {
        super(DeviceUtils.activity);

        timeView = new TimeView(this);
        addView(timeView);
        // The view is sized to fit the sample string "000:00/000:00".
        timeView.textX = (int) timeView.textPaint.measureText("000:00/000:00");
        timeView.textY = (int) DeviceUtils.textHeight(timeView.textPaint);
        // The readout is right-aligned with a side margin equal to its vertical margin. For
        // example, width 1080, trackHeight 60, textY 30 and textX 200 give x = 1080 - 15 - 200 =
        // 865 and y = barHeight + 15.
        final int x = (int) (DeviceUtils.pixelSize[0] - ((BoardRenderer.trackHeight - timeView.textY) / 2f) - timeView.textX);
        final int y = (int) (BoardRenderer.barHeight + ((BoardRenderer.trackHeight - timeView.textY) / 2f));
        timeView.setLayoutParams(new PositionLayoutParams(x, y, timeView.textX, timeView.textY));

        pads[0] = new NoteLabelView(this);
        addView(pads[0]);
        pads[0].keyboard = MainActivity.leftKeyboard;
        pads[1] = new NoteLabelView(this);
        addView(pads[1]);
        pads[1].keyboard = MainActivity.rightKeyboard;

        textPaint.setTypeface(MainMenuView.typeface);
        // Centre alignment matches the half-key offset in NoteLabelView.
        textPaint.setTextAlign(Paint.Align.CENTER);

        final String text = "Paused. Tap to resume";
        pausedLabel = new LabelView(this, text);
        pausedLabel.centered = true;
        pausedLabel.setTextSize(MainMenuView.titleTextSize * 1.2f);
        final float height = DeviceUtils.textHeight(pausedLabel.textPaint) * 1.5f;

        pausedLabel.textPaint.setColor(Colors.tintWithAlpha(Colors.shade(125), 115, 6, 12, 235));
        final float textRequiredWidth = pausedLabel.textPaint.measureText(text);
        final int padding = DeviceUtils.dpToPixels(6);
        float width  = textRequiredWidth + padding;
        // This local shadows the static labelHeight.
        final int labelHeight = (int) (height + padding);
        // The banner is centred horizontally and placed 5% of the screen height below the top
        // bars.
        final int labelX = (int) ((DeviceUtils.pixelSize[0] - width) / 2f);
        final int labelY = BoardRenderer.topBarsHeight + (int) (DeviceUtils.pixelSize[1] * 0.05f);
        pausedLabel.layoutAt(labelX, labelY, (int) width, labelHeight);

        // All parts start GONE, which agrees with visibleCount being 0.
        timeView.setVisibility(View.GONE);
        pads[0].setVisibility(View.GONE);
        pads[1].setVisibility(View.GONE);
        pausedLabel.setVisibility(View.GONE);
        paused = false;
    }

    public void refreshTime() {
        // Can be called from any thread, because the invalidate is posted to the UI thread.
        DeviceUtils.activity.runOnUiThread(new InvalidateTask(this));
    }

    public void setPartVisible(byte part, boolean visible) {
        if (visible) {
            // The layer is shown only for the first part and only when not paused.
            if (visibleCount == 0 && !paused) setVisibility(View.VISIBLE);
            if (part == 0) showView(timeView);
            else if (part == 1) showView(pads[0]);
            else if (part == 2) showView(pads[1]);
            else if (part == 3) showView(pausedLabel);
        } else {
            if (part == 0) hideView(timeView);
            else if (part == 1) hideView(pads[0]);
            else if (part == 2) hideView(pads[1]);
            else if (part == 3) hideView(pausedLabel);
            // The layer hides once the last shown part is hidden.
            if (visibleCount == 0) setVisibility(View.GONE);
        }
    }

    public void showView(View view) {
        // The count rises only on a GONE to VISIBLE change, so repeated calls do not count twice.
        if (view.getVisibility() == View.GONE) visibleCount++;
        view.setVisibility(View.VISIBLE);
    }

    public void updateTextSize() {
        // The text is 0.28 of a key width. For example, keyWidths[1] = 100 gives 28.
        textPaint.setTextSize(PianoKeys.keyWidths[1] * 0.7f * 0.4f);
        labelHeight = (int) (DeviceUtils.textHeight(textPaint)) + 1;
    }

    public void hideView(View view) {
        if (view.getVisibility() == View.VISIBLE) visibleCount--;
        view.setVisibility(View.GONE);
    }
}
