/*
 * Displays a block of code passed in the starting intent and lets the user step through
 * regular-expression matches from a toolbar search. onCreate puts the text into the editor and
 * keeps a copy in sourceText. The search listener set up in onCreateOptionsMenu compiles each new
 * query and records every match range in matches. On each submit it moves matchIndex forward and
 * selects that range. lastQuery, matches and matchIndex live between submits, so a repeated query
 * reuses the stored ranges instead of searching again.
 */
package com.obdenex.dexdump;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Shows the text of the extra "code" under the title of the extra "name".
 */
public class CodeViewerActivity extends AppCompatActivity {

    /**
     * The query whose matches are held in matches. It is null before the first search and after a
     * query fails to compile, so the next submit of any text rebuilds the list.
     */
    private String lastQuery;
    private ShaderEditor editor;
    private ArrayList<MatchRange> matches;
    private Matcher matcher;
    /**
     * Position in matches of the current selection; -1 means nothing is selected yet for the
     * current query.
     */
    private int matchIndex = -1;
    private String sourceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_methodimpl);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_method_impl);
        // Must run before the getSupportActionBar calls below, which then act on this toolbar.
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));

        editor = (ShaderEditor) findViewById(R.id.EditTextCode);
        // Clearing first makes the editor text equal sourceText, keeping search offsets aligned.
        editor.setText("");
        sourceText = getIntent().getStringExtra("code");
        editor.append(sourceText);
        // Places the cursor at offset 0, the start of the code.
        editor.setSelection(0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_method_impl, menu);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Focus moves from the search field to the editor, so the selection set below
                // shows in it.
                editor.requestFocus();

                if (query.length() > 0 && query != null) {

                    // A new query rebuilds the match list; repeating it cycles to the next match
                    if (!query.equals(lastQuery)) {

                        matches = new ArrayList<MatchRange>();
                        // The query is compiled as a regular expression, not matched as literal
                        // text. One that does not compile, such as "(", matches nothing.
                        Pattern pattern;
                        try {
                            pattern = Pattern.compile(query);
                        } catch (PatternSyntaxException e) {
                            // matches is already an empty list at this point, and the editor keeps
                            // whatever selection it had.
                            lastQuery = null;
                            return false;
                        }
                        // Matches are found in sourceText, the exact string the editor shows, so
                        // match offsets can be used directly as selection positions.
                        matcher = pattern.matcher(sourceText);
                        lastQuery = query;
                        // Reset so that the first submit of this query selects match 0.
                        matchIndex = -1;


                        // With "v\d+" on "const v0\nconst v1\nconst v12\n", this records [6, 8],
                        // [15, 17] and [24, 27].
                        while (matcher.find())
                            matches.add(new MatchRange(matcher.start(), matcher.end()));
                    }

                    // An empty list leaves the editor's selection unchanged.
                    if (matches.size() > 0) {
                        // matchIndex is -1 after a new query, so the first submit selects match 0.
                        // With 3 matches, repeated submits select 0, 1, 2, 0.
                        matchIndex += 1;
                        matchIndex %= matches.size();


                        editor.setSelection(matches.get(matchIndex).start, matches.get(matchIndex).end);
                    }

                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does nothing; searching happens only on submit.
                return false;
            }
        });
        // Returning true makes the inflated menu show.
        return true;
    }


    /**
     * start and end come from Matcher, so end is exclusive, the same convention setSelection uses.
     */
    private class MatchRange {
        private int start, end;

        public MatchRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

}
