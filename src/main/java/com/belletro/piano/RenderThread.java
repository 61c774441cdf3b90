/*
 * Input and sound-housekeeping loop that sleeps until woken. Each pass lays out the keys again
 * when flagged, and feeds touches to the keyboards unless PracticeMode.touchActive is set. It also
 * requests a GL render after a resize and calls PlayThread.stopAll when pendingTime has passed. It
 * polls every 8 ms while paused or while any PlayThread is active, and otherwise sleeps until
 * interrupted.
 */
package com.belletro.piano;

import android.os.SystemClock;

class RenderThread extends Thread {

    final MainActivity activity;

    RenderThread(MainActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        while (true) {
            MainActivity.frameTime = SystemClock.uptimeMillis();

            if (PianoKeys.layoutChanged) {
                PianoKeys.layoutKeys();
                // The flag is cleared after layout, so a change made during layoutKeys can be
                // lost.
                PianoKeys.layoutChanged = false;
            }
            if (!PracticeMode.touchActive) {
                // Layout 3 uses a single combined update. Other layouts process the left keyboard,
                // and layout 1 also processes the right one.
                if (PianoKeys.layoutMode != 3) {
                    MainActivity.leftKeyboard.processTouches();
                    MainActivity.leftKeyboard.updateKeysLoop();
                    MainActivity.leftKeyboard.clearKeyStates(false);
                    if (PianoKeys.layoutMode == 1) {
                        MainActivity.rightKeyboard.processTouches();
                        MainActivity.rightKeyboard.updateKeysLoop();
                        MainActivity.rightKeyboard.clearKeyStates(false);
                    }
                } else {
                    MainActivity.leftKeyboard.updateKeysAndSound();
                }
            }
            // resizing stays set while paused, so the render waits for the next unpaused pass.
            if (MainActivity.resizing && !MainActivity.paused) {
                MainActivity.glView.requestRender();
                MainActivity.resizing = false;
            }
            if (MainActivity.pendingTime < MainActivity.frameTime && PlayThread.activeCount > 0) {
                PlayThread.stopAll();
                // Pushing pendingTime 10 ms ahead limits stopAll to once per 10 ms while sounds
                // are active.
                MainActivity.pendingTime = MainActivity.frameTime + 10L;
            }

            try {
                if (MainActivity.paused || PlayThread.activeCount > 0) sleep(8L);
                else sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) { }
        }
    }

}
