package com.evvaria.android.ui.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;

/**
 * An adapter for ListItemWithImageAndSubtitle objects that can be used in list
 * views.
 * 
 */
public class ListItemWithImageAndSubtitleAdapter extends
		ArrayAdapter<ListItemWithImageAndSubtitle> implements
		IListAdapter<ListItemWithImageAndSubtitle> {

	private final int mLayoutId;

	public ListItemWithImageAndSubtitleAdapter(Context context, int layoutId) {
		super(context, layoutId);
		this.mLayoutId = layoutId;
	}

	public ListItemWithImageAndSubtitleAdapter(Context context,
			ListItemWithImageAndSubtitle[] objects, int layoutId) {
		super(context, layoutId, objects);
		this.mLayoutId = layoutId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItemWithImageAndSubtitle item = getItem(position);
		// The context must be an Activity, because its inflater is taken from it; any other
		// Context fails this cast.
		final LayoutInflater inflater = ((Activity) getContext())
				.getLayoutInflater();
		return getItemView(item, convertView, parent, inflater);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getItemView(ListItemWithImageAndSubtitle item,
			View convertView, ViewGroup parent, LayoutInflater inflater) {
		View view = convertView;
		final ListItemAdapter.ItemHolder itemHolderWithImage;
		// A row view's child views are looked up only once, on first inflation. Recycled views
		// carry their holder in the tag.
		if (view == null) {
			view = inflater.inflate(mLayoutId, parent, false);

			// Store holder view references in the item holder
			itemHolderWithImage = new ListItemHolderWithImage();
			itemHolderWithImage
					.setTitleView((TextView) view
							.findViewById(R.id.list_item_title));
			((ListItemHolderWithImage) itemHolderWithImage).imageView = (ImageView) view
					.findViewById(R.id.list_item_image);
			((ListItemHolderWithImage) itemHolderWithImage).subtitleView = (TextView) view
					.findViewById(R.id.list_item_subtitle);
			view.setTag(itemHolderWithImage);
		} else {
			// A recycled view must have been inflated by this method, since its tag is cast to
			// ListItemHolderWithImage.
			itemHolderWithImage = (ListItemHolderWithImage) view.getTag();
		}
		itemHolderWithImage.getTitleView().setText(item.getTitle());
		((ListItemHolderWithImage) itemHolderWithImage).subtitleView.setText(item
				.getSubtitle());

		// A recycled row may still show the previous item's image. If neither source below sets
		// one, the image is cleared afterwards.
		boolean imageStored = false;
		// If a drawable is set for the item, use this one.
		final Drawable imageDrawable = item.getImageDrawable();
		// A drawable takes precedence over a resource id when both are set.
		if (imageDrawable != null) {
			((ListItemHolderWithImage) itemHolderWithImage).imageView
					.setImageDrawable(imageDrawable);
			imageStored = true;
		} else {
			// If no drawable is set use the resource id, if it was defined
			final int imageResourceId = item.getImageResourceId();
			// 0 means no resource id was given.
			if (imageResourceId != 0) {
				((ListItemHolderWithImage) itemHolderWithImage).imageView
						.setImageResource(imageResourceId);
				imageStored = true;
			}
		}
		// If no drawable nor a resource id was set, remove
		// an eventually set image
		if (!imageStored) {
			((ListItemHolderWithImage) itemHolderWithImage).imageView
					.setImageDrawable(null);
		}

		return view;
	}

	/**
	 * A view holder for list items with an image and a subtitle.
	 */
	public static class ListItemHolderWithImage extends ListItemAdapter.ItemHolder {

		private TextView subtitleView;
		private ImageView imageView;

		public ImageView getImageView() {
			return this.imageView;
		}

	}
}
