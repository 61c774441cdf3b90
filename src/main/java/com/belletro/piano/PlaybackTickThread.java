/*
 * Endless control loop for playback, steered by Playback.mode. In mode 3 it ticks every 8 ms
 * through PlaybackEngine in layout 3 and PracticeMode otherwise. Modes 0 and 2 end the song, mode
 * 1 resets counters and starts ticking, and modes 4 and -1 park the thread. Other threads change
 * mode and interrupt it, and the swallowed InterruptedException just makes the loop read mode
 * again.
 */
package com.belletro.piano;

import android.os.SystemClock;

final class PlaybackTickThread extends Thread {

    @Override
    public void run() {
        while (true) {
            Playback.now = SystemClock.uptimeMillis();

            if (Playback.mode == 3) {
                if (PianoKeys.layoutMode == 3) PlaybackEngine.tick();
                else PracticeMode.tick();
                // When every note is consumed and nothing is touched, it waits in mode 0 for
                // another 1000 ms, unless mode 0 or 2 was set meanwhile.
                if (Playback.noteSet.cursor == Playback.noteSet.count && (Playback.mode != 0 && Playback.mode != 2) && MainActivity.touchCount == 0) {
                    Playback.mode = 0;
                    Playback.lastTickTime = Playback.now + 1000L;
                }

            } else if (Playback.mode == 0 || Playback.mode == 2) {
                // Mode 2 finishes at once, while mode 0 waits until lastTickTime is in the past.
                if (Playback.lastTickTime < Playback.now || Playback.mode == 2) {
                    // Setting mode to -1 parks the thread in its indefinite sleep after finishing.
                    Playback.state = -1;
                    Playback.mode = -1;
                    Playback.finish();
                    // loaded is set by Playback.stop.
                    if (Playback.loaded) MainActivity.adController.showInterstitialLater();
                }

            } else if (Playback.mode == 1) {
                PianoKeys.layoutChanged = true;
                for (byte i = 0; i < 10; i++) PlaybackEngine.pressed[i] = false;
                // pauseStart becomes the zero point for measuring elapsed playback time.
                Playback.pauseStart = Playback.now;
                Playback.mode  = 3;
                Playback.state = 0;
                Playback.position = 0;
                Playback.elapsed = 0;
                Playback.playRate = 1.0f;
            }

            try {
                if (Playback.mode == 3) {
                    sleep(8L);
                } else {
                    // Long.MAX_VALUE effectively waits for an interrupt. Other modes poll every 50
                    // ms.
                    if (Playback.mode == 4 || Playback.mode == -1) sleep(Long.MAX_VALUE);
                    else sleep(50L);
                }
            } catch (InterruptedException e) {}
        }
    }

}
