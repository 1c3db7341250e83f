/*
 * Shows items as a title and an image, reusing recycled rows through a holder kept in each view's
 * tag. getView fetches the item and the activity's inflater and delegates to getItemView, which
 * takes the image from the item's drawable first and its resource id second.
 */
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

public class ListItemWithImageAdapter extends ArrayAdapter<ListItemWithImage> implements IListAdapter<ListItemWithImage> {

    private final int mLayoutId;

    public ListItemWithImageAdapter(Context context, int layoutId) {
        super(context, layoutId);
        mLayoutId = layoutId;
    }

    public ListItemWithImageAdapter(Context context, ListItemWithImage[] objects, int layoutId) {
        super(context, layoutId, objects);
        mLayoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItemWithImage item = getItem(position);

        // The context must be an Activity, or this cast throws ClassCastException.
        return getItemView(item, convertView, parent, ((Activity) getContext()).getLayoutInflater());
    }

    @Override
    public View getItemView(ListItemWithImage item, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View v = convertView;

        ListItemHolderWithImage viewHolder;

        if (v == null) {
            v = inflater.inflate(mLayoutId, parent, false);

            viewHolder = new ListItemHolderWithImage();
            viewHolder.setTitleView((TextView) v.findViewById(R.id.list_item_title));
            // The layout must contain list_item_image, since the image is later set on this view
            // without a null check.
            viewHolder.imageView = (ImageView) v.findViewById(R.id.list_item_image);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ListItemHolderWithImage) v.getTag();
        }

        viewHolder.getTitleView().setText(item.getTitle());

        boolean imageSet = false;

        // Example: a null drawable and resource id 0 leave imageSet false, so the image is
        // cleared; a nonzero id loads that resource instead.
        Drawable imageDrawable = item.getImageDrawable();
        if (imageDrawable != null) {
            viewHolder.imageView.setImageDrawable(imageDrawable);
            imageSet = true;
        } else {
            int imageResourceId = item.getImageResourceId();
            if (imageResourceId != 0) {
                viewHolder.imageView.setImageResource(imageResourceId);
                imageSet = true;
            }
        }

        if (!imageSet) {
            // The image view stays visible and is only emptied, so a recycled row drops the image
            // of its earlier item.
            viewHolder.imageView.setImageDrawable(null);
        }

        return v;
    }

    static class ListItemHolderWithImage extends ListItemAdapter.ItemHolder {
        private ImageView imageView;
    }
}
