/*
 * Lists installed applications with their label, version, package and icon, and narrows the list
 * by a text filter. setData fills both the shown list appList and the full list appListBack. The
 * filter always searches appListBack and publishes its result as the new appList, so getView,
 * getItem and the click handlers all index the filtered rows. filterString, set by setData or by
 * the filter, drives the highlighting in getView. A tap opens the app's detail activity, and a
 * long press deletes the app's row from the recents table.
 */
package com.obdenex.dexdump.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenex.dexdump.MyApplication;
import com.obdenex.dexdump.R;
import com.obdenex.dexdump.SingleAppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppListAdapter extends ArrayAdapter<ApplicationInfo> implements Filterable, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Rows currently shown; positions passed to getView and to the click handlers refer to this
	 * list, which publishResults replaces.
	 */
	private List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();

	/**
	 * Unfiltered rows from the last setData; the filter reads it but never changes it.
	 */
	private List<ApplicationInfo> appListBack = new ArrayList<ApplicationInfo>();

	private Context context;

	private PackageManager packageManager;

	private String filterString;

	/**
	 * Set only by the three-argument constructor when createDB is true; onItemLongClick writes
	 * through it.
	 */
	private SQLiteDatabase recentDb;

	public AppListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	public AppListAdapter(Context context, int textViewResourceId, boolean createDB) {
		super(context, textViewResourceId);
		this.context = context;
		this.packageManager = context.getPackageManager();
		if (createDB)
			this.recentDb = ((MyApplication) context.getApplicationContext()).getRecentDb();
	}

	@Override
	public int getCount() {
		return appList != null ? appList.size() : 0;
	}

	@Override
	public ApplicationInfo getItem(int position) {
		return appList != null ? appList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Both lists are cleared and refilled with the same items, so null data leaves the adapter
	 * empty; the given filterString is kept only for highlighting and does not narrow appList
	 * here.
	 */
	public void setData(List<ApplicationInfo> data, String filterString) {
		this.filterString = filterString;
		appList.clear();
		appListBack.clear();
		if (data != null) {
			appList.addAll(data);
			appListBack.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.app_list_row, null);
		}

		ApplicationInfo applicationInfo = appList.get(position);

		if (applicationInfo != null) {
			TextView applicationName = (TextView) view.findViewById(R.id.app_name);
			TextView applicationVersion = (TextView) view.findViewById(R.id.app_version);
			TextView applicationPackage = (TextView) view.findViewById(R.id.app_package);
			ImageView applicationIcon = (ImageView) view.findViewById(R.id.app_icon);

			applicationName.setText(applicationInfo.loadLabel(packageManager));
			try {
				// On NameNotFoundException the version text is set to "" so that a recycled row
				// does not keep another app's version.
				PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
				applicationVersion.setText("v" + packageInfo.versionName);
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				applicationVersion.setText("");
			}
			if (filterString != null && filterString.length() > 0) {
				// Highlight the filter text in the package name and in the label
				Pattern pattern = Pattern.compile(Pattern.quote(filterString), Pattern.CASE_INSENSITIVE);
				Editable text = new SpannableStringBuilder(applicationInfo.packageName);
				// Pattern.quote makes characters such as '.' match literally, and the one matcher
				// is reset onto the package name and then onto the label. For filter "map" and
				// package "com.example.mapview", find() yields 12..15, so those three letters get
				// the teal span.
				Matcher matcher = pattern.matcher("");
				matcher.reset(text);
				while (matcher.find()) {
					ForegroundColorSpan targetSpan = new ForegroundColorSpan(Color.rgb(0, 150, 136));
					text.setSpan(targetSpan, matcher.start(), matcher.end(), 0);
				}
				applicationPackage.setText(text);
				text = new SpannableStringBuilder(packageManager.getApplicationLabel(applicationInfo).toString());
				matcher.reset(text);
				while (matcher.find()) {
					ForegroundColorSpan targetSpan = new ForegroundColorSpan(Color.rgb(0, 150, 136));
					text.setSpan(targetSpan, matcher.start(), matcher.end(), 0);
				}
				applicationName.setText(text);
			}
			else {
				applicationPackage.setText(applicationInfo.packageName);
				applicationName.setText(packageManager.getApplicationLabel(applicationInfo));
			}
			applicationIcon.setImageDrawable(applicationInfo.loadIcon(packageManager));
		}

		return view;
	}

	/**
	 * Created lazily by getFilter and reused afterwards, so repeated filter calls share one
	 * instance.
	 */
	private AppListFilter appListFilter;

	@Override
	public Filter getFilter() {
		if (appListFilter == null) {
			appListFilter = new AppListFilter();
		}
		return appListFilter;
	}

	private class AppListFilter extends Filter {

		/**
		 * Runs on the Filter's worker thread, reads appListBack and the labels from
		 * packageManager, and sets filterString as a side effect. For example, " Map " trims to
		 * "Map" and lowercases to "map", which keeps any app whose package or label contains "map"
		 * in any case.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();

			if (constraint == null || constraint.length() == 0) {
				// A copy is published, so appList never becomes the same list object as appListBack.
				filterString = null;
				results.values = new ArrayList<ApplicationInfo>(appListBack);
				results.count = appListBack.size();
			}
			else {
				// The trimmed value decides the whitespace-only case, the highlight and the
				// matching, which ignores case in both the package and the label, as the highlight
				// does.
				filterString = constraint.toString().trim();
				if (filterString.length() == 0) {
					results.values = new ArrayList<ApplicationInfo>(appListBack);
					results.count = appListBack.size();
				}
				else {
					List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
					String lowerFilter = filterString.toLowerCase();
					for (final ApplicationInfo applicationInfo : appListBack) {
						if (applicationInfo.packageName.toLowerCase().contains(lowerFilter)
								|| packageManager.getApplicationLabel(applicationInfo).toString().toLowerCase()
										.contains(lowerFilter)) {
							list.add(applicationInfo);
						}
					}
					results.values = list;
					results.count = list.size();
				}
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; appList is swapped for the result list and the view is
			// refreshed, while a null value leaves the current rows in place.
			if (results.values != null) {
				appList = (List<ApplicationInfo>) results.values;
				notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the filtered appList, so the tapped row is the app that is opened; its
		// APK path and package name are passed as "appDir" and "appPackage".
		ApplicationInfo ai = appList.get(position);

		Intent intent = new Intent(context, SingleAppActivity.class);
		intent.putExtra("appDir", ai.sourceDir);
		intent.putExtra("appPackage", ai.packageName);

		context.startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
		ApplicationInfo ai = appList.get(position);

		String packageName = ai.packageName;

		// The recents row is deleted by package name through a bound argument, then the row is
		// dropped from appList only and the view is refreshed; returning true consumes the long
		// press.
		recentDb.execSQL("DELETE FROM recents WHERE app_package=?", new Object[] { packageName });
		appList.remove(position);
		notifyDataSetChanged();

		return true;
	}

}
