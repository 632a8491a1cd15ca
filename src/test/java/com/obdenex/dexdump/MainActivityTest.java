package com.obdenex.dexdump;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
}
