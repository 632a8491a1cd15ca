/*
 * Drives SingleAppActivity under Robolectric through each way it can be opened and used, and
 * checks the package list it builds from the dex fixtures. Every test opens the activity with an
 * Intent through open, which keeps the ActivityController in a field and waits on
 * DexFixtures.waitForLoaders before anything is read. shown then flattens the expandable list
 * adapter into one string to compare with ALL. The search and hide helpers act through the toolbar
 * menu and wait again, because both make the list reload, and destroy tears down whichever
 * activity open created last.
 */
package com.obdenex.dexdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SingleAppActivityTest {

    /**
     * Expected text of shown for the full fixture apk: each group's name, a space, then its class
     * simple names in brackets, with groups joined by ", ". The manifest appears as a group with
     * no classes.
     */
    private static final String ALL = "AndroidManifest.xml [], (Default) [DefaultThing],"
            + " com.example.api [Greeter], com.example.app [BadException, Color, Main, Shape],"
            + " org.other [Circle]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<SingleAppActivity> controller;

    @After
    public void destroy() {
        // Runs after every test and assumes open was called, because controller is otherwise null
        // and this line would throw.
        controller.pause().stop().destroy();
    }

    private SingleAppActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The list is compared only
        // after waitForLoaders, so no test reads it before loading has ended.
        controller = Robolectric.buildActivity(SingleAppActivity.class, intent).setup();
        SingleAppActivity activity = controller.get();
        DexFixtures.waitForLoaders(activity);
        return activity;
    }

    private SingleAppActivity openApp() throws Exception {
        // Opens the fixture apk the way a pick from the app list does, with both the path and the
        // package name as extras.
        return open(new Intent().putExtra("appDir", DexFixtures.apk(tmp.getRoot()).getPath())
                .putExtra("appPackage", "com.example.app"));
    }

    private static ExpandableListView packageList(SingleAppActivity activity) {
        return activity.findViewById(R.id.package_list);
    }

    /** The packages shown, each with the simple names of its classes. */
    private static String shown(SingleAppActivity activity) {
        ExpandableListAdapter adapter = packageList(activity).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> classes = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A null convertView and parent make the adapter inflate a fresh row for each
                // child, and only its class_name text is kept.
                classes.add(((TextView) adapter.getChildView(g, c, false, null, null)
                        .findViewById(R.id.class_name)).getText().toString());
            }
            // Uses the group object's string form as the package name shown.
            groups.add(adapter.getGroup(g) + " " + classes);
        }
        return String.join(", ", groups);
    }

    private static void search(SingleAppActivity activity, String query, boolean submit) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_single_app);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, submit);
        DexFixtures.waitForLoaders(activity);
    }

    @Test
    public void opensAppFromAppListAndRecordsRecent() throws Exception {
        SingleAppActivity activity = openApp();
        assertEquals(ALL, shown(activity));
        // Recording the recent entry is waited for by polling, and each poll closes its cursor.
        // Only the first row of recents is checked.
        DexFixtures.waitUntil(() -> {
            try (Cursor cursor = ((MyApplication) activity.getApplication()).getRecentDb()
                    .rawQuery("SELECT app_package FROM recents", null)) {
                return cursor.moveToFirst() && cursor.getString(0).equals("com.example.app");
            }
        });
    }

    @Test
    public void opensFileFromViewIntentAndRawDex() throws Exception {
        File apk = DexFixtures.apk(tmp.getRoot());
        // A VIEW intent with a file Uri is expected to show exactly what the appDir extra shows
        // for the same apk.
        assertEquals(ALL, shown(open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk)))));
        // Tears down the first activity before open overwrites controller, so the first activity
        // is not left running.
        destroy();
        // Relies on the second dex file that DexFixtures.apk leaves beside the apk. Opened raw, it
        // shows only its own two packages and no manifest group.
        File dex = new File(tmp.getRoot(), "classes2.dex");
        assertEquals("com.example.api [Greeter], org.other [Circle]",
                shown(open(new Intent().putExtra("appDir", dex.getPath()))));
    }

    @Test
    public void invalidFileShowsDialogThatCloses() throws Exception {
        // The name ends in .apk but the content is plain text, so the error must come from the
        // bytes and not the extension.
        File text = tmp.newFile("notes.apk");
        Files.write(text.toPath(), "not a dex".getBytes());
        SingleAppActivity activity = open(new Intent().putExtra("appDir", text.getPath()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Not a valid apk, dex, odex or oat file",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click so that the activity has begun finishing before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Enters prefixes in the hide dialog and returns the ones it showed first. */
    private static String hide(SingleAppActivity activity, String text) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_single_app);
        // Calls the menu handler directly instead of tapping the toolbar.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_hide));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText prefixes = dialog.findViewById(R.id.prefixes);
        // Read before setText, so the helper returns the prefixes the dialog was filled with,
        // either the defaults or the last saved ones.
        String shownFirst = prefixes.getText().toString();
        prefixes.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DexFixtures.waitForLoaders(activity);
        return shownFirst;
    }

    @Test
    public void hideSavesPrefixesAndReloads() throws Exception {
        SingleAppActivity activity = openApp();
        // The default prefixes hid com.google.ads, which is why it is absent from ALL. Replacing
        // them with "com.example; other" reveals com.google.ads [Tracker] and hides both
        // com.example packages and org.other.
        assertEquals("com.google;android.support", hide(activity, "com.example; other"));
        assertEquals("com.example; other",
                activity.getPreferences(Context.MODE_PRIVATE).getString("prefixes", null));
        assertEquals("AndroidManifest.xml [], (Default) [DefaultThing], com.google.ads [Tracker]",
                shown(activity));
        // an empty prefix hides nothing
        hide(activity, "org.other;;com.google");
        assertEquals("AndroidManifest.xml [], (Default) [DefaultThing], com.example.api [Greeter],"
                + " com.example.app [BadException, Color, Main, Shape]", shown(activity));
    }

    @Test
    public void rotationKeepsParsedPackages() throws Exception {
        SingleAppActivity activity = openApp();
        // Deleting the apk means that any fresh parse after recreation would fail.
        new File(activity.getIntent().getStringExtra("appDir")).delete();
        // recreate swaps in a new activity, so the old activity variable is stale and
        // controller.get() is used from here on.
        controller.recreate();
        DexFixtures.waitForLoaders(controller.get());
        assertEquals(ALL, shown(controller.get()));
        // the packages come from the kept parse, not from the file, so no error is shown
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchKeepsMatchingClassesAndClearingRestores() throws Exception {
        SingleAppActivity activity = openApp();
        // Shape matches by type, Circle by superclass, Main by field name, Greeter by method name.
        search(activity, "Shape", true);
        assertEquals("com.example.api [Greeter], com.example.app [Main, Shape], org.other [Circle]",
                shown(activity));
        // A cleared query with no submit is expected to bring back every class.
        search(activity, "", false);
        assertEquals(ALL, shown(activity));
    }

    @Test
    public void packageListIconsAndClicks() throws Exception {
        SingleAppActivity activity = openApp();
        ExpandableListView list = packageList(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Each row is {group, child, expected drawable}. In ALL's order, group 2 is
        // com.example.api and group 3 is com.example.app, so the rows are Greeter as an interface,
        // then BadException, Color, Main and Shape as exception, enum, class and abstract class.
        int[][] icons = {{2, 0, R.drawable.icon_interface}, {3, 0, R.drawable.icon_exception_class},
                {3, 1, R.drawable.icon_enum}, {3, 2, R.drawable.icon_class},
                {3, 3, R.drawable.icon_abstract_class}};
        for (int[] icon : icons) {
            // This time the list is passed as the parent, unlike in shown.
            ImageView image = adapter.getChildView(icon[0], icon[1], false, null, list)
                    .findViewById(R.id.image_view_class);
            // Compares the resource id that the row's background drawable was created from.
            assertEquals(icon[2], shadowOf(image.getBackground()).getCreatedFromResId());
        }

        // Expands com.example.app so its children have rows in the flat list. (3, 2) is Main.
        list.expandGroup(3);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 2)), 0);
        assertEquals(ClassInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The click leaves the chosen class in the static chosedClass, whose type is in dex
        // descriptor form.
        assertEquals("Lcom/example/app/Main;", SingleAppActivity.chosedClass.getType());

        // Flat position 0 is the AndroidManifest.xml group. Clicking it opens the code viewer with
        // the manifest text in the "code" extra.
        list.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CodeViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("code").contains("package=\"com.obdenex.dexdump\""));
    }
}
