/*
 * Loop thread that eases a PercentScrollView's scrollOffset toward targetScroll, moving 10% of the
 * remaining distance every 33 ms and pausing itself on arrival. animateTo sets a new target and
 * interrupts the thread to wake it.
 */
package com.belletro.piano;

/***
 * ScrollAnimator
 * 
 * Animation behind the Percentage Scroll View
 *
 */
class ScrollAnimator extends LoopThread {
	final PercentScrollView picker;

	ScrollAnimator(PercentScrollView picker) {
		this.picker = picker;
	}

	@Override
	void onStart() {

	}

	@Override
	void step() {

		// animate scroll
		float iterationLength = (picker.targetScroll - picker.scrollOffset) * picker.smoothing;

		// Snaps once the next position would land within 1 pixel; e.g. from 100 px away it moves
		// 10, then 9, and so on.
		if (Math.abs(picker.targetScroll - (picker.scrollOffset + iterationLength)) > 1) {

			picker.scrollOffset = iterationLength + picker.scrollOffset;

		} else {
			picker.scrollOffset = picker.targetScroll;
		}
		picker.valueProgress = -picker.scrollOffset / picker.scrollRange * picker.maxValue;
		picker.postInvalidate();

		// After a snap the truncated offset equals the target, so the thread pauses until the next
		// interrupt.
		if ((int) picker.scrollOffset == picker.targetScroll) {
			pauseRequested = true;
		}
		try {
			sleep(33); // 30Hz Refresh rate
		} catch (InterruptedException e) {
		}
	}

	@Override
	void onPause() {

	}

	@Override
	void onWake() {

	}

	@Override
	void onStop() {

	}
}
