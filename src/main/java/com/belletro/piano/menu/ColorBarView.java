/*
 * Plain dark gray view that adds itself to the given parent layout as soon as it is built.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.belletro.piano.FixedSizeLayout;

public class ColorBarView extends View {
	
	public ColorBarView(Context context, FixedSizeLayout parent) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
		parent.addView(this);
	}
}
