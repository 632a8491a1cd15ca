/*
 * Names the "recents" table and its package and timestamp columns, with _ID and _COUNT inherited
 * from BaseColumns.
 */
package com.obdenex.dexdump.database;

import android.provider.BaseColumns;

public class RecentDbContract {

    public static class RecentEntry implements BaseColumns {

        public static final String TABLE_NAME = "recents";

        public static final String COLUMN_NAME_APP_PACKAGE = "app_package";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    }


}
