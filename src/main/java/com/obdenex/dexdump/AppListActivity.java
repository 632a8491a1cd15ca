/*
 * Lists installed apps sorted by label and filtered by the text typed into the toolbar search box.
 * The activity keeps the current query in searchPrefix. Each change of query restarts loader 0,
 * and onCreateLoader builds an AppListLoader that holds a copy of that query. The loader reads,
 * sorts and filters the package list off the main thread. onLoadFinished then passes the result
 * and the same query to AppListAdapter, which also handles row clicks.
 */
package com.obdenex.dexdump;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.obdenex.dexdump.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<List<ApplicationInfo>>{

    /**
     * Shown once in onCreate and dismissed by onLoadFinished when a load completes.
     */
    private ProgressDialog progressDialog;
    private AppListAdapter listAdapter;
    /**
     * The current search text starts empty, and every string contains the empty string, so the
     * first load keeps every app.
     */
    private String searchPrefix = "";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_applist, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search widget is the action view of this menu item; its text changes are routed to
        // onQueryTextChange below.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Type in app/package name");
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_applist);
        setSupportActionBar(toolbar);

        ListView listView = (ListView) findViewById(R.id.app_list);
        listAdapter = new AppListAdapter(AppListActivity.this, R.layout.app_list_row);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(listAdapter);
        // Starts loader 0 with the current, still empty, query; its result arrives in
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        progressDialog = ProgressDialog.show(this, null, "loading apps");
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView, since filtering already runs
        // on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Only a real change restarts the loader, so repeated callbacks with the same text cause
        // no reload; restartLoader drops the running loader and calls onCreateLoader again with
        // the new prefix.
        if (!searchPrefix.equals(s)) {
            searchPrefix = s;
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        return false;
    }

    @Override
    public Loader<List<ApplicationInfo>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(AppListActivity.this, searchPrefix);
    }

    @Override
    public void onLoadFinished(Loader<List<ApplicationInfo>> loader, List<ApplicationInfo> applications) {
        listAdapter.setData(applications, searchPrefix);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<List<ApplicationInfo>> loader) {

    }

    /**
     * Loads the installed-app list on a background thread for one fixed query; a new query gets a
     * new loader instance.
     */
    private static class AppListLoader extends AsyncTaskLoader<List<ApplicationInfo>> {

        /**
         * Stays null until the first load, which onStartLoading uses to force the initial load.
         */
        private List<ApplicationInfo> myApps;
        private PackageManager packageManager;
        private String searchPrefix;

        public AppListLoader(Context context, String searchPrefix) {
            super(context);
            packageManager = getContext().getPackageManager();
            this.searchPrefix = searchPrefix;
        }

        @Override
        public List<ApplicationInfo> loadInBackground() {
            myApps = new ArrayList<ApplicationInfo>();
            List<ApplicationInfo> foreignApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            myApps.addAll(foreignApps);
            // sort
            Collections.sort(myApps, (info1, info2) -> {
                String label1 = packageManager.getApplicationLabel(info1).toString();
                String label2 = packageManager.getApplicationLabel(info2).toString();
                return label1.compareToIgnoreCase(label2);
            });

            // filter
            Iterator<ApplicationInfo> iterator =  myApps.iterator();
            while (iterator.hasNext()) {
                ApplicationInfo appInfo = iterator.next();
                // An app is kept if its package name contains the query exactly as typed, or its
                // label contains it ignoring case; for the query "Map", package "com.example.maps"
                // fails the first test but the label "Maps" passes the second.
                if (!appInfo.packageName.contains(searchPrefix)) {
                    if (!(packageManager.getApplicationLabel(appInfo).toString().toLowerCase())
                            .contains(searchPrefix.toLowerCase()))
                        iterator.remove();
                }
            }
            return myApps;
        }

        @Override
        protected void onStartLoading() {
            // Loads when the content was flagged as changed or when nothing has been loaded yet.
            if (takeContentChanged() || myApps == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }
    }
}
