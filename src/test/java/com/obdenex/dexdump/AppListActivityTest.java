/*
 * Robolectric tests of AppListActivity covering list order, opening an app, search filtering with
 * highlighted matches, and reloading the adapter after an empty filter. start installs three fake
 * packages and waits for the activity's loaders. shown reads package names back from the list
 * adapter. search types a query into the toolbar SearchView, then waits for the loaders again
 * before anything is read.
 */
package com.obdenex.dexdump;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.obdenex.dexdump.adapter.AppListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    private AppListActivity start() throws Exception {
        DexFixtures.install("org.sample.gamma", "Gamma");
        DexFixtures.install("com.example.zeta", "beta Tool");
        DexFixtures.install("com.example.alpha", "Alpha");
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        DexFixtures.waitForLoaders(activity);
        return activity;
    }

    private static List<String> shown(AppListActivity activity) {
        ListView list = activity.findViewById(R.id.app_list);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            packages.add(((ApplicationInfo) list.getAdapter().getItem(i)).packageName);
        }
        return packages;
    }

    private static void search(AppListActivity activity, String query) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_applist);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        DexFixtures.waitForLoaders(activity);
    }

    /** The [start, end] of the one highlight in a row's view. */
    private static String highlight(ListView list, int row, int view) {
        // A null convertView asks the adapter for a new row view, so no layout pass is needed.
        Spanned text = (Spanned) ((TextView) list.getAdapter().getView(row, null, list).findViewById(view)).getText();
        // Takes the first ForegroundColorSpan; a row with no span makes this throw an
        // ArrayIndexOutOfBoundsException.
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        return "[" + text.getSpanStart(span) + ", " + text.getSpanEnd(span) + "]";
    }

    @Test
    public void listsAppsByLabelAndOpensOne() throws Exception {
        AppListActivity activity = start();
        // The order follows labels, ignoring case: "Alpha", "beta Tool", the app's own entry, then
        // "Gamma". That puts com.example.zeta second, even though its package name sorts after
        // com.example.alpha.
        assertEquals(List.of("com.example.alpha", "com.example.zeta", "com.obdenex.dexdump", "org.sample.gamma"),
                shown(activity));
        ((ListView) activity.findViewById(R.id.app_list)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleAppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/data/app/com.example.zeta.apk", intent.getStringExtra("appDir"));
        assertEquals("com.example.zeta", intent.getStringExtra("appPackage"));
    }

    @Test
    public void searchFiltersByPackageOrLabelAndHighlights() throws Exception {
        AppListActivity activity = start();
        ListView list = activity.findViewById(R.id.app_list);
        search(activity, "example");
        assertEquals(List.of("com.example.alpha", "com.example.zeta"), shown(activity));
        // "example" starts at offset 4 of "com.example.alpha" and is 7 characters long, giving [4,
        // 11].
        assertEquals("[4, 11]", highlight(list, 0, R.id.app_package));
        search(activity, "TOOL");
        assertEquals(List.of("com.example.zeta"), shown(activity));
        // Matching ignores case: "TOOL" is found in the label "beta Tool" at [5, 9], and only zeta
        // has it.
        assertEquals("[5, 9]", highlight(list, 0, R.id.app_name));
    }

    @Test
    public void reloadAfterClearedFilterListsEachAppOnce() throws Exception {
        AppListActivity activity = start();
        AppListAdapter adapter = (AppListAdapter) ((ListView) activity.findViewById(R.id.app_list)).getAdapter();
        boolean[] filtered = {false};
        // An empty filter is applied first and its callback awaited, so setData runs after a
        // cleared filter.
        adapter.getFilter().filter("", count -> filtered[0] = true);
        DexFixtures.waitUntil(() -> filtered[0]);
        adapter.setData(List.of(activity.getApplicationInfo()), null);
        // setData replaced the data with one app, and only that app may be listed, with no entries
        // left over from before.
        assertEquals(List.of("com.obdenex.dexdump"), shown(activity));
    }
}
