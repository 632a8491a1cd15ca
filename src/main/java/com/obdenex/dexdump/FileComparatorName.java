/*
 * Orders files by name ignoring case, with the result narrowed to -1, 0 or 1, so "apk" and "APK"
 * compare equal and a stable sort keeps their existing order.
 */
package com.obdenex.dexdump;

import java.io.File;
import java.util.Comparator;

public class FileComparatorName implements Comparator<File> {
    public final int compare(File file1, File file2) {
        String value1 = file1.getName();
        String value2 = file2.getName();
        int result = value1.compareToIgnoreCase(value2);
        if (result < 0)
            return -1;
        else if (result == 0)
            return 0;
        else
            return 1;
    }
}
