/*
 * Browses device storage from /sdcard and opens files according to their type. onCreate asks for
 * read-storage permission and builds the UI only once the permission is held, either right away or
 * in onRequestPermissionsResult. curDir and curDirFiles hold the directory on screen and its
 * entries. inflateListView turns curDirFiles into rows and inserts the parent at index 0, so list
 * positions match row positions. Tapping a dex-like file opens SingleAppActivity with its path,
 * other files go to an external viewer through a content URI, and tapping a folder descends into
 * it, trying a root chmod when the folder cannot be listed.
 */
package com.obdenex.dexdump;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obdenex.dexdump.adapter.FileListAdapter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserActivity extends AppCompatActivity {

    /**
     * Request code that links the permission callback to the request made in onCreate.
     */
    private static final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 1;
    private File curDir;
    private List<File> curDirFiles;
    private ListView lvFiles;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_READ_EXTERNAL_STORAGE) {
            // An empty results array arrives when the request was interrupted; it counts as a
            // refusal and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initFileBrowser();
            } else {
                Toast.makeText(this, "Storage permission is required to access local stroage on this device", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * There is no category for .oat files, so they get the generic file icon, although tapping one
     * still opens it for analysis.
     */
    private enum fileType {
        FOLDER, DEXFILE, ODEXFILE, APKFILE, OTHERFILE, JARFILE;
    }

    private void initFileBrowser() {
        setContentView(R.layout.activity_filebrowser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_file_browser);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lvFiles = (ListView) findViewById(R.id.lvfiles);
        // Every session starts at /sdcard; after this, curDir changes only through folder taps and
        // onBackPressed.
        curDir = new File("/sdcard"); // init current directory

        curDirFiles = new ArrayList<>();
        curDirFiles.addAll(Arrays.asList(curDir.listFiles()));

        inflateListView(curDirFiles);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes curDirFiles directly; this works because inflateListView put
                // the parent at index 0, matching the ".." row.
                String path = curDirFiles.get(position).getAbsolutePath();
                if (curDirFiles.get(position).isFile()) {
                    // The extension test is case-sensitive, so "base.APK" falls through to the
                    // external-viewer branch.
                    if (path.endsWith(".apk") || path.endsWith(".jar") || path.endsWith(".dex") || path.endsWith(".odex") || path.endsWith(".oat")) {
                        Intent intent = new Intent(FileBrowserActivity.this, SingleAppActivity.class);
                        intent.putExtra("appDir", path);
                        FileBrowserActivity.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // getUriForFile throws IllegalArgumentException unless this authority
                        // belongs to a provider declared by the app and the path is one it is set
                        // up to share.
                        String uriString = getApplicationContext().getPackageName() + ".my.package.name.provider";
                        Uri apkURI = FileProvider.getUriForFile(FileBrowserActivity.this, uriString, new File(path));
                        // The read grant lets the receiving app open the content URI without
                        // storage permission of its own.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(apkURI, "*/*");
                        startActivity(intent);
                    }
                } else {
                    File[] files = curDirFiles.get(position).listFiles();
                    // listFiles returns null when the directory cannot be read.
                    if (files == null) {
                        // directory not readable: try to open it up with root
                        try {
                            // Runs a root shell, sends it a chmod for the tapped folder and then
                            // exit, so waitFor returns once the shell ends.
                            Process process = Runtime.getRuntime().exec("su");
                            OutputStream outputStream = process.getOutputStream();
                            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                            // single quotes keep the shell from reading anything in the path as syntax
                            dataOutputStream.writeBytes("chmod 755 '" + curDirFiles.get(position).getCanonicalPath().replace("'", "'\\''") + "'\n");
                            dataOutputStream.writeBytes("exit\n");
                            dataOutputStream.flush();
                            try {
                                process.waitFor();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            process.destroy();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The current directory is listed and redrawn again, so the tapped
                        // folder's icon shows its new readability; the view stays in curDir.
                        if (curDir.canRead()) {
                            curDirFiles = new ArrayList<>(Arrays.asList(curDir.listFiles()));
                            inflateListView(curDirFiles);
                        }

                    } else {
                        // Descends into the tapped folder; tapping ".." also lands here, because
                        // the parent entry is an ordinary File.
                        curDir = curDirFiles.get(position);
                        curDirFiles = new ArrayList<>(Arrays.asList(files));
                        inflateListView(curDirFiles);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_READ_EXTERNAL_STORAGE);
        } else {
            initFileBrowser();
        }
    }

    /**
     * Rebuilds the adapter on every call. files is sorted by name, and then, if curDir has a
     * parent, that parent is inserted at index 0. The caller's list is changed in place, which
     * keeps curDirFiles aligned with the rows.
     */
    private void inflateListView(List<File> files) {
        getSupportActionBar().setTitle(curDir.getAbsolutePath());
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Collections.sort(files, new FileComparatorName());
        File parent = curDir.getParentFile();
        boolean hasParent = false;
        if (null != parent) {
            hasParent = true;
            files.add(0, parent);
        }

        if (hasParent) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("icon", getFileIcon(FileBrowserActivity.this, parent.getAbsolutePath(), fileType.FOLDER));
            map.put("filename", "..");
            map.put("modify", "");
            list.add(map);
        }

        // Starts past index 0 when that slot holds the parent, whose ".." row was built above.
        for (int i = (hasParent ? 1 : 0); i < files.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (files.get(i).isDirectory()) {
                map.put("icon", getFileIcon(FileBrowserActivity.this, files.get(i).getAbsolutePath(), fileType.FOLDER));
            } else if (files.get(i).getName().endsWith(".apk")) {
                map.put("icon", getFileIcon(FileBrowserActivity.this, files.get(i).getAbsolutePath(), fileType.APKFILE));
            } else if (files.get(i).getName().endsWith(".odex")) {
                map.put("icon", getFileIcon(FileBrowserActivity.this, null, fileType.ODEXFILE));
            } else if (files.get(i).getName().endsWith(".dex")) {
                map.put("icon", getFileIcon(FileBrowserActivity.this, null, fileType.DEXFILE));
            } else if (files.get(i).getName().endsWith(".jar")) {
                map.put("icon", getFileIcon(FileBrowserActivity.this, null, fileType.JARFILE));
            } else {
                map.put("icon", getFileIcon(FileBrowserActivity.this, null, fileType.OTHERFILE));
            }
            map.put("filename", files.get(i).getName());

            File f = files.get(i);
            long modify = f.lastModified();
            // Dates are formatted in the device's default time zone and locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String last = formatter.format(new Date(modify));

            long size = f.length();
            String sizeStr;
            DecimalFormat formatSize = new DecimalFormat("#0.00");
            // Sizes scale by powers of 1024 with two decimals: 1536 bytes gives "1.50K", 5242880
            // gives "5.00M", and 900 stays "900B".
            if (size >= 1024 * 1024 * 1024) {
                sizeStr = formatSize.format((double) size / (1024 * 1024 * 1024)) + "G";
            } else if (size >= 1024 * 1024) {
                sizeStr = formatSize.format((double) size / (1024 * 1024)) + "M";
            } else if (size >= 1024) {
                sizeStr = formatSize.format((double) size / 1024) + "K";
            } else {
                sizeStr = Long.toString(size) + "B";
            }

            // Size is shown only for readable regular files; folders and unreadable files show the
            // date alone.
            if (f.isFile() && f.canRead()) {
                map.put("modify", last + "   " + sizeStr);
            } else {
                map.put("modify", last);
            }

            list.add(map);
        }

        FileListAdapter adapter = new FileListAdapter(FileBrowserActivity.this, list, R.layout.file_browser_row,
                new String[]{"filename", "icon", "modify"},
                new int[]{R.id.file_name, R.id.icon, R.id.file_modify});

        // The scroll position is captured before the adapter is swapped and restored afterwards,
        // so the list keeps its offset.
        int index = lvFiles.getFirstVisiblePosition();
        View v = lvFiles.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        lvFiles.setAdapter(adapter);
        lvFiles.setSelectionFromTop(index, top);
    }

    @Override
    public void onBackPressed() {
        // Back moves up only if a parent exists and can be listed; at the root or below an
        // unreadable parent it closes the browser.
        File parent = curDir.getParentFile();
        File[] parentFiles = null != parent ? parent.listFiles() : null;
        if (parentFiles != null) {
            curDir = parent;
            curDirFiles = new ArrayList<>(Arrays.asList(parentFiles));
            inflateListView(curDirFiles);
        } else {
            this.finish();
        }
    }

    /**
     * 根据文件后最获取图标
     */
    @SuppressWarnings("deprecation")
    private Drawable getFileIcon(Context context, String filename, fileType type) {
        // Folders use their path to choose a normal or grey icon depending on readability; APK
        // files use the package's own icon.
        Drawable icon = null;
        switch (type) {
            case FOLDER:
                File f = new File(filename);
                if (f.canRead()) {
                    icon = context.getResources().getDrawable(R.drawable.ic_folder);
                } else {
                    icon = context.getResources().getDrawable(R.drawable.ic_folder_grey);
                }
                break;
            case DEXFILE:
                icon = context.getResources().getDrawable(R.drawable.ic_dex);
                break;
            case ODEXFILE:
                icon = context.getResources().getDrawable(R.drawable.ic_odex);
                break;
            case APKFILE: {
                PackageManager pm = getPackageManager();
                // Parses the archive; null means it is not a readable package, which falls back to
                // the generic file icon.
                PackageInfo packageInfo = pm.getPackageArchiveInfo(filename, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Pointing both source paths at the archive lets loadIcon read resources from
                    // the uninstalled file.
                    applicationInfo.sourceDir = filename;
                    applicationInfo.publicSourceDir = filename;
                    try {
                        icon = applicationInfo.loadIcon(pm);
                    } catch (OutOfMemoryError e) {
                        Log.e("ApkIconLoader", e.toString());
                    }
                } else {
                    icon = context.getResources().getDrawable(R.drawable.ic_file);
                }
                break;
            }
            case JARFILE:
                icon = context.getResources().getDrawable(R.drawable.ic_jar);
                break;
            case OTHERFILE:
                icon = context.getResources().getDrawable(R.drawable.ic_file);
                break;
            default:
                icon = null;
        }
        return icon;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen instead of moving up the folder tree; every item reports
        // that it was handled.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }
}
