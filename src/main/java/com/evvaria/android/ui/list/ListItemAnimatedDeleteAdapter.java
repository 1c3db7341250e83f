/*
 * Shows deletable items with title, subtitle and optional image, and tracks which ones the user
 * marked for deletion in edit mode. getView binds a row through getItemView, shows the row's
 * checkbox only in edit mode, restores its checked state from the item, and keeps the item flag
 * and the set of selected ids in step on each bind and each click. Each view handed out is
 * remembered by position for later lookup through getViewAtPosition.
 */
package com.evvaria.android.ui.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.model.ListItemDeletable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListItemAnimatedDeleteAdapter extends ArrayAdapter<ListItemDeletable> implements IListAdapter<ListItemDeletable> {

    private final int mLayoutId;
    private boolean editMode = false;
    /**
     * Ids of items marked for deletion; the getter returns this set itself, so callers see later
     * changes.
     */
    private Set<Integer> selectedIdsForDeletion = new HashSet<>();
    /**
     * The last view returned for each position; an entry is overwritten when that position is
     * drawn again.
     */
    private Map<Integer, View> views = new HashMap<>();

    public ListItemAnimatedDeleteAdapter(Context context, List<ListItemDeletable> objects, int layoutId) {
        super(context, layoutId, objects);
        mLayoutId = layoutId;
    }

    public Set<Integer> getSelectedIdsForDeletion() {
        return selectedIdsForDeletion;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean getEditMode() {
        return editMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItemDeletable item = getItem(position);

        View view = getItemView(item, convertView, parent, ((Activity) getContext()).getLayoutInflater());

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // Rows whose layout has no checkbox skip all selection handling.
        if (checkBox != null) {
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            checkBox.setChecked(item.isScheduledForDelete());
            // Re-syncs the id set with the item's own flag on every bind, so the set follows the
            // model even for rows never clicked.
            adaptSelectedStateInModel(item, item.isScheduledForDelete());

            // A new listener replaces the one from the row's earlier item, so a click on a
            // recycled checkbox updates the item now shown.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adaptSelectedStateInModel(item, checkBox.isChecked());
                }
            });
        }
        views.put(position, view);
        return view;
    }

    /**
     * Keeps the item flag and the id set in agreement; adding an id twice or removing an absent
     * one leaves the set unchanged.
     */
    private void adaptSelectedStateInModel(ListItemDeletable item, boolean selected) {
        item.setScheduledForDelete(selected);
        if (selected) {
            selectedIdsForDeletion.add(item.getId());
        } else {
            selectedIdsForDeletion.remove(item.getId());
        }
    }

    public View getViewAtPosition(int fromPosition) {
        return views.get(fromPosition);
    }

    @Override
    public View getItemView(ListItemDeletable item, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View v = convertView;

        ListItemHolder viewHolder;

        if (v == null) {
            v = inflater.inflate(mLayoutId, parent, false);

            viewHolder = new ListItemHolder();
            viewHolder.setTitleView((TextView) v.findViewById(R.id.list_item_title));
            viewHolder.setSubtitleView((TextView) v.findViewById(R.id.list_item_subtitle));

            ImageView imageView = (ImageView) v.findViewById(R.id.list_item_image);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                viewHolder.setImageView(imageView);
            }
            v.setTag(viewHolder);
        } else {
            viewHolder = (ListItemHolder) v.getTag();
        }

        viewHolder.getTitleView().setText(item.getTitle());
        viewHolder.getSubtitleView().setText(item.getSubtitle());

        ImageView imageView = viewHolder.getImageView();

        // Only layouts with list_item_image get an image; a drawable wins over a resource id, and
        // id 0 counts as none. Example: a null drawable and resource id 0 hide the image view,
        // while a null drawable and a nonzero id load that resource.
        if (imageView != null) {
            // Made visible again because a recycled row may have hidden it for an item without an
            // image.
            imageView.setVisibility(View.VISIBLE);

            boolean imageSet = false;

            Drawable imageDrawable = item.getImageDrawable();
            if (imageDrawable != null) {
                imageView.setImageDrawable(imageDrawable);
                imageSet = true;
            } else {
                int imageResourceId = item.getImageResourceId();
                if (imageResourceId != 0) {
                    imageView.setImageResource(imageResourceId);
                    imageSet = true;
                }
            }

            if (!imageSet) {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            }

        }

        return v;
    }

    public static class ListItemHolder extends ListItemAdapter.ItemHolder {
        private TextView subtitleView;
        private ImageView imageView;

        public TextView getSubtitleView() {
            return subtitleView;
        }

        public void setSubtitleView(TextView subtitleView) {
            this.subtitleView = subtitleView;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }
    }
}
