/*
 * Draws a note name under each key in one keyboard's visible range, using the paint, two colors
 * and label strings held by the owning overlay. PlayerOverlay assigns the keyboard after
 * construction, and the view is disabled.
 */
package com.belletro.piano;

import android.graphics.Canvas;
import android.view.View;

public class NoteLabelView extends View {

    final PlayerOverlay overlay;
    PianoKeys keyboard;

    public NoteLabelView(PlayerOverlay overlay) {
        super(DeviceUtils.activity);

        this.overlay = overlay;
        this.setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The key range is half-open, so scrollEndKey itself gets no label.
        for (byte key = keyboard.scrollFirstKey; key < keyboard.scrollEndKey; key++) {
            // Keys with keyHasLabel use color 0 and all others use color 1.
            if (PianoKeys.keyHasLabel[key]) {
                overlay.textPaint.setColor(overlay.noteColors[0]);
            } else {
                overlay.textPaint.setColor(overlay.noteColors[1]);
            }
            // The text is centred on the key because textPaint is centre-aligned: its x is half of
            // keyWidths[1] past the key's left edge.
            canvas.drawText(overlay.noteLabels[key], (PianoKeys.keyWidths[1] / 2f) + keyboard.keyLeftPos[key],
                    PlayerOverlay.labelHeight - 1, overlay.textPaint);
        }
    }
}
