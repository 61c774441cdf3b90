/*
 * A fixed-layout menu button with 15dp text that draws its label centered, using highlightPaint
 * only while it is both highlighted and enabled.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;

public class HighlightButton extends MenuButton {
	public HighlightButton(Context context, String label, FixedSizeLayout group) {
		super(context, label, group, null, null);
		fixedLayout = true;
		this.setTextSize(DeviceUtils.dpToPixels(15));
		// The stored width is the measured label width plus the static padding on each side.
		textWidth = (int) textPaint.measureText(label) + padding*2;
	}

	boolean highlighted;
	int textWidth, offsetX, offsetY;
	static Paint highlightPaint;
	static int padding;
	
	@Override
	protected void onDraw(Canvas canvas) {		
		drawBackground(canvas);
		
		// Draw the text, always centered
		canvas.drawText(label, this.getWidth()/2 - this.textHalfWidth, (this.getHeight() + textBaseline) / 2f , 
					highlighted && enabled ? highlightPaint : textPaint); 
	}

	// Update the highlighted state to be shown the next time a draw occurs
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		// postInvalidate queues the redraw on the UI thread, so this setter can also be called
		// from another thread.
		this.postInvalidate();
	}
}
