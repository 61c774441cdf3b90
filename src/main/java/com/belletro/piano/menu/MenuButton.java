/*
 * Custom touch button drawn on a canvas: a shaded background, an optional icon cut from the menu
 * atlas bitmap, and a text label. In the default layout the icon uses the shared static iconRect
 * and the label sits to its right; once fixedLayout is set, directly or by layoutSquare or
 * layoutWithPadding, the icon fills iconBounds and the label is centered. handleTouch tracks the
 * pressed state as the finger moves, and dispatchTouchEvent fires action.onPress only when a touch
 * that went down inside is lifted inside without having left.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.PositionLayoutParams;

import java.util.ArrayList;

public class MenuButton extends View {

	public static Rect iconRect;

	protected static final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		
	/**
	 * Computed once at class initialization, so these keep whatever pixel values dpToPixels
	 * returns at that moment.
	 */
	public static final int smallInset = DeviceUtils.dpToPixels(10f);
	public static final int largeInset = DeviceUtils.dpToPixels(14f);
	protected static final int textMargin = DeviceUtils.dpToPixels(7f);
	
	// instance variables
	
	public PressListener action;
	
	protected boolean pressed = false;
	
	public boolean hasIcon = false;
	public boolean fixedLayout = false;
	
	protected boolean enabled = true;
	
	/**
	 * Background rectangle in the view's own coordinates, always at origin 0,0; each layout method
	 * replaces it.
	 */
	protected Rect bounds;
	protected Rect iconBounds;
	protected float textBaseline;
	protected Rect iconSourceRect;
	
	boolean drawBackground = true;
	Paint backgroundPaint = new Paint();
	
	public String label;
	float textHalfWidth;
	
	public Paint textPaint;
		
	/**
	 * The button registers itself in list when one is given and always adds itself to parent; a
	 * non-null rect is the atlas source region for its icon. setTextSize runs in the constructor,
	 * so textHalfWidth is measured before the first draw.
	 */
	public MenuButton(Context context, String label, FixedSizeLayout parent, Rect rect, ArrayList list) {
		super(context);
		
		if (list != null)
			list.add(this);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
		
		backgroundPaint.setColor(Colors.SHADE_60);
		textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		
		textPaint.setColor(Colors.GRAY_195);
		this.label = label;
		
		setTextSize(MainMenuView.titleTextSize);
		
		parent.addView(this);
		
		if (rect != null) {
			hasIcon = true;
			iconSourceRect = rect;
		}
	}
	
	/**
	 * Places the button and returns the y just below it plus spacing, so calls can stack rows: y
	 * 10, height 180 and spacing 18 return 208. The icon area becomes the whole button, because
	 * setBounds resets it.
	 */
	public int placeAndGetBottom(int x, int y, int width, int height) {
		bounds = new Rect(0, 0, width, height);
		setBounds(x, y, width, height);
		y += height + MainMenuView.spacing;
		return y;
	}
	
	/**
	 * padding is a fraction of the side: side 120 with padding 0.25 insets the icon by 30 on each
	 * side, giving Rect(30, 30, 90, 90).
	 */
	public void layoutSquare(int x, int y, int side, float padding) {
		bounds = new Rect(0, 0, side, side);
		fixedLayout = true;
		int padVal = (int) (side * padding);
		iconBounds = new Rect(padVal, padVal, side - padVal, side - padVal);
		setLayoutParams(new PositionLayoutParams(x, y, side, side));
	}
	
	public void layoutWithPadding(int x, int y, int width, int height, int padding) {
		fixedLayout = true;
		bounds = new Rect(0, 0, width, height);
		iconBounds = new Rect(padding, padding, width - padding, height - padding);
		setLayoutParams(new PositionLayoutParams(x, y, width, height));
	}
	
	/**
	 * Background shade by state: SHADE_35 when disabled, SHADE_85 while pressed, and SHADE_60
	 * otherwise.
	 */
	protected void drawBackground(Canvas c) {
		if (drawBackground) {
			if (enabled) {
				if (pressed)
					backgroundPaint.setColor(Colors.SHADE_85);
				else
					backgroundPaint.setColor(Colors.SHADE_60);
			}
			else
				backgroundPaint.setColor(Colors.SHADE_35);
			
			c.drawRect(bounds, backgroundPaint);
		}
	}
	
	// updates the pressed state as the touch moves on and off the button
	protected void handleTouch(MotionEvent event) {
		
		// ACTION_UP does not clear pressed here; dispatchTouchEvent reads it first to decide on
		// onPress and then clears it.
		if (DeviceUtils.pointInView(event.getX(), event.getY(), this)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				if (enabled) invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (enabled && pressed)
					invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				if (enabled) invalidate();
				break;
			}
		}
		
		else {
			// Leaving the bounds cancels the press, and only ACTION_DOWN sets it again, so sliding
			// back in and lifting does not fire the action.
			pressed = false;
			if (enabled) {
				backgroundPaint.setColor(Colors.SHADE_60);
				invalidate();
			}
		}
		
	}
	
	public void setBounds(int x, int y, int width, int height) {
		bounds = new Rect(0, 0, width, height);
		iconBounds = new Rect(0, 0, width, height);
		setLayoutParams(new PositionLayoutParams(x, y, width, height));
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// handleTouch runs first, so a move outside has already cleared pressed before the release
		// is checked.
		handleTouch(event);
		
		if (DeviceUtils.pointInView(event.getX(), event.getY(), this)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if (enabled && pressed) {
					action.onPress();
					
					invalidate();
				}
				pressed = false;
				break;
			}
		}
		
		// Every event is consumed, so touches never reach views underneath.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		drawBackground(canvas);
		
		if (hasIcon) {
			if (!fixedLayout)
				canvas.drawBitmap(MainMenuView.atlasBitmap, iconSourceRect, iconRect, iconPaint);
			else
				canvas.drawBitmap(MainMenuView.atlasBitmap, iconSourceRect, iconBounds, iconPaint);
		}
		
		// A baseline of (height + textBaseline) / 2 centers the text vertically: a height of 180
		// and a text height of 40 put it at 110.
		if (!fixedLayout)
			canvas.drawText(label, iconRect.right + textMargin, (getHeight() + textBaseline) / 2, textPaint);
		else
			canvas.drawText(label, getWidth() / 2 - textHalfWidth, (getHeight() + textBaseline) / 2, textPaint);
	}
	
	@Override
	public void setEnabled(boolean _enabled) {
		// Only this class's enabled field and text color change; a disabled button still receives
		// touches but ignores presses and draws the darker background.
		enabled = _enabled;
		textPaint.setColor(enabled ? Colors.GRAY_195 : Colors.GRAY_100);
		invalidate();
	}
	
	public void setText(String text) {
		label = text;
		
		// The half width is used for centering in fixed layout, so it must be remeasured whenever
		// the text or its size changes, which is why setTextSize calls setText.
		textHalfWidth = textPaint.measureText(label) / 2;
		
		invalidate();
	}
	
	public void setTextSize(float size) {
		textPaint.setTextSize(size);
		textBaseline = DeviceUtils.textHeight(textPaint);
		setText(label);
	}
}
