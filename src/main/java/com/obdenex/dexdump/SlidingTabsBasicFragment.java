package com.obdenex.dexdump;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.android.common.view.SlidingTabLayout;
import com.google.common.base.Joiner;
import com.obdenex.dexdump.adapter.FieldListAdapter;
import com.obdenex.dexdump.adapter.MethodListAdapter;
import com.obdenex.dexdump.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jf.baksmali.Adaptors.AnnotationFormatter;
import org.jf.baksmali.Adaptors.ClassDefinition;
import org.jf.baksmali.Adaptors.CommentingIndentingWriter;
import org.jf.baksmali.Adaptors.MethodDefinition;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.util.ReferenceUtil;
import org.jf.util.IndentingWriter;

/**
 * Shows the definition, fields and methods of a class in the pages of a {@link ViewPager},
 * with a {@link com.example.android.common.view.SlidingTabLayout} as title strip.
 */
public class SlidingTabsBasicFragment extends Fragment {

	/**
	 * Holds the last method tapped on either method page; it is set right before showMethod is
	 * called.
	 */
	private Method selectedMethod;

	/**
	 * Must be called before the pages are instantiated, because instantiateItem reads classDef
	 * without a null check.
	 */
	public void loadClass(ClassDef classDef) {
		this.classDef = classDef;
	}

	private ClassDef classDef;

	/**
	 * The title strip of the {@link ViewPager}.
	 */
	private SlidingTabLayout mSlidingTabLayout;

	/**
	 * A {@link ViewPager} which will be used in conjunction with the
	 * {@link SlidingTabLayout} above.
	 */
	private ViewPager mViewPager;

	/**
	 * Inflates the {@link View} which will be displayed by this {@link Fragment}, from the app's
	 * resources.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_slidingtabs, container, false);
	}

	/**
	 * This is called after the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has finished.
	 * Here we can pick out the {@link View}s we need to configure from the content view.
	 *
	 * We set the {@link ViewPager}'s adapter to be an instance of {@link SamplePagerAdapter}. The
	 * {@link SlidingTabLayout} is then given the {@link ViewPager} so that it can populate itself.
	 *
	 * @param view
	 *            View created in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// GET THE VIEW PAGER FROM THE LAYOUT, AND GIVE IT THE ADAPTER
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// The adapter is set before the pager is handed to the tab strip, so the tabs can be built
		// from this adapter's page titles.
		mViewPager.setAdapter(new SamplePagerAdapter());

		// GET THE SLIDING TAB LAYOUT FROM THE VIEW, AND GIVE IT THE VIEWPAGER
		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setViewPager(mViewPager);
	}

	/**
	 * The {@link PagerAdapter} with the pages of the class: its definition, class fields,
	 * instance fields, class methods and instance methods.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		/**
		 * @return the number of pages to display
		 */
		@Override
		public int getCount() {
			// Five pages. This count must match the titles in getPageTitle and the position
			// branches in instantiateItem.
			return 5;
		}

		/**
		 * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the
		 *         same object as the {@link View} added to the {@link ViewPager}.
		 */
		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page's root view as its key, so the key and the view are
			// compared by identity.
			return o == view;
		}

		/**
		 * Return the title of the item at {@code position}. This is important as what this method
		 * returns is what is displayed in the {@link SlidingTabLayout}.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return "Class Definition";
			if (position == 1)
				return "Class Fields";
			if (position == 2)
				return "Instance Fields";
			if (position == 3)
				return "Class Methods";
			// Every position other than 0 to 3 gets this title; with getCount at 5, that is only
			// position 4.
			return "Instance Methods";
		}

		/**
		 * Instantiate the {@link View} which should be displayed at {@code position}, filled with
		 * the part of the class that the page shows.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflate a new layout from our resources

			View view = null;

			if (position == 0) {
				// Not attached here (attachToRoot is false), because the view is added to the
				// container once at the end of instantiateItem.
				view = getActivity().getLayoutInflater().inflate(R.layout.pager_class, container, false);
				// Retrieve a TextView from the inflated View, and update it's text
				TextView title = (TextView) view.findViewById(R.id.pager_class);
				title.setText("");

				// The package line is written only when the type descriptor contains a '/', so a
				// class in the default package gets no package line.
				if (classDef.getType().lastIndexOf("/") >= 0) {
					Util.appendColoredText(title, "package ", Color.rgb(74, 72, 133));
					title.append(Util.getDotPackageNameFromFullClassName(classDef.getType()));
					title.append("\n");
				}

				title.append("\n");

				// The annotations are written through a BufferedWriter. It must be flushed before
				// the StringWriter's buffer is read, or the buffered text is lost.
				StringWriter stringWriter = new StringWriter();
				BufferedWriter bufWriter = new BufferedWriter(stringWriter);
				try {
					AnnotationFormatter.writeTo(new IndentingWriter(bufWriter), classDef.getAnnotations(),
							classDef.getType());
					bufWriter.flush();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				Util.appendColoredText(title, stringWriter.getBuffer().toString(), Color.GRAY);
				title.append("\n");

				// The flag names are joined with spaces, e.g. "public final".
				String clsAccFlagStr = Joiner.on(' ').join(
						AccessFlags.getAccessFlagsForClass(classDef.getAccessFlags()));
				Util.appendColoredText(title, clsAccFlagStr, Color.rgb(74, 72, 133));
				// The enum and interface flags already name the kind, so " class" is added only
				// otherwise. For example, "public final" becomes "public final class Foo", while a
				// flag string containing "interface" stays without it.
				if (!(clsAccFlagStr.contains("enum") || clsAccFlagStr.contains("interface"))) {
					Util.appendColoredText(title, " class", Color.rgb(74, 72, 133));
				}
				title.append(" ");
				title.append(Util.getClassNameFromFullClassName(classDef.getType()));

				// The extends line is written only when a superclass is recorded.
				if (classDef.getSuperclass() != null) {
					title.append("\n");
					Util.appendColoredText(title, "extends", Color.rgb(74, 72, 133));
					title.append("\n\t");
					title.append(Util.getDotTypeNameFromFullTypeName(classDef.getSuperclass()));
				}

				// Each interface goes on its own tab-indented line under one "implements" heading.
				if (classDef.getInterfaces().size() > 0) {
					title.append("\n");
					Util.appendColoredText(title, "implements", Color.rgb(74, 72, 133));
					for (String inter : classDef.getInterfaces()) {
						title.append("\n\t");
						title.append(Util.getDotTypeNameFromFullTypeName(inter));
					}
				}
			}

			if (position == 1) {
				view = getActivity().getLayoutInflater().inflate(R.layout.pager_field_list, container, false);

				ListView fieldList = (ListView) view.findViewById(R.id.field_list);

				// The fields are copied into a list because the adapter looks rows up by position.
				List<Field> classFields = new ArrayList<Field>();
				for (Field f : classDef.getStaticFields()) {
					classFields.add(f);
				}

				FieldListAdapter adapter = new FieldListAdapter(getActivity().getApplicationContext(),
						R.layout.pager_field_list_row, classFields);
				fieldList.setAdapter(adapter);
			}

			if (position == 2) {
				view = getActivity().getLayoutInflater().inflate(R.layout.pager_field_list, container, false);

				ListView fieldList = (ListView) view.findViewById(R.id.field_list);

				List<Field> fieldsList = new ArrayList<Field>();
				for (Field f : classDef.getInstanceFields()) {
					fieldsList.add(f);
				}

				FieldListAdapter adapter = new FieldListAdapter(getActivity().getApplicationContext(),
						R.layout.pager_field_list_row, fieldsList);
				fieldList.setAdapter(adapter);
			}

			if (position == 3) {
				view = getActivity().getLayoutInflater().inflate(R.layout.pager_method_list, container, false);

				ListView methodList = (ListView) view.findViewById(R.id.method_list);

				// Direct methods are split by whether "static" occurs in the joined flag names.
				// Matching ones are shown here, and the rest go to page 4.
				final List<Method> directMethodList = new ArrayList<Method>();
				for (Method m : classDef.getDirectMethods()) {
					String directMethodModifiers = Joiner.on('|').join(
							AccessFlags.getAccessFlagsForField(m.getAccessFlags()));
					if (directMethodModifiers.contains("static"))
						directMethodList.add(m);
				}

				MethodListAdapter adapter = new MethodListAdapter(getActivity().getApplicationContext(),
						R.layout.pager_method_list_row, directMethodList);
				methodList.setAdapter(adapter);

				methodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// The click position indexes the same list the adapter was given, so the
						// two must stay in the same order.
						selectedMethod = directMethodList.get(position);
						showMethod(selectedMethod);
					}

				});
			}

			if (position == 4) {
				view = getActivity().getLayoutInflater().inflate(R.layout.pager_method_list, container, false);

				ListView methodList = (ListView) view.findViewById(R.id.method_list);

				// Instance page: the non-static direct methods come first, then every virtual
				// method.
				final List<Method> allMethodList = new ArrayList<Method>();
				for (Method m : classDef.getDirectMethods()) {
					String directMethodModifiers = Joiner.on('|').join(
							AccessFlags.getAccessFlagsForField(m.getAccessFlags()));
					if (!directMethodModifiers.contains("static"))
						allMethodList.add(m);
				}

				for (Method m : classDef.getVirtualMethods()) {
					allMethodList.add(m);
				}

				MethodListAdapter adapter = new MethodListAdapter(getActivity().getApplicationContext(),
						R.layout.pager_method_list_row, allMethodList);
				methodList.setAdapter(adapter);

				methodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						selectedMethod = allMethodList.get(position);
						showMethod(selectedMethod);
					}

				});
			}

			// The pager does not add the view itself. Whatever is returned here must be the added
			// view, for isViewFromObject and destroyItem.
			container.addView(view);
			return view;
		}

		/**
		 * Destroy the item from the {@link ViewPager}. In our case this is simply removing the
		 * {@link View}.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added and returned as the key.
			container.removeView((View) object);
		}

	}

	// Writes the smali code of the method and opens it in the code viewer.
	private void showMethod(Method method) {

		Set<String> registeredMethods = new HashSet<String>();

		// Built from SingleAppActivity.chosedClass, not from the classDef field.
		ClassDefinition classDefinition = new ClassDefinition(Util.options, SingleAppActivity.chosedClass);

		StringWriter stringWriter = new StringWriter();
		final BufferedWriter bufWriter = new BufferedWriter(stringWriter);
		IndentingWriter writer = new IndentingWriter(bufWriter);

		if (!registeredMethods.add(ReferenceUtil.getMethodDescriptor(method, true))) {
			try {
				writer.write("# duplicate method ignored\n");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			writer = new CommentingIndentingWriter(writer);
		}

		MethodImplementation methodImpl = method.getImplementation();
		// A method with no implementation, such as an abstract or native method, is written as a
		// header only.
		if (methodImpl == null) {
			try {
				MethodDefinition.writeEmptyMethodTo(writer, method, Util.options);
				bufWriter.flush();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			MethodDefinition methodDef = new MethodDefinition(classDefinition, method, methodImpl);
			try {
				methodDef.writeTo(writer);
				// Flush so the smali text reaches the StringWriter before it is read into the
				// intent.
				bufWriter.flush();
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// CodeViewerActivity reads the extras "code", "extension" and "name".
		Intent intent = new Intent(getActivity(), CodeViewerActivity.class);
		intent.putExtra("code", stringWriter.getBuffer().toString());
		intent.putExtra("extension", "java");
		intent.putExtra("name", method.getName());

		startActivity(intent);
	}

}
