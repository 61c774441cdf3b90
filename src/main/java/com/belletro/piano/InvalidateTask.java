/*
 * Runnable that redraws the owner's time readout on the UI thread; PlayerOverlay.refreshTime posts
 * it.
 */
package com.belletro.piano;

class InvalidateTask implements Runnable {

    final PlayerOverlay owner;

    InvalidateTask(PlayerOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.timeView.invalidate();
    }

}
