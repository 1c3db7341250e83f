/*
 * Shows list items as single-line rows of their title, reusing recycled row views through a holder
 * kept in each view's tag. getView looks up the item and the activity's inflater and delegates to
 * getItemView.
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
import com.evvaria.android.model.ListItem;

public class ListItemAdapter extends ArrayAdapter<ListItem> implements IListAdapter<ListItem> {

    private final int mLayoutId;

    /**
     * Starts with no items; they are added later through the ArrayAdapter methods.
     */
    public ListItemAdapter(Context context, int layoutId) {
        super(context, layoutId);
        mLayoutId = layoutId;
    }

    public ListItemAdapter(Context context, ListItem[] objects, int layoutId) {
        super(context, layoutId, objects);
        mLayoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = getItem(position);

        // The context must be an Activity, or this cast throws ClassCastException.
        return getItemView(item, convertView, parent, ((Activity) getContext()).getLayoutInflater());
    }

    @Override
    public View getItemView(ListItem item, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View v = convertView;

        ItemHolder viewHolder;

        if (v == null) {
            v = inflater.inflate(mLayoutId, parent, false);

            viewHolder = new ItemHolder();
            viewHolder.setTitleView((TextView) v.findViewById(R.id.list_item_title));

            v.setTag(viewHolder);
        } else {
            // A recycled view must come from this adapter's layout, since its tag is cast to
            // ItemHolder.
            viewHolder = (ItemHolder) v.getTag();
        }

        viewHolder.getTitleView().setText(item.getTitle());

        return v;
    }

    /**
     * Caches the title view so rebinding a recycled row needs no findViewById; the holder classes
     * of the other adapters extend it.
     */
    public static class ItemHolder {
        private TextView titleView;

        public TextView getTitleView() {
            return titleView;
        }

        public void setTitleView(TextView titleView) {
            this.titleView = titleView;
        }
    }
}
