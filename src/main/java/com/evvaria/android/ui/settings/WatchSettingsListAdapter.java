/*
 * Draws the watch list rows. The instructions placeholder gets its own simple layout, and each
 * other row uses the base animated-delete adapter's view with the entry's time interval added.
 */
package com.evvaria.android.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.ui.list.EmptyListItem;
import com.evvaria.android.ui.list.ListItemAnimatedDeleteAdapter;

import java.util.List;

public class WatchSettingsListAdapter extends ListItemAnimatedDeleteAdapter {

    public WatchSettingsListAdapter(Context context, List<ListItemDeletable> items, int listItemLayoutResource) {
        super(context, items, listItemLayoutResource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemDeletable listItem = getItem(position);

        View view = null;
        // Placeholder rows are inflated fresh each time, without reusing convertView. The context
        // must be an Activity, because its layout inflater is used.
        if (listItem instanceof EmptyListItem) {
            Activity activity = (Activity) getContext();
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.list_item_empty, parent, false);
            TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
            titleTextView.setText(listItem.getTitle());
        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }

    @Override
    public View getItemView(ListItemDeletable listItem, View convertView, ViewGroup parent, LayoutInflater inflater) {

        View view = super.getItemView(listItem, convertView, parent, inflater);
        TextView intervalTextView = (TextView) view.findViewById(R.id.list_item_interval);
        // Only non-placeholder rows reach this method, so the cast holds. A null interval is shown
        // as the all-day text.
        TimeIntervalModel timeInterval = ((NotificationListItem) listItem).getTimeInterval();
        if (timeInterval != null) {
            intervalTextView.setText(timeInterval.toString());
        } else {
            intervalTextView.setText(getContext().getString(R.string.all_day));
        }
        return view;
    }
}
