/*
 * Backs a list of hour rows, where each item maps an hour to that hour's departures. getView binds
 * each row either collapsed, as the padded hour plus one line of all departures, or expanded, as
 * the hour plus a grid of departures with its own ArrayAdapter and click listener. The selection
 * fields are shared across calls: updateItemAtPosition records a tap, and the change only appears
 * when getView runs again for that row. updateData swaps the whole data set but leaves the
 * selection index as it was.
 */
package com.evvaria.android.ui.timetable;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.ui.timetable.model.DepartureViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DeparturesListAdapter extends ArrayAdapter<Map.Entry<Integer, List<DepartureViewModel>>> {

    private static final String LOG_TAG = "DeparturesListAdapter";

    private int resource;
    private LayoutInflater inflater;
    /**
     * Zero-based index of the expanded row; -1 matches no position, so every row collapses.
     */
    private int selectedPosition = -1;
    /**
     * Set when the already expanded row is tapped again; the next getView of that row collapses it
     * and clears both fields.
     */
    private boolean resetSelectedPosition = false;
    /**
     * The row at this index gets the brand colour on its hour labels, but only while
     * selectCurrentHourPosition is true.
     */
    private int currentHourPosition = 0;
    private boolean selectCurrentHourPosition = false;

    /**
     * These view fields hold the views of whichever row getView bound last and are overwritten on
     * every call, so they are only meaningful inside the current getView.
     */
    private LinearLayout collapsedLayout;

    private CardView cardlayout;

    private TextView hourTextViewExpanded;
    private TextView hourTextViewCollapsed;
    private TextView minutesTextView;
    private MeasureAwareGridView gridView;
    /**
     * Handed to each departures grid only when that grid's adapter is first created, so it must be
     * set before rows expand; grids that already have an adapter keep the old listener.
     */
    private AdapterView.OnItemClickListener itemClickListener;


    /**
     * Every constructor stores the row layout, which getView inflates, and calls init so that the
     * inflater exists before the first getView.
     */
    public DeparturesListAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
        this.resource = resource;
        init();
    }

    public DeparturesListAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.resource = resource;
        init();
    }

    public DeparturesListAdapter(@NonNull Context context, @LayoutRes int resource,
                                 @IdRes int textViewResourceId, @NonNull List<Map.Entry<Integer, List<DepartureViewModel>>> objects) {
        super(context, resource, textViewResourceId, objects);
        this.resource = resource;
        init();
    }

    public DeparturesListAdapter(@NonNull Context context, @LayoutRes int resource,
                                 @IdRes int textViewResourceId, @NonNull Map.Entry<Integer, List<DepartureViewModel>>[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.resource = resource;
        init();
    }

    public DeparturesListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Map.Entry<Integer, List<DepartureViewModel>>> objects) {
        super(context, resource, objects);
        this.resource = resource;
        init();
    }

    public DeparturesListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull Map.Entry<Integer, List<DepartureViewModel>>[] objects) {
        super(context, resource, objects);
        this.resource = resource;
        init();
    }

    /**
     * Takes the LayoutInflater from the adapter's context; getView depends on it whenever no
     * recycled row is passed in.
     */
    private void init() {
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view;

        if (convertView != null) {
            // reuse the view
            view = convertView;
        } else {
            // inflate the view
            view = inflater.inflate(resource, parent, false);
        }

        // The lookups repeat on every call because a recycled row may come from any position, and
        // the shared fields must point at this row's views.
        collapsedLayout = (LinearLayout) view.findViewById(R.id.timetableDeparturesCollapsedLayout);
        cardlayout = (CardView) view.findViewById(R.id.timetableDepartureCardLayout);
        hourTextViewExpanded = (TextView) view.findViewById(R.id.departureHourTextViewExpanded);
        hourTextViewCollapsed = (TextView) view.findViewById(R.id.departureHourTextViewCollapsed);
        minutesTextView = (TextView) view.findViewById(R.id.departureMinutesTextView);
        gridView = (MeasureAwareGridView) view.findViewById(R.id.departuresGridView);

        //let us try one column per departure of this hour
        final int itemsCount = getItem(position).getValue().size();
        // Uses one column per departure, capped at three: 2 departures give 2 columns, and 7 give
        // 3 columns across 3 rows.
        int numberOfGridColumns = itemsCount < 3 ? itemsCount : 3;
        gridView.setNumColumns(numberOfGridColumns);


        final Map.Entry<Integer, List<DepartureViewModel>> item = getItem(position);
        final List<DepartureViewModel> departuresList = item.getValue();

        final String hourString = getHourString(item.getKey());
        final String minuteString = getMinutesArrayString(departuresList);

        // The selected row collapses if its reset flag is set and expands otherwise, and every
        // other row collapses. Tapping row 4 twice sets selectedPosition to 4 (expand), then sets
        // the flag (collapse, back to -1), so a third tap expands it again.
        if (selectedPosition == position) {
            if (resetSelectedPosition) {
                //let us reset the position else we would call
                //expand layout the next time if we click on the same row
                collapseLayout(collapsedLayout, cardlayout, hourTextViewCollapsed, minutesTextView, hourString, minuteString);
                resetSelectedPosition();
            } else {
                expandLayout(collapsedLayout, cardlayout, hourTextViewExpanded, gridView, departuresList, hourString);
            }
        } else {
            collapseLayout(collapsedLayout, cardlayout, hourTextViewCollapsed, minutesTextView, hourString, minuteString);
        }

        // Both hour labels are coloured because which one shows depends on the state; the else
        // branch restores the accent colour so a recycled row does not keep the brand highlight.
        if (selectCurrentHourPosition && currentHourPosition == position) {
            hourTextViewCollapsed.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand));
            hourTextViewExpanded.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand));
        } else {
            hourTextViewCollapsed.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent));
            hourTextViewExpanded.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent));
        }

        Log.d(LOG_TAG, "For hour " + String.valueOf(item.getKey()) + "found " + departuresList.size() + "departures");
        return view;
    }

    private void resetSelectedPosition() {
        this.resetSelectedPosition = false;
        this.selectedPosition = -1;
    }

    /**
     * Fills the one-line view and hides the card, so only one of the two layouts is ever visible
     * for a row.
     */
    private void collapseLayout(LinearLayout collapsedLayout, CardView cardlayout, TextView hourTextViewCollapsed,
                                TextView minutesTextView, String hourString, String minuteString) {
        hourTextViewCollapsed.setText(hourString);
        minutesTextView.setText(minuteString);
        cardlayout.setVisibility(View.GONE);
        collapsedLayout.setVisibility(View.VISIBLE);
    }

    private void expandLayout(LinearLayout collapsedLayout, CardView cardlayout, TextView hourTextViewExpanded,
                              MeasureAwareGridView gridView, List<DepartureViewModel> departuresList, String hourString) {
        hourTextViewExpanded.setText(hourString);
        // The cast holds because this method is the only place in the file that sets the grid's
        // adapter.
        ArrayAdapter<DepartureViewModel> arrayAdapter = (ArrayAdapter<DepartureViewModel>) gridView.getAdapter();

        // On first expansion the adapter gets a copy of the list, so the later clear() and
        // addAll() change only that copy and never the entry's own list.
        if (arrayAdapter == null) {
            final List<DepartureViewModel> departureViewModels = new ArrayList<>(departuresList);
            arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.departure_grid_item, R.id.departureGridItem, departureViewModels);
            gridView.setAdapter(arrayAdapter);
            gridView.setOnItemClickListener(itemClickListener);
        } else {
            // A recycled row's grid may still show another hour's departures, so its contents are
            // fully replaced before it is shown.
            arrayAdapter.clear();
            arrayAdapter.addAll(departuresList);
            arrayAdapter.notifyDataSetChanged();
            gridView.invalidate();
        }
        cardlayout.setVisibility(View.VISIBLE);
        collapsedLayout.setVisibility(View.GONE);
    }

    /**
     * Animates the next layout change inside the given group; the annotation marks it as needing
     * API 19.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void transitionOnItemClick(ViewGroup view) {
        TransitionManager.beginDelayedTransition(view);
    }

    /**
     * Joins each departure's toString() and appends three spaces after every one, so departures A
     * and B give "A   B   ". trimToSize only shrinks the buffer and keeps the trailing spaces; an
     * empty list gives "".
     */
    @NonNull
    private String getMinutesArrayString(List<DepartureViewModel> minuteList) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < minuteList.size(); i++) {
            final DepartureViewModel departureViewModel = minuteList.get(i);
            final String departureViewModelStr = departureViewModel.toString();
            sb.append(departureViewModelStr);
            sb.append("   ");
        }
        sb.trimToSize();
        return sb.toString();
    }

    /**
     * Toggles the selection: the same position requests a collapse, while a different position
     * moves the selection and leaves the old row to collapse on its next getView.
     */
    public void updateItemAtPosition(int position) {
        if (selectedPosition == position) {
            resetSelectedPosition = true;
        } else {
            this.selectedPosition = position;
        }
    }

    /**
     * Pads single-digit hours to two characters, so 7 becomes "07" and 14 stays "14".
     */
    private String getHourString(int hour) {

        if (hour < 10) {
            return "0" + String.valueOf(hour);
        } else {
            return String.valueOf(hour);
        }
    }

    public void setOnDepartureClickListener(AdapterView.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    /**
     * Replaces every entry and notifies the list; selectedPosition stays unchanged, so it then
     * points at whatever entry now sits at that index.
     */
    public void updateData(Collection<Map.Entry<Integer, List<DepartureViewModel>>> updatedData) {
        clear();
        addAll(updatedData);
        notifyDataSetChanged();
    }
}
