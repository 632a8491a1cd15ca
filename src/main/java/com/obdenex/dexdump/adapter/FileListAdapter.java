package com.obdenex.dexdump.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Keeps its own references to the constructor arguments so it can create and bind rows itself.
 */
public class FileListAdapter extends SimpleAdapter {

	private List<? extends Map<String, ?>> mData;

	private int mResource;

	private int[] mTo;

	private String[] mFrom;

	private ViewBinder mViewBinder;

	private LayoutInflater mInflater;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context where the View associated with this SimpleAdapter
	 *            is running
	 * @param data
	 *            A List of Maps. Each entry in the List corresponds to one row
	 *            in the list. The Maps contain the data for each row, and
	 *            should include all the entries specified in "from"
	 * @param resource
	 *            Resource identifier of a view layout that defines the views
	 *            for this list item. The layout file should include at least
	 *            those named views defined in "to"
	 * @param from
	 *            A list of column names that will be added to the Map
	 *            associated with each item.
	 * @param to
	 *            The views that should display column in the "from" parameter.
	 *            These should all be TextViews. The first N views in this list
	 *            are given the values of the first N columns in the from
	 *            parameter.
	 */
	public FileListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.mData = data;
		this.mResource = resource;
		this.mFrom = from;
		this.mTo = to;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View v;
		if (convertView == null) {
			// Uses the parent's layout params without attaching; the list adds the row itself.
			v = mInflater.inflate(resource, parent, false);

			// The child views are looked up once, in the order of "to", and kept in the row's tag,
			// so a recycled row skips findViewById.
			final int[] to = mTo;
			final int count = to.length;
			final View[] holder = new View[count];

			for (int i = 0; i < count; i++) {
				holder[i] = v.findViewById(to[i]);
			}

			v.setTag(holder);
		}
		else {
			v = convertView;
		}

		bindView(position, v);

		return v;
	}

	private void bindView(int position, View view) {
		final Map dataSet = mData.get(position);
		// A null row map leaves a recycled view showing its previous content.
		if (dataSet == null) {
			return;
		}

		final ViewBinder binder = mViewBinder;
		// The tag must be the View[] set in createViewFromResource, so convertView has to be a row
		// created by this adapter.
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		for (int i = 0; i < count; i++) {
			final View v = holder[i];

			if (v != null) {
				// from[i] feeds to[i], so "from" must be at least as long as "to".
				final Object data = dataSet.get(from[i]);
				String text = data == null ? "" : data.toString();
				// Guards against a toString() that returns null.
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);

				}

				// TextViews get the text. ImageViews get the raw value cast to Drawable, so that
				// key must hold a Drawable or null. Other view types are left unchanged.
				if (!bound) {
					if (v instanceof TextView) {
						setViewText((TextView) v, text);
					}
					else if (v instanceof ImageView) {
						setViewImage((ImageView) v, (Drawable) data);
					}
				}
			}
		}
	}

	/**
	 * An overload that takes a Drawable directly; it is not an override of SimpleAdapter's
	 * setViewImage.
	 */
	public void setViewImage(ImageView v, Drawable value) {
		v.setImageDrawable(value);
	}

}
