/*
 * Orders files by full path compared after lower-casing, so case is ignored. FileBrowser uses it
 * to sort directories.
 */
package com.belletro.piano.menu;

import java.io.File;
import java.util.Comparator;

public class FilePathComparator implements Comparator {

    public int comparePath(File left, File right) {
        return left.getPath().toLowerCase().compareTo(right.getPath().toLowerCase());
    }

    @Override
    public int compare(Object arg1, Object arg2) {
        return comparePath((File) arg1, (File) arg2);
    }
}
