package com.belletro.piano;

import android.view.WindowManager;

/**
 * Posted to the UI thread. The keepScreenOn flag chooses between adding and clearing
 * FLAG_KEEP_SCREEN_ON.
 */
final class WindowFlagTask implements Runnable {
    final boolean keepScreenOn;

    WindowFlagTask(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    @Override
    public void run() {
        if (keepScreenOn) {
            DeviceUtils.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            DeviceUtils.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
