package com.belletro.piano.menu;

import java.io.File;
import java.io.FilenameFilter;

class MidiFileFilter implements FilenameFilter {

    final FileBrowser browser;

    MidiFileFilter(FileBrowser browser) {
        this.browser = browser;
    }

    // accepts everything that is not a file, and files ending in .mid or .midi
    @Override
    public boolean accept(File folder, String filename) {
        File file = new File(String.format("%s/%s", folder.getPath(), filename));
        // matches() must cover the whole name, so only a trailing .mid or .midi passes; the test
        // is case-sensitive, so "A.MID" fails.
        return !file.isFile() || file.getName().matches("(.*\\.mid)(i?)");
    }
}
