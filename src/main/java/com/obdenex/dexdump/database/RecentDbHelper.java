/*
 * Opens the SQLite database "mydb" at version 1 and creates the recents table on first use. The
 * table is keyed by app package and stores a text timestamp.
 */
package com.obdenex.dexdump.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentDbHelper extends SQLiteOpenHelper {



    /**
     * Raising this number makes onUpgrade run, which drops the table and loses every stored
     * recent.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mydb";

    /**
     * Because the package is the primary key, each app has at most one row. The timestamp is TEXT,
     * so SQLite sorts it as text.
     */
    private static final String CREATE_RECENT_TABLE = "CREATE TABLE " +
            RecentDbContract.RecentEntry.TABLE_NAME + " (" +
            RecentDbContract.RecentEntry.COLUMN_NAME_APP_PACKAGE + " TEXT PRIMARY KEY," +
            RecentDbContract.RecentEntry.COLUMN_NAME_TIMESTAMP + " TEXT)";

    private static final String DELETE_RECENT_TABLE =
            "DROP TABLE IF EXISTS " + RecentDbContract.RecentEntry.TABLE_NAME;

    public RecentDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RECENT_TABLE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // discard the old table and start over
        db.execSQL(DELETE_RECENT_TABLE);
        db.execSQL(CREATE_RECENT_TABLE);
    }
}
