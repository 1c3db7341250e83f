/*
 * Gives the image constructors of ListItemDeletable a subtitle too, since the parent stores one
 * only in its text constructor; getSubtitle is overridden to return this class's own field.
 */
package com.evvaria.android.model;

import android.graphics.drawable.Drawable;

public class ListItemWithImageAndSubtitle extends ListItemDeletable {
	
	private String subtitle;

	public ListItemWithImageAndSubtitle(final int id, final String title, final String subtitle, final int imageResourceId) {
		super(id, title, imageResourceId);
		this.subtitle = subtitle;
	}

	public ListItemWithImageAndSubtitle(final int id, final String title, final String subtitle, final Drawable imageDrawable) {
		super(id, title, imageDrawable);
		this.subtitle = subtitle;
	}
	
	@Override
	public String getSubtitle() {
		return subtitle;
	}

}
