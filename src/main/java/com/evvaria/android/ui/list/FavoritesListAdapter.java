/*
 * Lists favorites of two kinds in one list: timetable favorites get their own layout with the line
 * name and described start and destination stations, and every other item is drawn by the base
 * adapter with the station layout. Edit mode, the row checkbox and selection for deletion still
 * come from the base getView, which calls this overridden getItemView.
 */
package com.evvaria.android.ui.list;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.model.FavoriteTimetableListItem;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.ui.timetable.utils.TimetableUiUtils;

import java.util.List;

public class FavoritesListAdapter extends ListItemAnimatedDeleteAdapter {

    /**
     * Layout for timetable rows; it must contain lineNameTextView, startStationNameTextView and
     * destinationStationNameTextView.
     */
    private int timetableItemLayout;

    public FavoritesListAdapter(Context context, List<ListItemDeletable> objects, int stationItemLayout, int timetableItemLayout) {
        super(context, objects, stationItemLayout);
        this.timetableItemLayout = timetableItemLayout;
    }

    @Override
    public View getItemView(ListItemDeletable item, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View view;
        if (item instanceof FavoriteTimetableListItem) {
            // Timetable rows are inflated fresh on every call and never reuse convertView, since
            // they carry no holder tag to rebind.
            view = inflater.inflate(timetableItemLayout, parent, false);
            FavoriteTimetableListItem timetableListItem = (FavoriteTimetableListItem) item;
            view = getTimetableItemView(timetableListItem, view);
        } else {
            // Station rows keep the base adapter's holder-based recycling. A recycled timetable
            // row has no holder tag, so a fresh station row is inflated instead.
            view = super.getItemView(item, convertView != null && convertView.getTag() instanceof ListItemHolder ? convertView : null, parent, inflater);
        }
        return view;
    }

    private View getTimetableItemView(FavoriteTimetableListItem item, View view) {
        TextView lineNameTextView = (TextView) view.findViewById(R.id.lineNameTextView);
        TextView startStationTextView = (TextView) view.findViewById(R.id.startStationNameTextView);
        TextView destinationStationTextView = (TextView) view.findViewById(R.id.destinationStationNameTextView);

        lineNameTextView.setText(item.getLineName());

        // The item's title is passed in as the departure station and its subtitle as the
        // destination; TimetableUiUtils turns each into styled text.
        Spannable departureStationText = TimetableUiUtils
                .getDepartureStationDescriptionForTimetableItem(getContext(), item.getTitle());
        startStationTextView.setText(departureStationText);

        Spannable destinationStationText = TimetableUiUtils
                .getDestinationStationDescriptionForTimetableItem(getContext(), item.getSubtitle());
        destinationStationTextView.setText(destinationStationText);

        return view;
    }
}
