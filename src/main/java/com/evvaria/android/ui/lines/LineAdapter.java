/*
 * Binds an array of lines to list rows, each showing the line name and an icon chosen from the
 * line's vehicle type. getView hands the item and the activity's inflater to getItemView, which
 * inflates a row only when no recycled view is offered and otherwise reuses the holder kept in the
 * view's tag.
 */
package com.evvaria.android.ui.lines;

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
import com.evvaria.android.line.model.Line;
import com.evvaria.android.ui.list.ListItemAdapter;
import com.evvaria.android.ui.utils.LineUiUtils;

public class LineAdapter extends ArrayAdapter<Line> {

    /**
     * The layout inflated for every row; it must contain list_item_title and list_item_image for
     * the holder lookups.
     */
    private final int mLayoutId;

    public LineAdapter(Context context, Line[] objects, int layoutId) {
        super(context, layoutId, objects);
        mLayoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Line item = getItem(position);

        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        return getItemView(item, convertView, parent, ((Activity) getContext()).getLayoutInflater());
    }

    public View getItemView(Line item, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View v = convertView;

        ListItemHolderWithImage viewHolder;

        if (v == null) {
            v = inflater.inflate(mLayoutId, parent, false);

            viewHolder = new ListItemHolderWithImage();
            viewHolder.setTitleView((TextView) v.findViewById(R.id.list_item_title));
            viewHolder.imageView = (ImageView) v.findViewById(R.id.list_item_image);

            v.setTag(viewHolder);
        } else {
            // A recycled view carries the holder set when it was first inflated, so no lookups are
            // repeated.
            viewHolder = (ListItemHolderWithImage) v.getTag();
        }

        viewHolder.getTitleView().setText(item.getLineName());
        Drawable imageDrawable = LineUiUtils.getVehicleTypeIconDrawable(item.getType(), getContext());
        if (imageDrawable != null) {
            viewHolder.imageView.setImageDrawable(imageDrawable);
        } else {
            // Clearing the image keeps a recycled row from showing the icon of the line it
            // displayed before.
            viewHolder.imageView.setImageDrawable(null);
        }

        return v;
    }

    public static class ListItemHolderWithImage extends ListItemAdapter.ItemHolder {
        private ImageView imageView;

        public ImageView getImageView() {
            return imageView;
        }
    }
}
