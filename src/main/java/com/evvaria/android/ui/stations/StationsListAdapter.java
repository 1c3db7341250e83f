/*
 * Binds stations to rows showing the name, an optional place and, for nearby stations, a distance
 * in metres, and filters the rows by search text. The filter copies the full list into
 * mOriginalValues on first use. Each later run copies that snapshot under mLock and keeps the
 * stations StationSearchService matches against the transformed words. publishResults then swaps
 * the result into mObjects and notifies the list.
 */
package com.evvaria.android.ui.stations;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.model.NearbyStation;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.service.StationSearchService;
import com.evvaria.android.ui.base.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class StationsListAdapter extends ArrayAdapter<StationListItem> {

    public StationsListAdapter(Context context, List<StationListItem> nearbyStationList) {
        // A null list becomes an empty ArrayList, so the item lookups and snapshot copies below
        // never start from null.
        super(context, 0, nearbyStationList == null ? new ArrayList<StationListItem>() : nearbyStationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so every field below resets its visibility and text instead of
            // trusting what the previous station left behind.
            convertView = mInflater.inflate(R.layout.list_item_station_with_distance, parent, false);
        }

        StationListItem station = getItem(position);

        TextView txtStationName = (TextView) convertView.findViewById(R.id.list_item_title);
        txtStationName.setText(station.getName());

        TextView txtStationPlace = (TextView) convertView.findViewById(R.id.list_item_subtitle);
        String place = station.getPlace();
        if (!TextUtils.isEmpty(place)) {
            txtStationPlace.setVisibility(View.VISIBLE);
            txtStationPlace.setText(place);
        } else {
            // A missing or empty place collapses the subtitle, so the name row takes its space.
            txtStationPlace.setVisibility(View.GONE);
        }

        TextView txtStationDistance = (TextView) convertView.findViewById(R.id.list_item_distance);
        // Hidden first, so a recycled row never shows a stale distance, including rows for
        // stations that are not NearbyStation.
        txtStationDistance.setVisibility(View.GONE);
        if (station instanceof NearbyStation) {
            int distance = ((NearbyStation) station).getDistance();
            // A value of 250 shows as "250m"; negative values and Integer.MAX_VALUE leave the
            // field hidden.
            if (distance >= 0 && distance < Integer.MAX_VALUE) {
                txtStationDistance.setText(String.valueOf(distance) + "m");
                txtStationDistance.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every query runs through the same filter and shares
        // one snapshot.
        if (mFilter == null) {
            mFilter = new StationsFilter();
        }
        return mFilter;
    }

    private class StationsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Later runs filter from this snapshot, not from the narrowed mObjects, so widening a
            // query brings removed stations back.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<StationListItem>(mObjects); // Simply store a shallow-copy of the original list
                }
            }

            // An empty or null prefix returns a fresh copy of the full list, which is what
            // publishResults installs.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<StationListItem> list;
                synchronized (mLock) {
                    list = new ArrayList<StationListItem>(mOriginalValues); // Simply return the original list if the prefix is empty (null or '')
                }
                results.values = list;
                results.count = list.size();
            } else {
                String searchText = prefix.toString();

                String transformedSearchText = StationSearchService.transformSearchText(searchText);
                // Splitting on a single space leaves empty strings in words wherever spaces are
                // doubled, and those strings reach the matcher as they are.
                String[] words = transformedSearchText.split(" ");

                final ArrayList<StationListItem> values;
                synchronized (mLock) {
                    // Copying under the lock lets the matching loop run without holding mLock.
                    values = new ArrayList<StationListItem>(mOriginalValues); // Simply another shallow-copy of the original list
                }

                final int count = values.size();
                final ArrayList<StationListItem> newValues = new ArrayList<StationListItem>();

                for (int i = 0; i < count; i++) {
                    final StationListItem stationListItem = values.get(i);
                    if (StationSearchService.stationMatchesSearchText(stationListItem, words)) {
                        newValues.add(stationListItem);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // NOTE: this function is *always* called from the UI thread.
            mObjects = (List<StationListItem>) results.values;
            // An empty result invalidates the data set instead of signalling a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

}
