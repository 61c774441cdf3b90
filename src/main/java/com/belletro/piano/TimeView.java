/*
 * Draws the playback position and total length as minutes:seconds from PracticeMode fields. The
 * text is right-aligned at textX, which PlayerOverlay sets to the view's width.
 */
package com.belletro.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.menu.MainMenuView;

class TimeView extends View {

    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    final PlayerOverlay overlay;
    int textX, textY;

    public TimeView(PlayerOverlay overlay) {
        super(DeviceUtils.activity);

        this.overlay = overlay;
        // The view is disabled and only draws.
        this.setEnabled(false);
        textPaint.setTypeface(MainMenuView.typeface);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(Colors.shade(135));
        textPaint.setTextSize(BoardRenderer.trackHeight * 0.55f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A seconds value below 10 gets a leading zero and is cast to int, so 5 prints as 05.
        // Values of 10 and above are appended as they are.
        final String currentString = "" + PracticeMode.currentMinutes + ":" +
                (PracticeMode.currentSeconds < 10 ? "0" + (int) PracticeMode.currentSeconds : PracticeMode.currentSeconds) +
                "/" + PracticeMode.totalMinutes + ":" +
                (PracticeMode.totalSeconds < 10 ? "0" + (int) PracticeMode.totalSeconds : PracticeMode.totalSeconds);
        // The baseline is one pixel above textY, which PlayerOverlay sets to the text height and
        // the view height, so the text sits at the bottom.
        canvas.drawText(currentString, textX, textY - 1, textPaint);
    }
}
