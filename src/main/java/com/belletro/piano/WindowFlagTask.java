package com.belletro.piano;

import android.view.WindowManager;

/**
 * Posted to the UI thread. The fullscreen flag chooses between adding and clearing
 * FLAG_KEEP_SCREEN_ON.
 */
final class WindowFlagTask implements Runnable {
    final boolean fullscreen;

    WindowFlagTask(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public void run() {
        if (fullscreen) {
            DeviceUtils.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            DeviceUtils.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
