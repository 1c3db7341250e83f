/*
 * Binds ListItemWithSubtitle objects to list rows that show a title and a subtitle. getView looks
 * up the item and takes the inflater from the context, which it casts to Activity, so the adapter
 * must be built with an Activity. It then hands off to getItemView, which IListAdapter also
 * exposes so that another adapter can render rows with it. A new row is inflated once and given a
 * holder as its tag that caches both text views, and recycled rows reuse that holder.
 */
package com.evvaria.android.ui.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvaria.android.R;

/**
 * An adapter for ListItemWithSubtitle objects that can be used in list views.
 * 
 */
public class ListItemWithSubtitleAdapter extends
		ArrayAdapter<ListItemWithSubtitle> implements
		IListAdapter<ListItemWithSubtitle> {

	/**
	 * The row layout must contain list_item_title and list_item_subtitle. If either is missing,
	 * findViewById returns null and setText throws when the row is bound.
	 */
	private final int mLayoutId;

	public ListItemWithSubtitleAdapter(Context context, int layoutId) {
		super(context, layoutId);
		this.mLayoutId = layoutId;
	}

	public ListItemWithSubtitleAdapter(Context context,
			ListItemWithSubtitle[] objects, int layoutId) {
		super(context, layoutId, objects);
		this.mLayoutId = layoutId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItemWithSubtitle item = getItem(position);
		final LayoutInflater inflater = ((Activity) getContext())
				.getLayoutInflater();
		return getItemView(item, convertView, parent, inflater);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getItemView(ListItemWithSubtitle item, View convertView,
			ViewGroup parent, LayoutInflater inflater) {
		View view = convertView;
		final ListItemAdapter.ItemHolder itemHolderWithSubtitle;
		if (view == null) {
			view = inflater.inflate(mLayoutId, parent, false);

			// Store holder view references in the item holder
			itemHolderWithSubtitle = new ListItemHolderWithSubtitle();
			itemHolderWithSubtitle
					.setTitleView((TextView) view
							.findViewById(R.id.list_item_title));
			((ListItemHolderWithSubtitle) itemHolderWithSubtitle).subtitleView = (TextView) view
					.findViewById(R.id.list_item_subtitle);
			view.setTag(itemHolderWithSubtitle);
		} else {
			// A recycled row's tag must be a ListItemHolderWithSubtitle. A convertView inflated by
			// some other layout would fail this cast.
			itemHolderWithSubtitle = (ListItemHolderWithSubtitle) view.getTag();
		}
		// Both texts are set on every call, so a recycled row never keeps the previous item's
		// title or subtitle.
		itemHolderWithSubtitle.getTitleView().setText(item.getTitle());
		((ListItemHolderWithSubtitle) itemHolderWithSubtitle).subtitleView.setText(item
				.getSubtitle());
		return view;
	}

	/**
	 * A view holder for list items with a subtitle.
	 */
	public static class ListItemHolderWithSubtitle extends ListItemAdapter.ItemHolder {

		private TextView subtitleView;

	}

}
