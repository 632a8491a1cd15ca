package com.obdenex.dexdump;

import java.io.File;
import java.util.Comparator;

public class FileComparatorName implements Comparator {
    public final int compare(Object object1, Object object2) {
        String value1 = ((File) object1).getName();
        String value2 = ((File) object2).getName();
        int temp = value1.compareToIgnoreCase(value2);
        if (temp < 0)
            return -1;
        else if (temp == 0)
            return 0;
        else
            return 1;
    }
}
