package com.obdenex.dexdump;

import java.io.File;
import java.util.Comparator;

class FileComparatorDate implements Comparator {
    public final int compare(Object object1, Object object2) {
        long temp1 = ((File) object1).lastModified();
        long temp2 = ((File) object2).lastModified();
        if (temp1 < temp2)
            return 1;
        else if (temp1 == temp2)
            return 0;
        else
            return -1;
    }
}
