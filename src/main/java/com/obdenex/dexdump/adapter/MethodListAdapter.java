/*
 * Renders each dexlib2 Method as one list row holding a colored, Java-like signature: access
 * flags, return type, name, then parameter types in parentheses. The row's single TextView is
 * built piece by piece through Util.appendColoredText, which colors only the text it has just
 * appended. Type descriptors are turned into readable names by
 * Util.getDotTypeNameFromFullTypeName.
 */
package com.obdenex.dexdump.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.obdenex.dexdump.R;
import com.obdenex.dexdump.util.Util;

import java.util.List;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;

public class MethodListAdapter extends ArrayAdapter<Method> {

    /**
     * The same list is also handed to the superclass, but row count and item lookup read this
     * field, so a null list gives an empty adapter.
     */
    private List<Method> methodsList = null;
    private Context context;


    public MethodListAdapter(Context context, int textViewResourceId, List<Method> methods){
        super(context,textViewResourceId, methods);
        this.context = context;
        methodsList = methods;


    }

    @Override
    public int getCount() {
        return ((methodsList != null) ? methodsList.size() : 0);
    }

    @Override
    public Method getItem(int position) {
        return ((methodsList != null) ? methodsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids follow position and not the method itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused when one is passed in; inflation happens only when there is
        // none.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.pager_method_list_row, null);
        }

        Method method = methodsList.get(position);
        if (method != null) {
            TextView methodInfo = (TextView) view.findViewById(R.id.method_info);

            // Clearing first is required because a recycled row still shows the previous method,
            // and every later step appends to it.
            methodInfo.setText("");
            // Flags are joined with single spaces, e.g. public and static flags become "public
            // static".
            Util.appendColoredText( methodInfo, Joiner.on(' ').join(AccessFlags.getAccessFlagsForMethod(method.getAccessFlags())),  Color.parseColor("#cc7832"));
            methodInfo.append(" ");
            Util.appendColoredText( methodInfo,  Util.getDotTypeNameFromFullTypeName(method.getReturnType()),  Color.parseColor("#a9b7c6"));
            methodInfo.append(" ");
            Util.appendColoredText( methodInfo,  method.getName(),  Color.parseColor("#ffd180"));
            Util.appendColoredText( methodInfo,  "(", Color.parseColor("#a9b7c6"));
            for(int i = 0 ; i< method.getParameters().size(); i ++){
                Util.appendColoredText( methodInfo,  Util.getDotTypeNameFromFullTypeName(method.getParameters().get(i).getType()),  Color.parseColor("#cc7832"));

                if(i < method.getParameters().size() -1)
                    methodInfo.append(",");
            }
            Util.appendColoredText( methodInfo,  ")", Color.parseColor("#a9b7c6"));
        }
        return view;
    }
}
