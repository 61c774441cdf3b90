package com.belletro.piano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * PercentScrollView
 * 
 *  Wheel that lets the user pick a percentage value.
 *  
 */
public class PercentScrollView extends View {
	/**
	 * Fraction of the remaining distance to targetScroll that ScrollAnimator covers on each step.
	 */
	final float smoothing = 0.1f;
	final int visibleItems = 12;
	Paint bitmapPaint;

	Rect bounds;
	boolean snap = true;
	public static float displayScale;

	int maxValue;
	float valueProgress;
	int scrollRange;
	final byte alphaLevel = -41;
	final int labelColor = Colors.withAlpha(85, alphaLevel);
	final int activeColor = Colors.shade(110);
	final int zeroColor = Color.argb(alphaLevel, 170, 10, 12);
	final float cornerRatio = 0.4f; // = 40%
	LoopThread scrollThread;
	float barHeight;
	Paint textPaint;
	float[] labelWidths;
	int itemSpacing;
	String[] labels;
	float scrollOffset;
	RectF barRect;
	ValueListener listener;
	int currentValue;
	int itemOffsets[];
	int width;
	int height;
	int horizontalInset;
	int layoutX;
	int layoutY;
	float scrollAtTouch;
	int touchStartY;
	int selectedIndex;
	int textHeight;
	Bitmap background;
	float gapScale;
	int step;
	int stepValues[];
	int targetScroll;
	int lastSnapValue = -1;

	/**
	 * Builds it up within the given parameters.
	 */
	public PercentScrollView(FixedSizeLayout parent, int parentX, int parentY, int width, int height) {
		// DeviceUtils.activity is used as the Context, so it must be set before any wheel is
		// built.
		super(DeviceUtils.activity);

		parent.addView(this);

		this.layoutX = parentX;
		this.layoutY = parentY;
		this.width = width;
		this.height = height;

		// PositionLayoutParams carries the x/y position that FixedSizeLayout places the view at.
		setLayoutParams(new PositionLayoutParams(layoutX, layoutY, width, height));
		bounds = new Rect(0, 0, width, height);

		// prepare the static background once — the whole gradient never needs to change
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		background = buildBackground();

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

		// the value label is drawn on top of the wheel
		textPaint.setTextSize(width * 0.30f);
		// textHeight is also used as itemSpacing, so each step of the range takes 2 * textHeight
		// of scroll.
		textHeight = (int) (DeviceUtils.textHeight(textPaint));
		
		itemSpacing = textHeight;

		// First gapScale = (itemSpacing + textHeight) / textHeight. With the spacing equal to the
		// text height, this is 2.
		gapScale = (float) (itemSpacing + textHeight) / textHeight;
		// Then it is scaled by the free space per visible slot. For height 480 and textHeight 30:
		// (480/12 - 30) * 2 = 20 px of bar shift per step.
		gapScale = (height / (float) visibleItems - textHeight) * gapScale;
		// height / visibleItems is integer division before the /4f. For example, 480 gives 40, so
		// bars are 10 px high.
		barHeight = height / visibleItems / 4f;
		scrollOffset = 0;
		horizontalInset = (int) (width * 0.12f);
		barRect = new RectF(horizontalInset, 0, width - horizontalInset, 0);
		
		// start animation of the wheel
		scrollThread = new ScrollAnimator(this);
		// The animator runs from construction on. It pauses itself once it reaches targetScroll.
		scrollThread.start();
	}

	/**
	 * Renders the static gradient background bitmap. Considered static because it's always exactly the same gradient.
	 */
	private Bitmap buildBackground() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas offscreen = new Canvas(bitmap);

		int topColor = Colors.withAlpha(27, alphaLevel);
		int midColor = Colors.brighten(topColor, 35);
		// Same colour at the top and bottom, brighter in the middle, so the wheel looks curved.
		Shader gradient = new LinearGradient(0, 0, 0, height, new int[] { topColor, midColor, topColor }, new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP);
		bitmapPaint.setShader(gradient);

		// The inset is 6.4% of the width. For example, width 200 gives 12.8, truncated to 12 px.
		int backgroundInset = (int) ((width * 0.08f) * 0.8f);
		offscreen.drawRect(new Rect(backgroundInset, 0, width - backgroundInset, height), bitmapPaint);
		// The shader is cleared so that onDraw draws the bitmap with this same paint and no
		// gradient on top.
		bitmapPaint.setShader(null);

		return bitmap;
	}
	
	
	/**
	 * Scroll's the wheel up to the value 100.
	 */
	public void scrollToMax() {
		// The animator pauses after its current step, so it doesn't pull scrollOffset back toward
		// an old target.
		scrollThread.pauseRequested = true;
		setValue(100);
	}

	
	/**
	 * Animates the wheel towards the given scroll offset.
	 * 
	 * @param offset target scroll offset
	 */
	public void animateTo(int offset) {
		targetScroll = offset;
		// The interrupt wakes a paused animator (LoopThread clears pauseRequested), or cuts short
		// its 33 ms sleep.
		scrollThread.interrupt();
	}

	
	/**
	 * Defines the range to display with an "interval" step size.<br>
	 * i.e. setRange(100, 25) would show 5 entries from 0 to 100 in steps of 25 each.
	 * 
	 * @param max Maximum value
	 * @param interval Step size
	 */
	public void setRange(int max, int interval) {
		this.maxValue = max;
		this.step = interval;
		// Entry count is max / interval + 1, using integer division. (100, 25) gives 5; (100, 30)
		// gives 4, and 100 itself is never listed.
		stepValues = new int[max / interval + 1];
		
		labels = new String[stepValues.length];
		labelWidths = new float[stepValues.length];
		itemOffsets = new int[stepValues.length];

		for (int i = 0; i < stepValues.length; i++) {
			stepValues[i] = i * interval;
			labels[i] = (String.valueOf(stepValues[i])).concat("%");
			labelWidths[i] = textPaint.measureText(labels[i], 0, labels[i].length());
			// The offset of item i is i * (textHeight + itemSpacing). It is negated when used as a
			// scroll target.
			itemOffsets[i] = textHeight * i + itemSpacing * i;
		}

		// The offset of the last item. scrollOffset stays within [-scrollRange, 0].
		scrollRange = (stepValues.length - 1) * (textHeight + itemSpacing);
	}

	/**
	 * Ordinary touch handler that can move the percentage wheel
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The mask drops the pointer index so multi-touch actions match the plain cases.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = (int) ev.getY();
			// A drag is applied relative to the offset at touch-down, not as an absolute position.
			scrollAtTouch = scrollOffset;
			scrollThread.pauseRequested = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			if (snap) {
				// On release, animate back to the item of the current value, so the wheel rests on
				// a step.
				animateTo(-itemOffsets[currentValue / step]);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int touchY = (int) ev.getY();
			// Clamp the dragged offset to [-scrollRange, 0] so the wheel can't scroll past 0 or
			// max.
			if (scrollAtTouch - touchStartY + touchY > 0) {
				scrollOffset = 0;
			} else if (scrollAtTouch - touchStartY + touchY < -scrollRange) {
				scrollOffset = -scrollRange;
			} else {
				scrollOffset = touchY + (scrollAtTouch - touchStartY);
			}

			// get the current percentile
			valueProgress = -scrollOffset / scrollRange * maxValue;

			if (snap) {
				float rawPercent = -scrollOffset / scrollRange;
				float actualValue = maxValue * rawPercent;
				int steppedValue = -1;
				
				// find the step value within half a step of the current value
				for(int i = 0; i < stepValues.length; i++){

					// The comparison is strict, so a value exactly between two steps matches
					// neither and steppedValue stays -1.
					if (Math.abs(stepValues[i] - actualValue) < step / 2f) {
					    steppedValue = stepValues[i];						
						break;
					}
				}
				
				// The listener fires only when the snapped value changes; -1 (no match) keeps the
				// last value.
				if(steppedValue != lastSnapValue && steppedValue != -1){
					lastSnapValue = steppedValue;
					currentValue = steppedValue;
					selectedIndex = currentValue / step;
					listener.onValueChanged(currentValue);
				}
			} else {
				// The value is truncated, not rounded, so it reaches maxValue only at the very end
				// of the range.
				int relValue = (int) ((-scrollOffset / scrollRange * maxValue));

				if (currentValue != relValue) {
					currentValue = relValue;
					selectedIndex = currentValue / step;
					listener.onValueChanged(currentValue);
				}
			}
			invalidate();
			break;
		default:
			break;
		}
		// Every event is consumed, so parents never see touches on the wheel.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

        // draw the background gradient
		canvas.drawBitmap(background, null, bounds, bitmapPaint);

        // draw wheel background bars
		for (int i = 0; i < visibleItems; i++) {

			// The bar phase follows the scroll and valueProgress, plus an even spread of
			// visibleItems bars over the height.
			float barYPosition = scrollOffset - valueProgress / step * gapScale + i / (float) visibleItems * height;

			if (barYPosition < 0) {
				// Java's % keeps the sign of the dividend, so negative positions are wrapped by
				// hand into (0, height].
				barYPosition = (height - (-barYPosition) % height);
			} else {
				barYPosition %= height;
			}

			// (1 - cos(pi*y/h)) / 2 runs from 0 at the top to 1 at the bottom, crowding bars near
			// the edges like a drum.
			float oscillatingFactor = (float) (Math.cos(barYPosition * 3.141592653589793 / height) - 1.0) * -0.5f;
			// Bar thickness is sin(pi*y/h) * barHeight: full at the centre, 0 at the edges.
			float barProjectionXOffset = (float) Math.sin(barYPosition / height * 3.141592653589793) * barHeight;
			float barTop = (oscillatingFactor * height) - (barProjectionXOffset / 2);

            //hide bars that overlap the value text
			if (Math.abs(height / 2 - barYPosition) > textHeight / 2) {
				barRect.top = barTop;
				barRect.bottom = barTop + barProjectionXOffset;
				// Distance runs from 0 at the centre to 1 at the edges. Bars darken by up to 60
				// per channel toward the edges.
				float distanceFromCenter = Math.abs((height / 2 - barYPosition) / (height / 2));
				int lightnedColor = Colors.brighten(labelColor, (int) (distanceFromCenter * -60f));
				textPaint.setColor(lightnedColor);
				canvas.drawRoundRect(barRect, barHeight * cornerRatio, barHeight * cornerRatio, textPaint);
			}
		}

        // draw percentage-value over the wheel
		if (selectedIndex == 0) { // get the number 0 outline in another color
			textPaint.setColor(zeroColor);
		} else {
			textPaint.setColor(activeColor);
		}

		// The label is centred horizontally by its measured width. The baseline sits half a text
		// height below the middle.
		canvas.drawText(labels[selectedIndex], width / 2f - labelWidths[selectedIndex] / 2f, height / 2 + textHeight / 2, textPaint);
	}

	
	/**
	 * Moves the wheel to the given value
	 * 
	 * @param value
	 */
	public void setValue(int value) {
		// Linear map from value to offset. For example, scrollRange 300, maxValue 100, value 50
		// gives -150.
		scrollOffset = -((float) scrollRange / maxValue * value);
		valueProgress = -scrollOffset / scrollRange * maxValue;
		// Adding 0.5 rounds to the nearest value, absorbing float error from the round trip.
		currentValue = (int) (valueProgress + 0.5f);
		selectedIndex = currentValue / step;
		// postInvalidate is used because this may be called off the UI thread.
		postInvalidate();
	}

}
