/*
 * Robolectric test of CodeViewerActivity. The toolbar title and editor text come from the intent's
 * name and code extras, and each submit of a regular expression in the toolbar SearchView selects
 * the next match, wrapping around.
 */
package com.obdenex.dexdump;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeViewerActivityTest {

    @Test
    public void showsCodeAndRegexSearchCyclesMatches() {
        Intent intent = new Intent().putExtra("code", "const v0\nconst v1\nconst v12\n")
                .putExtra("extension", "java").putExtra("name", "greet");
        CodeViewerActivity activity = Robolectric.buildActivity(CodeViewerActivity.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_method_impl);
        EditText editor = activity.findViewById(R.id.EditTextCode);
        assertEquals("greet", toolbar.getTitle().toString());
        assertEquals("const v0\nconst v1\nconst v12\n", editor.getText().toString());

        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "v\\d+" matches v0, v1 and v12 at [6, 8], [15, 17] and [24, 27]; the fourth submit wraps
        // back to the first.
        int[][] selections = {{6, 8}, {15, 17}, {24, 27}, {6, 8}};
        for (int[] selection : selections) {
            // Passing true submits the query, which runs onQueryTextSubmit.
            search.setQuery("v\\d+", true);
            assertEquals(selection[0], editor.getSelectionStart());
            assertEquals(selection[1], editor.getSelectionEnd());
        }
        // a query that is no regular expression selects nothing and does not crash
        search.setQuery("v1(", true);
        // The uncompilable query leaves the earlier selection at 6.
        assertEquals(6, editor.getSelectionStart());
        // "v1" is a new query, so matches are rebuilt. Its first match is the v1 at 15, ahead of
        // the "v1" inside v12.
        search.setQuery("v1", true);
        assertEquals(15, editor.getSelectionStart());
        assertEquals(17, editor.getSelectionEnd());
    }
}
