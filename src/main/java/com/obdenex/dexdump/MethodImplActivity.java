package com.obdenex.dexdump;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.a.d;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import b.a.b.d.g;
import b.a.b.d.h;
import b.a.c.j;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MethodImplActivity extends d {

    /**
     * Read once when the activity is created, so later changes to MethodSelection.current do not
     * affect this screen.
     */
    private g method = MethodSelection.current;
    private String lastQuery;
    private ShaderEditor editor;
    private ArrayList<MethodImplActivity.MatchRange> matches;
    private Matcher matcher;
    private int matchIndex = -1;
    private String sourceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_methodimpl);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_method_impl);
        a(myToolbar);
        g().a(true);
        g().a(method.c());


        Set seen = new HashSet();
        b.a.a.a.d context = new b.a.a.a.d(DumpSettings.options, SingleAppActivity.classDef);

        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);

        j codeWriter = new j(writer);
        if (!seen.add(b.a.b.f.d.a(method, true))) {
            try {
                codeWriter.write("# duplicate method ignored\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            codeWriter = new b.a.a.a.g(codeWriter);
        }

        h code = method.k();
        if (code == null) {
            try {
                b.a.a.a.j.a(codeWriter, method, DumpSettings.options);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            b.a.a.a.j dumper = new b.a.a.a.j(context,method,code);

            try {
                dumper.a(codeWriter);
                // The BufferedWriter holds output until flushed, so this must run before the
                // StringWriter buffer is read below.
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        editor = (ShaderEditor) findViewById(R.id.EditTextCode);
        // Clearing first makes the editor text equal sourceText, keeping search offsets aligned.
        editor.setText("");
        sourceText = out.getBuffer().toString();
        editor.append(sourceText);
        editor.setSelection(0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_method_impl, menu);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.c() {
            @Override
            public boolean a(String query) {
                editor.requestFocus();

                if (query.length() > 0 && query != null) {

                    // A new query rebuilds the match list; repeating it cycles to the next match
                    if (!query.toString().equals(lastQuery)) {

                        matches = new ArrayList<MethodImplActivity.MatchRange>();
                        // The query is compiled as a regular expression, not matched as literal
                        // text.
                        Pattern pattern = Pattern.compile(query.toString());
                        matcher = pattern.matcher("");
                        // Matches are found in sourceText, the exact string the editor shows, so
                        // match offsets can be used directly as selection positions.
                        matcher.reset(sourceText);
                        lastQuery = query.toString();
                        matchIndex = -1;


                        while (matcher.find())
                            matches.add(new MethodImplActivity.MatchRange(matcher.start(), matcher.end()));
                    }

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
            public boolean b(String s) {
                return false;
            }
        });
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
