/*
 * Robolectric tests of ClassInfoActivity's five pages for classes from the fixture apk. Before
 * each test, SingleAppActivity is started on the apk and its loader awaited, which fills the
 * package list. open takes a ClassDef from that list and stores it in
 * SingleAppActivity.chosedClass, the only input set before ClassInfoActivity starts. page builds a
 * pager page directly through the adapter, and rows and definition read text from it. Group 3
 * holds com.example.app's classes in name order, so child 1 is Color, 2 is Main and 3 is Shape.
 */
package com.obdenex.dexdump;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.jf.dexlib2.iface.ClassDef;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassInfoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<SingleAppActivity> app;
    private ClassInfoActivity activity;

    /** Loads the apk through SingleAppActivity's loader, as the app does before a class opens. */
    @Before
    public void openApp() throws Exception {
        // appDir is the path of a real apk built in the temporary folder.
        Intent intent = new Intent().putExtra("appDir", DexFixtures.apk(tmp.getRoot()).getPath());
        app = Robolectric.buildActivity(SingleAppActivity.class, intent).setup();
        DexFixtures.waitForLoaders(app.get());
    }

    @After
    public void closeApp() {
        // SingleAppActivity is torn down after each test, so the next test starts a fresh one.
        app.pause().stop().destroy();
    }

    /** Opens the class of the given package group and index as a tap in the package list does. */
    private ViewPager open(int group, int child) {
        // chosedClass is static, so the value set here stays until the next open overwrites it.
        SingleAppActivity.chosedClass = (ClassDef) ((android.widget.ExpandableListView)
                app.get().findViewById(R.id.package_list)).getExpandableListAdapter().getChild(group, child);
        // Each call starts a new ClassInfoActivity and replaces activity, so later checks on
        // activity see the latest one.
        activity = Robolectric.setupActivity(ClassInfoActivity.class);
        return activity.findViewById(R.id.viewpager);
    }

    private static View page(ViewPager pager, int position) {
        // instantiateItem creates the page view for the position even if the pager has not laid it
        // out.
        return (View) pager.getAdapter().instantiateItem(pager, position);
    }

    private static List<String> rows(ViewPager pager, int position, int list, int text) {
        ListView listView = page(pager, position).findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(text))
                    .getText().toString());
        }
        return rows;
    }

    private static String definition(ViewPager pager) {
        return ((TextView) page(pager, 0).findViewById(R.id.pager_class)).getText().toString();
    }

    @Test
    public void tabStripShowsFiveTitlesAndMovesPager() {
        ViewPager pager = open(3, 2);
        // The tab strip's first child holds one TextView per tab, read in display order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Class Definition", "Class Fields", "Instance Fields", "Class Methods",
                "Instance Methods"), titles);
        // Clicking the fourth tab moves the pager to page 3.
        tabs.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void classDefinitionPage() {
        // Main's text has the package line, then its runtime annotation, then the superclass and
        // both interfaces, each on its own tab-indented line.
        assertEquals("package com.example.app\n\n.annotation runtime Ljava/lang/Deprecated;\n.end annotation\n\n"
                + "public class Main\nextends\n\tjava.lang.Object\nimplements\n\tcom.example.api.Greeter"
                + "\n\tjava.lang.Runnable", definition(open(3, 2)));
        assertEquals("package com.example.api\n\n\npublic interface abstract Greeter\nextends\n\tjava.lang.Object",
                definition(open(2, 0)));
        // Color's flags come out as "public final enum", and its superclass is java.lang.Enum.
        assertEquals("package com.example.app\n\n\npublic final enum Color\nextends\n\tjava.lang.Enum",
                definition(open(3, 1)));
        // DefaultThing has no package, so the text starts with the two line breaks and no package
        // line.
        assertEquals("\n\npublic class DefaultThing\nextends\n\tjava.lang.Object", definition(open(1, 0)));
    }

    @Test
    public void fieldPagesSplitStaticAndInstance() {
        ViewPager pager = open(3, 2);
        // Static fields go to page 1 and instance fields to page 2. The initial value prints in
        // hex, and lastShape, which has no initial value, prints as null.
        assertEquals(List.of("\npublic static final int COUNT = 0x3"),
                rows(pager, 1, R.id.field_list, R.id.field_info));
        assertEquals(List.of("\nprivate com.example.app.Shape lastShape = null"),
                rows(pager, 2, R.id.field_list, R.id.field_info));
    }

    @Test
    public void methodPagesSplitStaticFromDirectAndVirtual() {
        ViewPager pager = open(3, 2);
        // Page 3 holds the static method. The constructor, a direct method, sits with the virtual
        // methods on page 4.
        assertEquals(List.of("public static java.lang.String greet(int,java.lang.String)"),
                rows(pager, 3, R.id.method_list, R.id.method_info));
        assertEquals(List.of("public constructor void <init>()", "public java.lang.String hello()",
                "public void run()"), rows(pager, 4, R.id.method_list, R.id.method_info));
    }

    @Test
    public void tappingMethodOpensItsSmali() {
        ListView methods = page(open(3, 2), 3).findViewById(R.id.method_list);
        methods.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CodeViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("greet", viewer.getStringExtra("name"));
        // greet is static with two parameters and 2 registers, so v0 is its first parameter
        // register and prints as p0.
        assertEquals(".method public static greet(ILjava/lang/String;)Ljava/lang/String;\n    .registers 2\n\n"
                + "    const-string p0, \"hello\"\n\n    return-object p0\n.end method\n", viewer.getStringExtra("code"));

        // Shape's abstract area has no code, so only the .method header and .end method are passed
        // on.
        methods = page(open(3, 3), 4).findViewById(R.id.method_list);
        methods.performItemClick(null, 0, 0);
        assertEquals(".method public abstract area()D\n.end method\n",
                shadowOf(activity).getNextStartedActivity().getStringExtra("code"));
    }
}
