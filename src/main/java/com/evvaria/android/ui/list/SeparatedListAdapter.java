package com.evvaria.android.ui.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.model.ListItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An adapter for List items that display headers/separators. This class has a
 * constructor with 4 arguments. In this case the given objects can be either
 * section headers of the class String or one of the interface
 * ListItem. The other constructor with 5 arguments
 * allows to add a custom layout id explicitly for the separators/headers.
 * 
 */
public class SeparatedListAdapter extends ArrayAdapter<Object> implements SectionIndexer {

	// Depending on the item type the item is rendered differently. This
	// allows to have two item views in one adapter.
	// If the view type is 0 --> item view. Else --> separator view.
	private static final int ITEM_VIEW_TYPE_NAVIGATION_ITEM = 0;
	/**
	 * ListView requires every view type to lie in 0 to getViewTypeCount() - 1. A new type needs a
	 * higher count.
	 */
	private static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
	private static final int ITEM_VIEW_TYPE_COUNT = 2;

	private int mSeparatorLayoutId = 0;
	private IListAdapter<ListItem> mListItemAdapter;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	/**
	 * Among the objects, String entries become separators and section headers. All other entries
	 * must be ListItem, or getView fails its cast.
	 */
	public SeparatedListAdapter(Context context, int layoutId, int separatorLayoutId, Object[] objects,
			IListAdapter<ListItem> listAdapter) {
		super(context, layoutId, objects);
		this.mListItemAdapter = listAdapter;
		this.mSeparatorLayoutId = separatorLayoutId;
		setIndexer(objects);
	}

	public SeparatedListAdapter(Context context, int layoutId, Object[] objects,
			IListAdapter<ListItem> listAdapter) {
		super(context, layoutId, objects);
		this.mListItemAdapter = listAdapter;
		// If nothing else specified use default separator layout
		this.mSeparatorLayoutId = R.layout.list_separator;
		setIndexer(objects);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The id of an item is simply its position.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof String ? ITEM_VIEW_TYPE_SEPARATOR
				: ITEM_VIEW_TYPE_NAVIGATION_ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		// Separator rows cannot be clicked or selected.
		return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);

		View view = convertView;

		// Only separators are inflated here. For item rows a null convertView is handed on to
		// mListItemAdapter, which inflates its own layout.
		if ((view == null) && (type == ITEM_VIEW_TYPE_SEPARATOR)) {
			// The separator layout's root must be a TextView, because it is cast to TextView
			// below.
			view = LayoutInflater.from(getContext()).inflate(
					mSeparatorLayoutId, parent, false);
		}

		// Default Separator view
		if (type == ITEM_VIEW_TYPE_SEPARATOR) {

			((TextView) view).setText((String) getItem(position));

		} else {
			// Item view
			final ListItem navigationItem = (ListItem) getItem(position);
			view = mListItemAdapter.getItemView(navigationItem,
					view, parent, ((Activity) getContext())
							.getLayoutInflater());
		}

		return view;
	}

	/**
	 * Builds the section index from the String entries of the given objects.
	 */
	private void setIndexer(Object[] objects) {
		// Insertion order is kept, so the map's values are ascending positions, which
		// getSectionForPosition relies on. For ["A", x, y, "B", z] this gives sections [A, B] with
		// A to 0 and B to 3. A repeated header keeps its first place in the order but maps to its
		// last position.
		alphaIndexer = new LinkedHashMap<String, Integer>();
		final Set<String> sectionLetters = new LinkedHashSet<String>();
		// Create hash map with sections
		for (int i = 0, n = objects.length; i < n; i++) {
			if (objects[i] instanceof String) {
				final String section = (String) objects[i];
				alphaIndexer.put(section, i);
				sectionLetters.add(section);
			}
		}
		sections = sectionLetters.toArray(new String[sectionLetters.size()]);
	}

	/**
	 * Method implements the interface method of SectionIndexer.
	 * <p>
	 * 
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * Method implements the interface method of SectionIndexer.
	 * <p>
	 * 
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		int result = 0;
		// A section index past the end yields position 0.
		if (sectionIndex < sections.length) {
			final String section = sections[sectionIndex];
			result = alphaIndexer.get(section);
		}
		return result;
	}

	/**
	 * Method implements the interface method of SectionIndexer.
	 * <p>
	 * 
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Each section spans from its header up to the next header. With headers at 0 and 3,
		// position 4 gives section 1, and the last section runs to the end.
		int result = 0;
		final Collection<Integer> indices = alphaIndexer.values();
		final Integer[] indicesArray = indices.toArray(new Integer[indices.size()]);
		for (int i = 0; i < indicesArray.length; i++) {
			final int upper;
			if (i + 1 < indicesArray.length) {
				upper = indicesArray[i + 1];
			} else {
				upper = Integer.MAX_VALUE;
			}
			if (position >= indicesArray[i] && position < upper) {
				result = i;
				break;
			}
		}
		return result;
	}
}
