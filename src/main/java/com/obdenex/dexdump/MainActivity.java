/*
 * Home screen that shows recently opened apps, with buttons that open the app list and the file
 * browser. On every resume it restarts loader 1. Its RecentListLoader reads the recents table
 * through MyApplication's database, resolves each stored package to an ApplicationInfo and deletes
 * rows for packages that are gone. A non-null result replaces the welcome text with the list; an
 * empty history leaves the welcome text. The activity forces night mode on creation, and
 * writeThemePreference offers to store a different theme mode and relaunch.
 */
package com.obdenex.dexdump;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.github.clans.fab.FloatingActionButton;
import com.obdenex.dexdump.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<ApplicationInfo>>{

    private AppListAdapter recentListAdapter;
    private ListView recentListView;
    private TextView tvWelcome;

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting instead of initializing reloads the list every time the user returns, so apps
        // opened in the meantime appear.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    private void writeThemePreference(int mode) {
        // When nothing has been saved yet the stored mode reads as NIGHT_NO, so choosing NIGHT_NO
        // at that point asks nothing.
        final int DEFAULT_MODE = AppCompatDelegate.MODE_NIGHT_NO;
        final SharedPreferences sp = getSharedPreferences("theme", Context.MODE_PRIVATE);
        if (mode != sp.getInt("mode", DEFAULT_MODE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Html.fromHtml("Restart activity to apply new theme?"));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sp.edit();
                    // mode is captured from the enclosing call and written only after the user
                    // confirms.
                    editor.putInt("mode", mode);
                    editor.apply();
                    // restart
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    // CLEAR_TOP finishes this instance and anything above it, so the relaunched
                    // activity is created fresh with the new theme.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the delegate applies night mode while this activity is
        // created; the stored theme preference is not read here.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        recentListView = (ListView) findViewById(R.id.recent_list);
        recentListAdapter = new AppListAdapter(MainActivity.this, R.layout.app_list_row, true);
        recentListView.setAdapter(recentListAdapter);
        recentListView.setOnItemClickListener(recentListAdapter);
        // The same adapter handles clicks and, for recents, long clicks as well.
        recentListView.setOnItemLongClickListener(recentListAdapter);

        tvWelcome = (TextView) findViewById(R.id.welcome);

        FloatingActionButton btnApps = (FloatingActionButton) findViewById(R.id.button_applist);
        FloatingActionButton btnFiles = (FloatingActionButton) findViewById(R.id.button_filebrowser);
        btnApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AppListActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        btnFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, FileBrowserActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Ignores id and args; loader 1 is the only loader this activity uses.
        return new RecentListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<ApplicationInfo>> loader, List<ApplicationInfo> apps) {
        // A null list means there are no resolvable recents, so both views keep their current
        // visibility.
        if (apps != null) {
            recentListAdapter.setData(apps, null);
            recentListView.setVisibility(View.VISIBLE);
            tvWelcome.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private static class RecentListLoader extends AsyncTaskLoader<List<ApplicationInfo>> {
        /**
         * Field initializers run after super(context), so getContext() already returns the
         * loader's context, which the Loader base class holds as the application context.
         */
        private Context context = getContext();

        public RecentListLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // Always reloads on start, so every restart from onResume queries the database again.
            forceLoad();
        }

        @Override
        public List<ApplicationInfo> loadInBackground() {
            List<ApplicationInfo> result = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            // The cast relies on MyApplication being the app's Application class.
            MyApplication app = (MyApplication) context.getApplicationContext();
            SQLiteDatabase db = app.getRecentDb();

            // query recent items
            Cursor cursor = db.rawQuery("SELECT * FROM recents ORDER BY timestamp DESC", null);
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("app_package"));
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = pm.getApplicationInfo(packageName, 0);
                    result.add(applicationInfo);
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                    // app is no longer installed, drop it from the recents
                    db.execSQL("DELETE FROM recents WHERE app_package=?", new Object[]{packageName});
                }
            }
            cursor.close();
            // An empty result becomes null, which onLoadFinished reads as no history.
            return result.size() > 0 ? result : null;
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }
    }
}
