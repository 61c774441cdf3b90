/*
 * Places each visible child at the absolute x and y from its PositionLayoutParams, offset by this
 * layout's padding, and keeps the child's measured size. Measuring takes the furthest right and
 * bottom child edges as the content size, unless setFixedSize has set an explicit size, which then
 * replaces it. Both passes cast every child's params to PositionLayoutParams, so children must
 * carry that type.
 */
package com.belletro.piano;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FixedSizeLayout extends ViewGroup {
	boolean hasFixedSize = false;
	int fixedWidth, fixedHeight;

	public FixedSizeLayout(Context context) {
		super(context);
	}

	/**
	 * A negative width or height turns fixed sizing off, so setFixedSize(-1, 0) falls back to
	 * content size; requestLayout makes either change apply on the next measure pass.
	 */
	public void setFixedSize(int width, int height) {
		if(width >= 0 && height >= 0) {
			hasFixedSize = true;
			fixedWidth = width;
			fixedHeight = height;
		} else {
			hasFixedSize = false;
		}
		requestLayout();
	}

	@Override
	protected boolean checkLayoutParams (LayoutParams p) {
		return p instanceof PositionLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams () {
		return new PositionLayoutParams(0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The l, t, r and b bounds are not used; positions come only from padding plus lp.x and
		// lp.y.
		for(int i = 0; i < getChildCount (); i++) {
			View child = getChildAt(i);

			if(child.getVisibility() != GONE) {
				PositionLayoutParams lp = ((PositionLayoutParams)child.getLayoutParams());
				int childLeft = this.getPaddingLeft () + lp.x;
				int childTop = this.getPaddingTop () + lp.y;
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth (), childTop + child.getMeasuredHeight ());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int maxWidth = 0;
		int maxHeight = 0;

		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if(child.getVisibility() != GONE) {
				PositionLayoutParams lp = (PositionLayoutParams)child.getLayoutParams();
				// Padding is not added here, so the content size covers child offsets plus sizes
				// only. Example: a child at x 20 that is 100 wide gives maxWidth 120.
				int childRight = lp.x + child.getMeasuredWidth();
				int childBottom = lp.y + child.getMeasuredHeight();
				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}
		}

		this.setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), 3000);

		// resolveSize fits the content size to the parent's spec; a fixed size ignores both specs.
		if(!hasFixedSize) {
			this.setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
		} else {
			this.setMeasuredDimension(fixedWidth, fixedHeight);
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
}
