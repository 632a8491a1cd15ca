/*
 * Orders files newest first by last-modified time: an older file1 compares as greater, and equal
 * times compare as 0.
 */
package com.obdenex.dexdump;

import java.io.File;
import java.util.Comparator;

class FileComparatorDate implements Comparator<File> {
    public final int compare(File file1, File file2) {
        long modified1 = file1.lastModified();
        long modified2 = file2.lastModified();
        if (modified1 < modified2)
            return 1;
        else if (modified1 == modified2)
            return 0;
        else
            return -1;
    }
}
