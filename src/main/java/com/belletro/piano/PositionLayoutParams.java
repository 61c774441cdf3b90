/*
 * Width and height layout parameters extended with an absolute x, y position for a child view.
 */
package com.belletro.piano;

import android.view.ViewGroup;

public class PositionLayoutParams extends ViewGroup.LayoutParams {
	
	/**
	 * 
	 * Subclass for {@link FixedSizeLayout} layout parameters
	 *
	 */

	public int x, y;

	public PositionLayoutParams(int x, int y, int width, int height) {
		super(width, height);
		this.x = x;
		this.y = y;
	}

}
