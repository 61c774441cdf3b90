/*
 * Orders files by lower-cased path with everything from the last dot onward removed, so names
 * differing only in extension or case compare equal.
 */
package com.belletro.piano.menu;

import java.io.File;
import java.util.Comparator;

public class ExtensionIgnoringComparator implements Comparator {

    public int compareIgnoringExtension(File left, File right) {
        String p1 = left.getPath().toLowerCase();
        String p2 = right.getPath().toLowerCase();
        int comparison;
        // Each side is trimmed only if it contains a dot. For example, "/a/Song.mid" and
        // "/a/song.midi" both become "/a/song" and compare as 0. The dot is searched in the whole
        // path, so "/my.dir/song" trims to "/my".
        if (p1.contains(".") && p2.contains(".")) {
            p1 = p1.substring(0, p1.lastIndexOf("."));
            p2 = p2.substring(0, p2.lastIndexOf("."));
            comparison = p1.compareTo(p2);
        } else if (p1.contains(".") && !p2.contains(".")) {
            p1 = p1.substring(0, p1.lastIndexOf("."));
            comparison = p1.compareTo(p2);
        } else if (!p1.contains(".") && p2.contains(".")) {
            p2 = p2.substring(0, p2.lastIndexOf("."));
            comparison = p1.compareTo(p2);
        } else {
            comparison = p1.compareTo(p2);
        }
        return comparison;
    }

    @Override
    public int compare(Object arg1, Object arg2) {
        return compareIgnoringExtension((File) arg1, (File) arg2);
    }
}
