/*
 * Base for items in a method listing, ordered by code address and, at the same address, by the
 * subclass's sort order; of two items at address 8 with sort orders 100 and 0.5, the 0.5 item
 * comes first.
 */
package com.obdenex.dexdump;

import java.io.IOException;

import org.jf.util.IndentingWriter;

public abstract class MethodItem implements Comparable<MethodItem> {

    protected final int codeAddress;

    protected MethodItem(int codeAddress) {
        this.codeAddress = codeAddress;
    }

    public abstract boolean writeTo(IndentingWriter indentWriter) throws IOException;

    public int getCodeAddress() {
        return codeAddress;
    }

    public abstract double getSortOrder();

    @Override
    public int compareTo(MethodItem methodItem) {
        int result = Integer.valueOf(codeAddress).compareTo(methodItem.codeAddress);
        if (result == 0) {
            return Double.valueOf(getSortOrder()).compareTo(methodItem.getSortOrder());
        }
        return result;
    }
}
