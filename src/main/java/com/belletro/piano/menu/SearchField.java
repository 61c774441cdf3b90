/*
 * Song search box built on EditText. It sets IME options by API level, a hint, colors and plain
 * text input, and sends editor actions to a SearchEditorListener. Each draw first paints
 * textBounds with hintPaint between clipLeft and clipRight, behind the normal EditText drawing.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.widget.EditText;

import com.belletro.piano.Colors;

public class SearchField extends EditText {

	// clip bounds
	int clipLeft, clipRight;
	Rect textBounds;
	Paint hintPaint;
	
	public SearchField(Context context) {
		super(context);
		
		if (Build.VERSION.SDK_INT < 11)
			setImeOptions(268435459);	// search action, no extract UI
		
		else
			setImeOptions(33554435);	// search action, no fullscreen

		setHint("Search");
		setGravity(Gravity.LEFT | Gravity.TOP);
		setBackgroundColor(Colors.SHADE_35);
		
		setTextColor(Colors.GRAY_205);
		setHintTextColor(Colors.GRAY_100);
		setInputType(1);
		
		setOnEditorActionListener(new SearchEditorListener(this));
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is translated by the view's scroll, so adding getScrollX keeps the rectangle
		// fixed on screen while the text scrolls.
		textBounds.left = getScrollX() + clipLeft;
		textBounds.right = getScrollX() + clipRight;
		canvas.drawRect(textBounds, hintPaint);
		super.onDraw(canvas);
	}
}
