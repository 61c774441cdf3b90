/*
 * Play/record toggle view that draws one of four atlas sprites, chosen by state, into one of two
 * destination rectangles. setState picks the sprite, chooses the rectangle from the layout mode
 * and the advanced-controls flag, and posts a redraw, so BlinkThread can call it off the UI
 * thread. loadSprites must run before the first draw, once the menu atlas rects exist.
 */
package com.belletro.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.menu.MainMenuView;

public class PlayToggleView extends View {
	byte frame;
	public LoopThread blinkThread;
	private static Rect[] spriteSources = new Rect[4];
	int size = DeviceUtils.dpToPixels(50);
	private Rect[] destRects = new Rect[2];
	private Paint paint;
	/**
	 * Index into spriteSources: 2 is the default sprite, 3 pause, and 1 and 0 the two rec frames
	 * that BlinkThread alternates.
	 */
	private byte state = 2;
	private byte frameIndex = 0;

	public PlayToggleView() {
		super(DeviceUtils.activity);
		int inset = (int) (size * 0.12f);
		destRects[0] = new Rect(inset, inset, size - inset, size - inset);

		int inset2 = DeviceUtils.dpToPixels(2);
		// Second target rect fits between barHeight and topBarsHeight, inset by 2 dp on each side.
		destRects[1] = new Rect(BoardRenderer.barHeight + inset2, BoardRenderer.barHeight + inset2, BoardRenderer.topBarsHeight - inset2, BoardRenderer.topBarsHeight - inset2);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		setOnClickListener(new PlayToggleClickListener(this));
	}

	public static void loadSprites() {
		spriteSources[2] = MainMenuView.funcButtonDefaultRect;
		spriteSources[3] = MainMenuView.funcButtonPauseRect;
		spriteSources[1] = MainMenuView.funcButtonRec1Rect;
		spriteSources[0] = MainMenuView.funcButtonRec2Rect;
	}

	public void startBlink() {
		// Stops any earlier blinker so only one thread toggles frame.
		if (blinkThread != null) {
			blinkThread.requestStop();
		}
		// Starting at 1 means the first step flips to frame 0.
		frame = 1;
		blinkThread = new BlinkThread(this);
		blinkThread.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(MainMenuView.atlasBitmap, spriteSources[state], destRects[frameIndex], paint);
	}

	public void setState(byte newValue) {
		state = newValue;
		if (PianoKeys.layoutMode == 2 && MainActivity.showAdvancedControls)
			frameIndex = 1;
		else
			frameIndex = 0;
		postInvalidate();
	}

}
