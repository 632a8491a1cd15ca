/*
 * Opens an apk, dex, odex or oat file and shows its classes grouped by package in an expandable
 * list. PackagesLoader parses the file in the background once and keeps the result in static
 * fields that the activity and loader share. Each later run of the loader only filters that cached
 * result: packages matching the saved hide prefixes are dropped, then classes not matching the
 * search text. Changing the prefixes or the search restarts loader id 2 with all four arguments.
 * onLoadFinished hands the result to the adapter or reports a bad file, and onDestroy clears the
 * cache.
 */
package com.obdenex.dexdump;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.common.collect.Ordering;
import com.obdenex.dexdump.adapter.PackageListAdapter;
import com.obdenex.dexdump.util.Triples;
import com.obdenex.dexdump.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.exception.ParserException;

import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.util.SyntheticAccessorResolver;

/**
 * Loader results are triples of the visible package names, their class lists, and the manifest XML
 * text; the activity also listens to the toolbar search view.
 */
public class SingleAppActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Triples<List<String>, Map<String, List<ClassDef>>, String>>, SearchView.OnQueryTextListener {
  // key is package name.
  // value is class list.
  private static Map<String, List<ClassDef>> packageToClasses;
  // package list can be converted from packageToClasses.keySet(),
  // it is stored separately so it can be sorted.
  private static List<String> packageList;
  /**
   * Manifest XML from ApkParser, or null when parsing failed; when non-empty, the loader adds an
   * "AndroidManifest.xml" entry to the package list.
   */
  private static String manifest;

  private ExpandableListView packageListView;
  private PackageListAdapter packageListAdapter;
  private String dexDir, packageName;

  public static ClassDef chosedClass;

  /**
   * Semicolon-separated substrings; any package whose name contains one of them, ignoring case, is
   * hidden. Persisted under the "prefixes" preference.
   */
  private String pkgPrefixes;
  /**
   * Starts as "" so the equals checks in the search callbacks have a non-null receiver; empty
   * means no class filter.
   */
  private String searchPrefix = "";

  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_singleapp);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_single_app);
    setSupportActionBar(toolbar);
    // 显示返回箭头。
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // init view.
    packageListView = (ExpandableListView) findViewById(R.id.package_list);
    packageListAdapter = new PackageListAdapter(this);
    packageListView.setAdapter(packageListAdapter);
    // register click event.
    packageListView.setOnChildClickListener(packageListAdapter);
    packageListView.setOnGroupClickListener(packageListAdapter);

    Intent intent = getIntent();
    dexDir = intent.getStringExtra("appDir");
    packageName = intent.getStringExtra("appPackage");
    // When the appDir extra is missing or empty, the path of the intent's data URI is used as the
    // file to open.
    if (dexDir == null || dexDir.length() <= 0) {
      dexDir = intent.getData().getPath();
    }
    pkgPrefixes = getPreferences(Context.MODE_PRIVATE).getString("prefixes", "com.google;android.support");

    Bundle args = new Bundle();
    args.putString("dexDir", dexDir);
    args.putString("pkgName", packageName);
    args.putString("pkgPrefixes", pkgPrefixes);
    // Bundle.getString with a default also returns the default for an explicit null, so
    // onCreateLoader turns this into "" (no search).
    args.putString("searchPrefix", null);

    // launch task.
    getSupportLoaderManager().initLoader(2, args, this);
    // Stays up until onLoadFinished dismisses it; the reload paths show it again.
    progressDialog = ProgressDialog.show(this, null, "Loading packages ...");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_singleapp, menu);

    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
    searchView.setQueryHint("Search classes, fields and methods");
    searchView.setOnQueryTextListener(this);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_hide) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(Html.fromHtml("Enter package prefix here(separated by semi-colon)"));

      LayoutInflater layoutInflater = getLayoutInflater();
      View view = layoutInflater.inflate(R.layout.button_a, null);
      builder.setView(view);
      // set current prefixes.
      final EditText editText = (EditText)view.findViewById(R.id.prefixes);
      editText.setText(getPreferences(Context.MODE_PRIVATE).getString("prefixes", "com.google;android.support"));

      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // Reloads only when the text changed; commit writes the preference synchronously before
          // the loader restarts.
          if (!pkgPrefixes.equals(editText.getText().toString())) {
            pkgPrefixes = editText.getText().toString();
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("prefixes", pkgPrefixes);
            editor.commit();

            Bundle args = new Bundle();
            args.putString("dexDir", dexDir);
            args.putString("pkgName", packageName);
            args.putString("pkgPrefixes", pkgPrefixes);
            args.putString("searchPrefix", searchPrefix);

            // restartLoader replaces the running loader, but because the static cache is already
            // filled the new one only re-filters, without parsing the file again.
            getSupportLoaderManager().restartLoader(2, args, SingleAppActivity.this);
            if (progressDialog != null && !progressDialog.isShowing()) {
              progressDialog.show();
            }
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {
          dialog.cancel();
        }
      });
      AlertDialog dialog = builder.create();
      // Show the dialog.
      dialog.show();
    } else if (id == android.R.id.home) {
      onBackPressed();
    }
    return true;
  }

  @Override
  public Loader<Triples<List<String>, Map<String, List<ClassDef>>, String>> onCreateLoader(int id, Bundle args) {
    String dexDir = args.getString("dexDir", null);
    String pkgName = args.getString("pkgName", null);
    String pkgPrefixes = args.getString("pkgPrefixes", "");
    String searchPrefix = args.getString("searchPrefix", "");
    return new PackagesLoader(this, dexDir, pkgName, pkgPrefixes, searchPrefix);
  }

  @Override
  public void onLoadFinished(Loader<Triples<List<String>, Map<String, List<ClassDef>>, String>> loader,
                             Triples<List<String>, Map<String, List<ClassDef>>, String> data) {
    // Null comes back only when the primary dex file could not be loaded; confirming the dialog
    // closes the activity.
    if (data == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Not a valid apk, dex, odex or oat file")
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              finish();
            }
          })
          .setIcon(android.R.drawable.ic_dialog_alert)
          .show();
    } else {
      // The third element is the manifest text, which may be null.
      packageListAdapter.setData(data.first, data.second, data.third);
    }

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onLoaderReset(Loader<Triples<List<String>, Map<String, List<ClassDef>>, String>> loader) {

  }

  @Override
  public boolean onQueryTextSubmit(String s) {
    // Submitting the same query again does nothing, which avoids a useless reload.
    if (!searchPrefix.equals(s)) {
      searchPrefix = s;

      Bundle args = new Bundle();
      args.putString("dexDir", dexDir);
      args.putString("pkgName", packageName);
      args.putString("pkgPrefixes", pkgPrefixes);
      args.putString("searchPrefix", searchPrefix);

      getSupportLoaderManager().restartLoader(2, args, this);
      if (progressDialog != null && !progressDialog.isShowing()) {
        progressDialog.show();
      }

    }
    return true;
  }

  @Override
  public boolean onQueryTextChange(String s) {
    // Only a cleared field reloads here, restoring the unsearched list; for non-empty text it
    // returns false, so filtering waits for submit.
    if (TextUtils.isEmpty(s)) {
      if (!searchPrefix.equals(s)) {
        searchPrefix = s;

        Bundle args = new Bundle();
        args.putString("dexDir", dexDir);
        args.putString("pkgName", packageName);
        args.putString("pkgPrefixes", pkgPrefixes);
        args.putString("searchPrefix", searchPrefix);

        getSupportLoaderManager().restartLoader(2, args, this);
        if (progressDialog != null && !progressDialog.isShowing()) {
          progressDialog.show();
        }
      }
      return true;
    }
    return false;
  }

  @Override
  protected void onDestroy() {
    // Clearing the static cache makes the next PackagesLoader parse the file again, since
    // loadInBackground rebuilds only while packageList is null. A configuration change keeps it,
    // as the retained loader may still be filling it for the new activity.
    if (!isChangingConfigurations()) {
      packageList = null;
      packageToClasses = null;
      manifest = null;
    }
    super.onDestroy();
  }

  /**
   * Static, so it keeps no reference to the activity; it reads and writes the activity's static
   * cache fields.
   */
  private static class PackagesLoader extends AsyncTaskLoader<Triples<List<String>, Map<String, List<ClassDef>>, String>> {
    private String dexDir;
    private String pkgName;
    private String pkgPrefixes;
    private String searchPrefix;

    /**
     * Field initializers run after super(ctx), so getContext() returns the context the Loader
     * superclass stored.
     */
    private Context context = getContext();

    PackagesLoader(Context ctx, String dexDir, String pkgName, String prefixes, String search) {
      super(ctx);
      this.dexDir = dexDir;
      this.pkgName = pkgName;
      this.pkgPrefixes = prefixes;
      this.searchPrefix = search;
    }

    @Override
    protected void onStartLoading() {
      // isStarted() is already true while onStartLoading runs, so every start forces a load; the
      // costly parse still happens only while packageList is null.
      if (isStarted() || takeContentChanged() || packageList == null) {
        forceLoad();
      }
    }

    @Override
    public Triples<List<String>, Map<String, List<ClassDef>>, String> loadInBackground() {
      // packageList doubles as the "already parsed" marker; it is assigned at once, so even an
      // early return of null leaves it non-null.
      if (packageList == null) {
        packageList = new ArrayList<>();
        packageToClasses = new HashMap<>();

        // Fresh baksmali options shared with other code through Util; the accessor resolver below
        // is stored on them.
        Util.options = new BaksmaliOptions();

        List<DexFile> dexFiles = new ArrayList<>();

        // for the first one.
        DexBackedDexFile dexFile = null;
        try {
          // Any failure to load the primary dex leaves dexFile null, and the whole load then
          // returns null.
          dexFile = DexFileFactory.loadDexFile(new File(dexDir), Opcodes.forApi(20));
        } catch (IOException | DexFileFactory.DexFileNotFoundException | DexFileFactory.UnsupportedFileTypeException e) {
        }
        if (dexFile == null) {
          return null;
        }
        dexFiles.add(dexFile);

        // load classes2.dex, classes3.dex, ... until one is missing.
        boolean moreDexFiles = true;
        // Numbering starts at 2 because the primary file already covers classes.dex.
        int i = 2;
        while (moreDexFiles) {
          DexBackedDexFile nextDex = null;
          try {
            // An exception or a null result stops the loop, so with a gap in the numbering
            // (classes2, classes4) later files are not loaded.
            nextDex = DexFileFactory.loadDexEntry(new File(dexDir), "classes" + i + ".dex", false, Opcodes.forApi(20));
          } catch (IOException | DexFileFactory.DexFileNotFoundException | DexFileFactory.UnsupportedFileTypeException e) {
            e.printStackTrace();
            moreDexFiles = false;
          }
          if (nextDex != null) {
            dexFiles.add(nextDex);
            i++;
          } else {
            moreDexFiles = false;
          }
        }

        // save the recent item.
        new Thread() {
          @Override
          public void run() {
            MyApplication app = (MyApplication) context.getApplicationContext();
            SQLiteDatabase db = app.getRecentDb();
            String currentTime = Long.toString(System.currentTimeMillis() / 1000);
            if (pkgName != null) {
              ContentValues values = new ContentValues();
              values.put("app_package", pkgName);
              values.put("timestamp", currentTime);
              db.insertWithOnConflict("recents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
          }
        }.start();

         // parse manifest.
        ApkParser parser = null;
        try {
          // For a bare dex, odex or oat file this is expected to fail, leaving manifest null and
          // adding no manifest entry.
          parser = new ApkParser(dexDir);
          manifest = parser.getManifestXml();
        } catch (IOException | ParserException e) {
          e.printStackTrace();
        } finally {
          if (parser != null) {
            try {
              parser.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }

        for (DexFile dex : dexFiles) {
          // The sorted copy feeds only the synthetic accessor resolver; grouping below walks
          // dex.getClasses() in its own order and sorts afterwards.
          List<? extends ClassDef> classDefs = Ordering.natural().sortedCopy(dex.getClasses());
          if (Util.options.accessorComments) {
            Util.options.syntheticAccessorResolver = new SyntheticAccessorResolver(dex.getOpcodes(), classDefs);
          }

          for (ClassDef classDef : dex.getClasses()) {
            // A descriptor without "/", such as "LFoo;", has no package and is grouped under
            // "(Default)" instead of this name.
            String pkgName = Util.getDotPackageNameFromFullClassName(classDef.getType());
            if (classDef.getType().lastIndexOf("/") < 0) {
              // default package(empty)
              if (!packageList.contains("(Default)")) {
                packageList.add("(Default)");
                List<ClassDef> clzList = new ArrayList<>();
                clzList.add(classDef);
                packageToClasses.put("(Default)", clzList);
              } else {
                packageToClasses.get("(Default)").add(classDef);
              }
            } else {
              if (!packageList.contains(pkgName)) {
                packageList.add(pkgName);
                List<ClassDef> clzList = new ArrayList<>();
                clzList.add(classDef);
                packageToClasses.put(pkgName, clzList);
              } else {
                packageToClasses.get(pkgName).add(classDef);
              }
            }
          }
        }

        // sort the package list
        Collections.sort(packageList);

        if (manifest != null && manifest.length() > 0) {
          packageList.add(0, "AndroidManifest.xml");
          // An empty class list gives the manifest a map entry like a real package, so the filters
          // and the adapter treat it the same way.
          packageToClasses.put("AndroidManifest.xml", new ArrayList<ClassDef>());
        }

        // sort the class list.
        for (List<ClassDef> clzList: packageToClasses.values()) {
          // Case-insensitive order by full type descriptor, applied in place to the cached lists,
          // once per parse.
          Collections.sort(clzList, new Comparator<ClassDef>() {
            @Override
            public int compare(ClassDef classDef, ClassDef t1) {
              return classDef.getType().compareToIgnoreCase(t1.getType());
            }
          });
        }
      }

      // New per-load containers, so the filters below never change the static cache.
      List<String> pkgList = new ArrayList<>();
      Map<String, List<ClassDef>> pkgToClz = new HashMap<>();
      // filter the package list, and filter the class list.
      String[] prefixes = pkgPrefixes.split(";");
      for (String pkg: packageList) {
        boolean match = false;
        for (String pre : prefixes) {
          String prefix = pre.trim().toLowerCase();
          // an empty prefix, from a cleared field or ";;", hides nothing
          if (prefix.length() > 0 && pkg.toLowerCase().contains(prefix)) {
            match = true;
            break;
          }
        }
        if (!match) {
          pkgList.add(pkg);
        }
      }

      for (String pkg: packageToClasses.keySet()) {
        if (pkgList.contains(pkg)) {
          // A shallow clone is enough: the search removes entries from the copy, while the
          // ClassDef objects stay shared. The cast holds because every cached list was built as an
          // ArrayList.
          pkgToClz.put(pkg, (List<ClassDef>) ((ArrayList<ClassDef>) packageToClasses.get(pkg)).clone());
        }
      }

      // The search is a case-sensitive substring test, delegated to match for each class.
      if (!TextUtils.isEmpty(searchPrefix)) {
        Iterator<Map.Entry<String, List<ClassDef>>> iterator = pkgToClz.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, List<ClassDef>> next = iterator.next();

          Iterator<ClassDef> classDefIterator = next.getValue().iterator();
          while (classDefIterator.hasNext()) {
           ClassDef classDef = classDefIterator.next();

           if (!match(classDef, searchPrefix)) {
             classDefIterator.remove();
           }
          }

          // Packages left with no classes are dropped from both the list and the map. The manifest
          // entry has an empty list, so it too disappears while a search is active.
          if (next.getValue() == null || next.getValue().size() == 0) {
            pkgList.remove(next.getKey());
            iterator.remove();
          }
        }
      }
      return Triples.create(pkgList, pkgToClz, manifest);
    }

    /**
     * Checks in order the class descriptor, the superclass descriptor, then field names and method
     * names, and stops at the first hit. For example, "Activity" matches any class whose
     * superclass is "Landroid/app/Activity;".
     */
    private boolean match(ClassDef classDef, String searchPrefix) {
      if (classDef.getType().contains(searchPrefix)) {
        return true;
      } else {
        // A class with no superclass (java.lang.Object itself) has a null superclass, hence the
        // check before contains.
        if (classDef.getSuperclass() != null && classDef.getSuperclass().contains(searchPrefix)) {
          return true;
        }

        for (Field field: classDef.getFields()) {
          if (field.getName().contains(searchPrefix)) {
            return true;
          }
        }

        for (Method method : classDef.getMethods()) {
          if (method.getName().contains(searchPrefix)) {
            return true;
          }
        }
        return false;
      }
    }
  }

}
