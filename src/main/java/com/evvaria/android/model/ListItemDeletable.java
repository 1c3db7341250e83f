/*
 * A list row with an id and title from ListItem, plus a subtitle, an optional image given as a
 * Drawable or a resource id, and a flag marking the row as scheduled for deletion. Each
 * constructor sets only one of subtitle, resource id or drawable; the others keep null or 0.
 */
package com.evvaria.android.model;

import android.graphics.drawable.Drawable;

public class ListItemDeletable extends ListItem {

	private static final long serialVersionUID = 9065680280187840505L;
	
	private String subtitle;
	/**
	 * Java serialization skips transient fields, so a deserialized item has a null drawable and a
	 * resource id of 0.
	 */
	private transient Drawable imageDrawable;
	private transient int imageResourceId;
	private boolean scheduledForDelete;

	public ListItemDeletable(final int id, final String title, final String subtitle) {
		super(id, title);
		this.subtitle = subtitle;
	}

	public ListItemDeletable(int id, String title, int imageResourceId) {
		super(id, title);
		this.imageResourceId = imageResourceId;
	}

	public ListItemDeletable(int id, String title, Drawable imageDrawable) {
		super(id, title);
		this.imageDrawable = imageDrawable;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setScheduledForDelete(boolean scheduledForDelete) {
		this.scheduledForDelete = scheduledForDelete;
	}

	public boolean isScheduledForDelete() {
		return scheduledForDelete;
	}
	
	public Drawable getImageDrawable() {
		return imageDrawable;
	}
	
	public void setImageDrawable(Drawable imageDrawable) {
		this.imageDrawable = imageDrawable;
	}
	
	public int getImageResourceId() {
		return imageResourceId;
	}
	
	public void setImageResourceId(int imageResourceId) {
		this.imageResourceId = imageResourceId;
	}

}
