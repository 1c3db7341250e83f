/*
 * Styles network rows on top of the generic image-and-subtitle adapter. The base class builds or
 * reuses each row, and this class then adjusts its title style and icon from the item's flags.
 * Every item must be a NetworkListItem, or the cast in getView fails with a ClassCastException.
 */
package com.evvaria.android.ui.timetables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.core.UiUtils;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;
import com.evvaria.android.ui.list.ListItemWithImageAndSubtitleAdapter;

public class TimetablesListAdapter extends ListItemWithImageAndSubtitleAdapter {
	
	
	public TimetablesListAdapter(final Context context, final int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	
	public TimetablesListAdapter(final Context context, final ListItemWithImageAndSubtitle[] objects, 
			final int textViewResourceId) {
		super(context, objects, textViewResourceId);
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final NetworkListItem networkItem = (NetworkListItem) getItem(position);
		
		// set the title text style depending on how the user can use this button
		final TextView title = (TextView) view.findViewById(R.id.list_item_title);
		final Context context = getContext();
		if (networkItem.isExpired()) {
			// Both branches set a style, so a recycled row never keeps the disabled look from a
			// previous item.
			title.setTextAppearance(context, R.style.list_item_title_disabled);
		} else {
			title.setTextAppearance(context, R.style.list_item_title);
		}
		
		// add a BitmapDrawable to the Drawable of the ImageView
    	final Drawable imageDrawable = networkItem.getImageDrawable();
    	BitmapDrawable updateIconDrawable = null;
    	if (networkItem.isUpdatePossible()) {
	    	final Resources resources = context.getResources();
	    	// The cast assumes this resource is a bitmap drawable.
	    	updateIconDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.alert_red_1);
    	}
    	// updateIconDrawable stays null when no update is possible; the last argument is passed as
    	// true.
    	final Drawable enhancedImageDrawable = UiUtils.getDrawableWithBadge(imageDrawable, updateIconDrawable, true);
		
		// set the icon of the network item
		final ImageView imageView = (ImageView) view.findViewById(R.id.list_item_image);
		imageView.setImageDrawable(enhancedImageDrawable);
    	return view;
	}
	
}
