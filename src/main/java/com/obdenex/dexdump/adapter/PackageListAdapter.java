/*
 * Shows packages as expandable groups, with the ClassDefs stored under each package name in
 * packageToClasses as their children. Every lookup goes from a group index into packageList and
 * then into the map, so each listed name needs a map entry. setData swaps in the list, the map and
 * the manifest text together. When the first entry is the literal "AndroidManifest.xml", group 0
 * is drawn as a manifest row, and clicking it opens the manifest text in CodeViewerActivity.
 * Clicking a class stores it in the static SingleAppActivity.chosedClass before ClassInfoActivity
 * starts.
 */
package com.obdenex.dexdump.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Joiner;
import com.obdenex.dexdump.ClassInfoActivity;
import com.obdenex.dexdump.CodeViewerActivity;
import com.obdenex.dexdump.R;
import com.obdenex.dexdump.SingleAppActivity;
import com.obdenex.dexdump.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.ClassDef;

public class PackageListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener,ExpandableListView.OnGroupClickListener{

    /**
     * Manifest XML text; when it is null or empty, clicking group 0 opens nothing.
     */
    private String manifest;
    private Map<String, List<ClassDef>> packageToClasses;
    private AppCompatActivity context;
    private List<String> packageList;


    /**
     * Empty collections let the count methods return zero before setData is called.
     */
    public PackageListAdapter(AppCompatActivity ctx) {
        this.context = ctx;
        packageList = new ArrayList<>();
        packageToClasses = new HashMap<>();
    }

    /**
     * The given objects are stored as they are, not copied, and notifyDataSetChanged makes the
     * list redraw from them.
     */
    public void setData(List<String> packageList, Map<String, List<ClassDef>> packageToClasses, String manifest){
        this.packageList = packageList;
        this.packageToClasses = packageToClasses;
        this.manifest = manifest;
        this.notifyDataSetChanged();
    }


    @Override
    public int getGroupCount() {
        return packageList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return packageToClasses.get(packageList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return packageList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return packageToClasses.get(packageList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, and hasStableIds returns false, so an id only
        // means a position within its group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String packageName = (String) getGroup(groupPosition);
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The manifest row is recognized only by the first entry's name and position 0, not by a
        // separate flag.
        if(packageList.get(0).equals("AndroidManifest.xml") && groupPosition == 0){
            convertView = layoutInflater.inflate(R.layout.manifest_list_row, null);
            TextView tView = (TextView) convertView.findViewById(R.id.manifest_name);
            tView.setText(packageName);
            return convertView;
        }
        // A fresh view is inflated each time instead of reusing convertView, because manifest rows
        // and package rows use different layouts.
        convertView = layoutInflater.inflate(R.layout.package_list_row, null);
        ImageView groupIndicator = (ImageView) convertView.findViewById(R.id.package_list_group_indicator);
        // A down arrow marks an expanded group and a right arrow a collapsed one.
        if (isExpanded) groupIndicator.setBackground(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_24dp));
            else groupIndicator.setBackground(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_24dp));


        TextView tView = (TextView) convertView.findViewById(R.id.package_name);
        tView.setText(packageName);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // The class flags are space-joined text, e.g. "public abstract". The icon choice below
        // tests this string, and the class name for an exception.
        String accessFlags = Joiner.on(' ').join(AccessFlags.getAccessFlagsForClass(packageToClasses.get(packageList.get(groupPosition)).get(childPosition).getAccessFlags()));
        // Only the simple name is shown, e.g. "Lcom/example/Foo;" becomes "Foo".
        String classFullName = Util.getClassNameFromFullClassName(packageToClasses.get(packageList.get(groupPosition)).get(childPosition).getType());
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           view = layoutInflater.inflate(R.layout.class_list_row, null);
        }
        ImageView imageviewClass = (ImageView) view.findViewById(R.id.image_view_class);

        // The first match wins. An interface also carries the abstract flag, so it is tested first
        // to keep it from getting the abstract icon. The exception icon depends only on the name,
        // matched without regard to case, e.g. "IOException".
        if(accessFlags.contains("interface")){
            imageviewClass.setBackgroundResource(R.drawable.icon_interface);
        }else if(accessFlags.contains("abstract")){
            imageviewClass.setBackgroundResource(R.drawable.icon_abstract_class);
        }else if(accessFlags.contains("enum")){
            imageviewClass.setBackgroundResource(R.drawable.icon_enum);
        }else if(classFullName.toLowerCase().contains("exception")){
            imageviewClass.setBackgroundResource(R.drawable.icon_exception_class);
        }else{
            imageviewClass.setBackgroundResource(R.drawable.icon_class);
        }

        ((TextView) view.findViewById(R.id.class_name)).setText(classFullName);

        return view;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // The intent carries no extras, so the clicked class reaches the next screen only through
        // this static field.
        SingleAppActivity.chosedClass = packageToClasses.get(packageList.get(groupPosition)).get(childPosition);
        Intent i = new Intent(context, ClassInfoActivity.class);
        context.startActivity(i);

        // Returning true marks the child click as handled.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        // All three checks must pass: the manifest text must be non-empty, group 0 must be
        // clicked, and group 0 must be the manifest entry.
        if(manifest != null && manifest.length() > 0 && groupPosition == 0 && packageList.get(0).equals("AndroidManifest.xml")){
            Intent i = new Intent(context, CodeViewerActivity.class);
            i.putExtra("code", manifest);
            i.putExtra("extension", "xml");
            i.putExtra("name", "AndroidManifest.xml");
            context.startActivity(i);
        }

        // Returns false even after opening the manifest, so the list still does its default expand
        // or collapse.
        return false;
    }
}
