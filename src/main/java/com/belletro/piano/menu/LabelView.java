/*
 * Shows a text label that adds itself to the given container when built, and can draw a
 * translucent background rect sized by layoutAt or place. The text is drawn either at a left
 * padding or centered horizontally, and centered vertically from the measured text height.
 * setTextSize always re-measures through setText, so halfTextWidth and textAscent stay in step
 * with the paint's size.
 */
package com.belletro.piano.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.PositionLayoutParams;

/** A simple text label
*/
public class LabelView extends View {
	public static final int padding = DeviceUtils.dpToPixels(7);
	
	public boolean showBackground;
	public boolean centered = false;
	// Text to render
	String text;
	public float textAscent;
	float halfTextWidth;
	Rect backgroundRect;
	public Paint textPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	Paint backgroundPaint;
	
	public LabelView(FixedSizeLayout container, String text) {
		super(DeviceUtils.activity);
		textPaint.setColor(Colors.GRAY_195);
		this.text = text;
		// this.text must be set first, because setTextSize calls setText with the current text to
		// measure it.
		setTextSize(MainMenuView.titleTextSize);
		setText(text);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Colors.withAlpha(10, 90));
		container.addView(this);	
	}
	
	public void layoutAt(int x, int y, int w, int h) {
		// The background rect is in the view's own coordinates, so it starts at 0,0 whatever x and
		// y are.
		backgroundRect = new Rect(0, 0, w, h);
		this.setLayoutParams(new PositionLayoutParams(x, y, w, h));
	}
	
	/**
	 * Returns the y where the next label below should start: for example, y=100 and h=40 give 140
	 * plus MainMenuView.spacing.
	 */
	public int place(int x, int y, int w, int h) {
		backgroundRect = new Rect(0, 0, w, h);
		layoutAt(x, y, w, h);
		return y + h + MainMenuView.spacing;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(showBackground) {
			// backgroundRect stays null until layoutAt or place runs, so the background needs a
			// layout first.
			canvas.drawRect(backgroundRect, backgroundPaint);
		}
		if(!centered) {
			// Putting the baseline at (height + textAscent) / 2 centers the text vertically: a
			// 40px view with 14px text gets a baseline at 27.
			canvas.drawText(text, padding, (this.getHeight() + textAscent) / 2.0f, textPaint); 
		} else {
			canvas.drawText(text, this.getWidth()/2 - halfTextWidth, (this.getHeight() + textAscent) / 2.0f , textPaint); 
		}
	}
	
	public void setText(String text) {
		this.text = text;
		// Measure the text
		halfTextWidth = textPaint.measureText(text) / 2f; // for centering
		invalidate();
	}
	
	public void setTextSize(float textSize) {
		textPaint.setTextSize(textSize);
		this.textAscent = DeviceUtils.textHeight(textPaint);
		this.setText(this.text);
	}
}
