/*
 * Application class that creates one RecentDbHelper lazily on the first getRecentDb call and
 * returns its writable database on every call.
 */
package com.obdenex.dexdump;

import android.database.sqlite.SQLiteDatabase;

import androidx.multidex.MultiDexApplication;

import com.obdenex.dexdump.database.RecentDbHelper;

public class MyApplication extends MultiDexApplication {

    private RecentDbHelper recentDbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public SQLiteDatabase getRecentDb() {
        if (recentDbHelper == null) {
            recentDbHelper = new RecentDbHelper(this);
        }
        return recentDbHelper.getWritableDatabase();
    }
}
