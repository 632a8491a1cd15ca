/*
 * An EditText with no behavior of its own, declared so the layout can inflate it through the
 * two-argument constructor.
 */
package com.obdenex.dexdump;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The code viewer's editor (EditTextCode in activity_methodimpl).
 */
public class ShaderEditor extends EditText {

    public ShaderEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
