/*
 * Robolectric tests of FileBrowserActivity, using a real folder under /sdcard. makeFiles creates a
 * temporary folder there holding a subfolder, a dex, a text file and a jar of chosen sizes.
 * removeFiles deletes them again, and /sdcard too if this test made it. rows turns each adapter
 * row map into "name|modify|icon" text, and tap clicks the row with a given name. The tests cover
 * a refused permission, listing and navigation, FileComparatorDate, and how tapped files are
 * opened.
 */
package com.obdenex.dexdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    private static final File SDCARD = new File("/sdcard");
    private File madeSdcard;
    private File folder;

    /** Makes /sdcard when missing and a folder of this test's own in it. */
    @Before
    public void makeFiles() throws IOException {
        // mkdir returns false when /sdcard already exists, so madeSdcard stays null and
        // removeFiles leaves the directory in place.
        madeSdcard = SDCARD.mkdir() ? SDCARD : null;
        // A fresh temporary name on each run keeps this folder apart from anything else in
        // /sdcard.
        folder = Files.createTempDirectory(SDCARD.toPath(), "dexdump-test").toFile();
        new File(folder, "Sub").mkdir();
        // Sizes are chosen for the size column: 12 bytes shows as 12B and 2048 bytes as 2.00K.
        Files.write(new File(folder, "a.dex").toPath(), new byte[12]);
        Files.write(new File(folder, "b.txt").toPath(), new byte[2048]);
        try (RandomAccessFile jar = new RandomAccessFile(new File(folder, "c.jar"), "rw")) {
            // setLength makes a file of 3*1024*1024/2 = 1572864 bytes, shown as 1.50M, without
            // writing content.
            jar.setLength(3 * 1024 * 1024 / 2);
        }
    }

    @After
    public void removeFiles() {
        // Children are deleted before the folder, and the folder before /sdcard, because
        // File.delete removes only empty directories.
        for (File file : new File[] {new File(folder, "Sub"), new File(folder, "a.dex"),
                new File(folder, "b.txt"), new File(folder, "c.jar"), folder, madeSdcard}) {
            if (file != null) {
                file.delete();
            }
        }
    }

    private static FileBrowserActivity start() {
        // The permission is granted before the activity starts, so it can list files without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.setupActivity(FileBrowserActivity.class);
    }

    /** Each row as "name|modify|icon's drawable name". */
    private static List<String> rows(FileBrowserActivity activity) {
        ListView list = activity.findViewById(R.id.lvfiles);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // getCreatedFromResId gives the drawable's resource id, which is turned into its entry
            // name, such as ic_folder.
            int icon = shadowOf((Drawable) row.get("icon")).getCreatedFromResId();
            rows.add(row.get("filename") + "|" + row.get("modify") + "|"
                    + activity.getResources().getResourceEntryName(icon));
        }
        return rows;
    }

    private static void tap(FileBrowserActivity activity, String name) {
        ListView list = activity.findViewById(R.id.lvfiles);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Map<?, ?>) list.getAdapter().getItem(i)).get("filename").equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row has this name.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void refusedPermissionToastsAndCloses() {
        // Started without the permission; the denial is then delivered by hand for request code 1.
        FileBrowserActivity activity = Robolectric.setupActivity(FileBrowserActivity.class);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is required to access local stroage on this device",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsSdcardEntersFoldersAndGoesBack() {
        FileBrowserActivity activity = start();
        List<String> top = rows(activity);
        // The first row is ".." with no date and the folder icon.
        assertEquals("..||ic_folder", top.get(0));
        List<String> names = new ArrayList<>();
        for (String row : top.subList(1, top.size())) {
            names.add(row.substring(0, row.indexOf('|')));
        }
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        // Names after ".." must already be in case-insensitive order, so they equal a sorted copy.
        assertEquals(sorted, names);
        assertTrue(names.contains(folder.getName()));
        assertEquals("/sdcard", activity.getSupportActionBar().getTitle().toString());

        tap(activity, folder.getName());
        String date = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        // Rows are matched as patterns because dates vary: a "yyyy-MM-dd HH:mm:ss" date, three
        // spaces, then the size, which folders lack. Sub comes last, after a, b and c when case is
        // ignored, so folders are not listed first.
        String[] expected = {"\\.\\.\\|\\|ic_folder", "a\\.dex\\|" + date + "   12B\\|ic_dex",
                "b\\.txt\\|" + date + "   2\\.00K\\|ic_file", "c\\.jar\\|" + date + "   1\\.50M\\|ic_jar",
                "Sub\\|" + date + "\\|ic_folder"};
        List<String> rows = rows(activity);
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(rows.get(i), rows.get(i).matches(expected[i]));
        }

        // Back returns to /sdcard, and the rows must equal the first listing exactly.
        activity.onBackPressed();
        assertEquals(top, rows(activity));
        // Home in the toolbar finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filesOfOneDateCompareEqual() {
        File a = new File(folder, "a.dex");
        File b = new File(folder, "b.txt");
        b.setLastModified(a.lastModified());
        // Files with equal modification times compare as 0, even though their names differ.
        assertEquals(0, new FileComparatorDate().compare(a, b));
    }

    @Test
    public void opensDexInAppAndOtherFilesThroughProvider() {
        FileBrowserActivity activity = start();
        tap(activity, folder.getName());
        tap(activity, "a.dex");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A .dex file opens in SingleAppActivity, with its absolute path in appDir.
        assertEquals(SingleAppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(folder, "a.dex").getAbsolutePath(), intent.getStringExtra("appDir"));

        tap(activity, "b.txt");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Other files go out as ACTION_VIEW with a content URI whose path is "/root" followed by
        // the absolute file path.
        assertEquals("content://com.obdenex.dexdump.my.package.name.provider/root"
                + new File(folder, "b.txt").getAbsolutePath(), intent.getData().toString());
    }
}
