/*
 * Robolectric tests of MainActivity. With no recent apps it shows the welcome text, and its two
 * buttons start AppListActivity and FileBrowserActivity. With rows in the recents table, it lists
 * the apps still installed, newest first, opens one on a tap and deletes one on a long press.
 * packages reads the table directly to check which rows were kept.
 */
package com.obdenex.dexdump;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsWelcomeAndOpensAppListAndFileBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView welcome = activity.findViewById(R.id.welcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(activity.getString(R.string.welcome), welcome.getText().toString());

        activity.findViewById(R.id.button_applist).performClick();
        assertEquals(AppListActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_filebrowser).performClick();
        assertEquals(FileBrowserActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<String> packages(SQLiteDatabase db) {
        List<String> packages = new ArrayList<>();
        // Sorted by package, so the comparison does not depend on the order rows were written.
        try (Cursor cursor = db.rawQuery("SELECT app_package FROM recents ORDER BY app_package", null)) {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
        }
        return packages;
    }

    @Test
    public void recentsNewestFirstDropUninstalledOpenAndRemove() throws Exception {
        DexFixtures.install("com.example.old", "Old");
        DexFixtures.install("com.example.new", "New");
        SQLiteDatabase db = ((MyApplication) RuntimeEnvironment.getApplication()).getRecentDb();
        // Timestamps are written as text, and com.example.gone is never installed.
        String[][] rows = {{"com.example.old", "100"}, {"com.example.gone", "300"}, {"com.example.new", "200"}};
        for (String[] row : rows) {
            // as SingleAppActivity's loader writes them
            ContentValues values = new ContentValues();
            values.put("app_package", row[0]);
            values.put("timestamp", row[1]);
            // Rows are written straight to the database before MainActivity starts, so they are in
            // place when it loads.
            db.insertWithOnConflict("recents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DexFixtures.waitForLoaders(activity);
        ListView list = activity.findViewById(R.id.recent_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.welcome).getVisibility());
        // Only the two installed packages are listed, newest timestamp first: new (200) before old
        // (100). gone (300) is left out even though it is the newest.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("com.example.new", ((ApplicationInfo) list.getAdapter().getItem(0)).packageName);
        assertEquals("com.example.old", ((ApplicationInfo) list.getAdapter().getItem(1)).packageName);
        // The row for the uninstalled package has also been removed from the table.
        assertEquals(List.of("com.example.new", "com.example.old"), packages(db));

        // Position 1 is com.example.old.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleAppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/data/app/com.example.old.apk", intent.getStringExtra("appDir"));
        assertEquals("com.example.old", intent.getStringExtra("appPackage"));

        // A long press on position 0 removes com.example.new from both the table and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(List.of("com.example.old"), packages(db));
        assertEquals(1, list.getAdapter().getCount());
    }
}
