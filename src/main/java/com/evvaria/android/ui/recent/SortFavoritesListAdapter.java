/*
 * Backs a drag-to-reorder, swipe-to-dismiss list that mixes favorite stations and favorite
 * timetables. The adapter keeps three lists in step: the mixed display list, and the station and
 * timetable model lists it was built from. It stores the caller's list objects, not copies, so
 * every reorder or removal here changes those lists directly. Touching a row's handle reports a
 * drag start through OnStartDragListener. The touch helper then calls onItemMove or onItemDismiss,
 * which edit the model list, then the display list, then notify the RecyclerView.
 */
package com.evvaria.android.ui.recent;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.model.FavoriteTimetableListItem;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.model.RecentStationListItem;
import com.evvaria.android.timetable.model.TimetableSelection;
import com.evvaria.android.ui.base.sorting.ItemTouchHelperAdapter;
import com.evvaria.android.ui.base.sorting.ItemTouchHelperViewHolder;
import com.evvaria.android.ui.base.sorting.OnStartDragListener;
import com.evvaria.android.ui.timetable.utils.TimetableUiUtils;

import java.util.Collections;
import java.util.List;

public class SortFavoritesListAdapter extends RecyclerView.Adapter<SortFavoritesListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * View type codes returned by getItemViewType and passed back into onItemMove.
     * onCreateViewHolder maps STATION_ITEM to the station layout and any other value to the
     * timetable layout.
     */
    public static final int STATION_ITEM = 0;
    public static final int TIMETABLE_ITEM = 1;
    /**
     * Mixed display list. The index arithmetic in onItemDismiss and onItemMove assumes every
     * station row comes before every timetable row, so display index i below stations.size() is
     * station i.
     */
    private final List<ListItemDeletable> mItems;
    private final OnStartDragListener mDragStartListener;
    private final List<RecentStation> stations;
    private final List<TimetableSelection> timetables;
    private Context context;

    public SortFavoritesListAdapter(
            final Context context,
            final List<ListItemDeletable> items,
            final List<RecentStation> modelItems,
            final List<TimetableSelection> timetables,
            final OnStartDragListener dragStartListener) {
        this.context = context;
        this.timetables = timetables;
        mDragStartListener = dragStartListener;
        mItems = items;
        this.stations = modelItems;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Layout and holder class are chosen from the same viewType, so the holder type always
        // matches the layout it wraps and the casts in onBindViewHolder hold.
        int layoutId = viewType == STATION_ITEM ? R.layout.list_item_sortable_image_right : R.layout.favorite_timetable_list_item_sortable;
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return viewType == STATION_ITEM ? new StationItemHolder(view) : new TimetableItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // With no items nothing is bound, including the drag handle listener.
        if (!mItems.isEmpty()) {
            if (holder instanceof StationItemHolder) {
                StationItemHolder stationItemHolder = (StationItemHolder) holder;
                stationItemHolder.titleView.setText(mItems.get(position).getTitle());
                stationItemHolder.subtitleView.setText(mItems.get(position).getSubtitle());
                stationItemHolder.imageView.setImageDrawable(mItems.get(position).getImageDrawable());
            } else {
                TimetableItemHolder timetableItemHolder = (TimetableItemHolder) holder;
                // The cast assumes every non-station row is a FavoriteTimetableListItem. Its title
                // is shown as the departure station text and its subtitle as the destination text.
                FavoriteTimetableListItem favoriteTimetableListItem = (FavoriteTimetableListItem) mItems.get(position);
                timetableItemHolder.getDepartureStationTextView()
                        .setText(TimetableUiUtils.getDepartureStationDescriptionForTimetableItem(context, favoriteTimetableListItem.getTitle()));
                timetableItemHolder.getDestinationStationTextView()
                        .setText(TimetableUiUtils.getDestinationStationDescriptionForTimetableItem(context, favoriteTimetableListItem.getSubtitle()));
                timetableItemHolder.getLineNameTextView()
                        .setText(favoriteTimetableListItem.getLineName());
            }
            // A drag starts only on ACTION_DOWN on the handle, not on the rest of the row.
            // Returning false leaves the touch event unconsumed.
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onItemDismiss(final int position) {
        // The station list uses the same index as the mixed list. A timetable's index is the
        // position minus the station count: position 5 with 3 stations removes timetable 2.
        ListItemDeletable listItemDeletable = mItems.get(position);
        // The model list is edited before mItems, so stations.size() is still correct when the
        // timetable index is computed.
        if (listItemDeletable instanceof RecentStationListItem) {
            stations.remove(position);
        } else {
            timetables.remove(position - stations.size());
        }
        // The display row is removed before notifyItemRemoved, so the RecyclerView sees the
        // smaller count when it asks again.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition, final int itemViewType) {
        // For example, with 3 stations, moving timetable rows from 4 to 5 swaps timetables 1 and
        // 2, then swaps display rows 4 and 5.
        if (itemViewType == STATION_ITEM) {
            Collections.swap(stations, fromPosition, toPosition);
        } else {
            Collections.swap(timetables, fromPosition - stations.size(), toPosition - stations.size());
        }
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        // A null display list yields zero rows instead of throwing.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        ListItemDeletable listItemDeletable = mItems.get(position);
        // Anything that is not a RecentStationListItem is treated as a timetable row.
        return listItemDeletable instanceof RecentStationListItem ? STATION_ITEM : TIMETABLE_ITEM;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final View handleView;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            handleView = itemView.findViewById(R.id.list_item_handle_layout);
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row while it is being dragged or swiped.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // A fully transparent background removes the highlight.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public static class StationItemHolder extends SortFavoritesListAdapter.ItemViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView imageView;

        public StationItemHolder(final View view) {
            super(view);

            titleView = (TextView) itemView.findViewById(R.id.list_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.list_item_subtitle);
            imageView = (ImageView) itemView.findViewById(R.id.list_item_image);
        }
    }

    public static class TimetableItemHolder extends SortFavoritesListAdapter.ItemViewHolder {
        private final TextView lineNameTextView;
        private final TextView departureStationTextView;
        private final TextView destinationStationTextView;

        public TimetableItemHolder(final View view) {
            super(view);

            this.lineNameTextView = (TextView) itemView.findViewById(R.id.lineNameTextView);
            this.departureStationTextView = (TextView) itemView.findViewById(R.id.startStationNameTextView);
            this.destinationStationTextView = (TextView) itemView.findViewById(R.id.destinationStationNameTextView);
        }

        public TextView getLineNameTextView() {
            return lineNameTextView;
        }

        public TextView getDepartureStationTextView() {
            return departureStationTextView;
        }

        public TextView getDestinationStationTextView() {
            return destinationStationTextView;
        }
    }
}
