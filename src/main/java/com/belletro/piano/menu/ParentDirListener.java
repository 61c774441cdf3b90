/*
 * Handles FileBrowser's up button. It moves currentPath to its parent directory and reloads the
 * listing. At the root getParentFile returns null, and nothing happens.
 */
package com.belletro.piano.menu;

import android.content.Context;

import java.io.File;

class ParentDirListener implements PressListener {

    final Context context;
    final FileBrowser browser;

    ParentDirListener(FileBrowser browser, Context context) {
        this.browser = browser;
        this.context = context;
    }

    @Override
    public void onPress() {
        File parentDirectory = new File(browser.currentPath).getParentFile();
        if (parentDirectory != null) {
            browser.currentPath = parentDirectory.getPath();
            browser.reload(context);
        }
    }

    @Override
    public void onRelease() {}
}
