/*
 * Renders each dex field of a list as one colored text block in smali-like form: annotations in
 * gray, then access flags, dotted type name, field name and " = " with its initial value. The list
 * given to the constructor is used directly by getCount, getItem and getView, so changes to it
 * show on the next refresh.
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

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.jf.baksmali.Adaptors.AnnotationFormatter;
import org.jf.baksmali.Adaptors.EncodedValue.EncodedValueAdaptor;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Field;
import org.jf.util.IndentingWriter;

public class FieldListAdapter extends ArrayAdapter<Field> {

	/**
	 * The same list object handed to ArrayAdapter; a null list gives a count of zero and getItem
	 * returns null.
	 */
	private List<Field> fieldsList = null;

	private Context context;

	public FieldListAdapter(Context context, int textViewResourceId, List<Field> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.fieldsList = objects;
	}

	@Override
	public int getCount() {
		return fieldsList != null ? fieldsList.size() : 0;
	}

	@Override
	public Field getItem(int position) {
		return fieldsList != null ? fieldsList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.pager_field_list_row, null);
		}

		Field f = fieldsList.get(position);

		if (f != null) {

			TextView field = (TextView) view.findViewById(R.id.field_info);

			// The row is built only with append calls, so the text left from a recycled
			// convertView must be cleared first.
			field.setText("");

			// The annotations go through a BufferedWriter, and flush pushes them into
			// stringWriter; without it the text could stay in the buffer and the gray block would
			// be empty.
			StringWriter stringWriter = new StringWriter();
			BufferedWriter bufWriter = new BufferedWriter(stringWriter);
			try {
				AnnotationFormatter.writeTo(new IndentingWriter(bufWriter), f.getAnnotations(), f.getType());
				bufWriter.flush();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			Util.appendColoredText(field, stringWriter.getBuffer().toString(), Color.GRAY);

			field.append("\n");

			// Flags are joined with single spaces, e.g. "private static final", and each part gets
			// its own color before the " = " separator.
			Util.appendColoredText(field, Joiner.on(' ').join(AccessFlags.getAccessFlagsForField(f.getAccessFlags())),
					Color.parseColor("#cc7832"));
			field.append(" ");
			Util.appendColoredText(field, Util.getDotTypeNameFromFullTypeName(f.getType()), Color.parseColor("#a9b7c6"));
			field.append(" ");
			Util.appendColoredText(field, f.getName(), Color.parseColor("#ae52d4"));

			Util.appendColoredText(field, " = ", Color.parseColor("#a9b7c6"));
			// A field with no initial value shows "= null"; any other value is written as smali
			// writes it, e.g. "0x3".
			StringWriter valueWriter = new StringWriter();
			try {
				if (f.getInitialValue() != null)
					EncodedValueAdaptor.writeTo(new IndentingWriter(valueWriter), f.getInitialValue(), f.getDefiningClass());
				else
					valueWriter.write("null");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			Util.appendColoredText(field, valueWriter.toString(), Color.parseColor("#757575"));
		}

		return view;
	}

}
