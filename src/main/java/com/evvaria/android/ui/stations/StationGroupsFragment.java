/*
 * Shows the station groups of one schedule and sends taps either to a departures screen or to the
 * hosting activity. On every start it asks the schedule database service for the groups, falling
 * back to a single "all stations" entry. Fewer than 30 entries get a plain adapter; 30 or more get
 * a letter-sectioned adapter, fast scroll and a count footer. The footer TextView is built in
 * onCreate and reused across starts, so it is always removed before it is added again. Station
 * items open DeparturesActivity with their details as extras, and other items go to the activity
 * if it implements the listener interface.
 */
package com.evvaria.android.ui.stations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Lists;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.list.ListItemAdapter;
import com.evvaria.android.ui.list.SeparatedListAdapter;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;

public class StationGroupsFragment extends AbstractScheduleFragment {

    /**
     * Callback for the hosting activity. onListItemClick calls it only when the activity
     * implements it; otherwise tapping a group just logs the event.
     */
    public interface StationGroupsFragmentItemClickedListener {
        public void showStations(final Schedule schedule, final int groupId, final String groupName);
    }

    private static final String LOG_TAG = "StationGroupsF";
    /**
     * Footer that shows the entry count. It is attached only while the sectioned adapter is in
     * use.
     */
    private TextView counterTextView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        counterTextView = createCounterView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Items are reloaded on every start, so the adapter, footer and fast-scroll setting are
        // rebuilt each time the fragment becomes visible.
        loadAndShowItems();
        FlurryAgent.logEvent("Station group list shown");
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    private void loadAndShowItems() {
        showItems(loadItems());
    }

    private void showItems(final ListItem[] listItems) {
        ListAdapter listAdapter;
        // For example, 12 groups get a plain list with no footer and fast scroll off, while 30 or
        // more get letter sections, the count footer and fast scroll.
        if (listItems.length < 30) {
            listAdapter = new ListItemAdapter(getActivity(), listItems, R.layout.list_item);
            // A previous start may have taken the sectioned branch, so its footer has to come off
            // here.
            getListView().removeFooterView(counterTextView);
            getListView().setFastScrollEnabled(false);
        } else {
            // The sectioned array built from listItems is what SeparatedListAdapter receives; the
            // inner ListItemAdapter is constructed without the item array.
            final Object[] navItems = AbstractStationsFragment.addLetterSections(listItems);
            final ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.list_item);
            listAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_item, navItems, adapter);
            // The footer has no data and is not selectable, so tapping it never reaches
            // onListItemClick. An earlier start may have added it already.
            getListView().removeFooterView(counterTextView);
            getListView().addFooterView(counterTextView, null, false);
            setCounterViewText(listItems.length);
            getListView().setFastScrollEnabled(true);
        }
        // The footer changes are made before the adapter is set, which older ListView versions
        // require for addFooterView.
        setListAdapter(listAdapter);
    }

    private ListItem[] loadItems() {
        final Schedule schedule = getSchedule();
        ListItem[] navigationItems = null;
        final boolean hasGroups = schedule.hasGroups();
        if (hasGroups) {
            navigationItems = App.getInstance().getScheduleDatabaseService().getStationGroups(schedule);
        }
        // The short-circuit keeps navigationItems.length from being read while the array is still
        // null because the schedule has no groups. The fallback entry has id -1, so tapping it
        // passes groupId -1 to the listener.
        if (!hasGroups || navigationItems.length == 0) {
            ListItem allStations = new ListItem(-1, getString(R.string.all_stations));
            navigationItems = new ListItem[] { allStations };
        }
        return navigationItems;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final ListAdapter parent = l.getAdapter();
        final ListItem item = (ListItem) parent.getItem(position);
        // The list is typed as ListItem, so station items can appear in it; they skip the group
        // step and open departures directly.
        if (item instanceof StationListItem) {
            final StationListItem stationListItem = (StationListItem) item;
            final int stationId = stationListItem.getId();
            final String stationReferenceId = stationListItem.getReferenceId();
            final String stationName = stationListItem.getTitle();
            final String stationCity = stationListItem.getSubtitle();
            final int nearbyStationsRadius = stationListItem.getNearbyStationRadius();
            final boolean hasCompleteSchedule = stationListItem.hasCompleteSchedule();

            final Intent intent = new Intent(getActivity(), DeparturesActivity.class);
            intent.putExtra("evvaria.schedules", getSchedules().toScheduleDbNames());
            intent.putExtra("evvaria.stationId", stationId);
            intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
            intent.putExtra("evvaria.stationName", stationName);
            intent.putExtra("evvaria.stationCity", stationCity);
            intent.putExtra("evvaria.nearbyStationRadius", nearbyStationsRadius);
            intent.putExtra("evvaria.stationHasCompleteSchedule", hasCompleteSchedule);
            startActivity(intent);
        } else {
            final int groupId = item.getId();
            final String groupName = item.getTitle();

            final Activity activity = getActivity();
            if (activity instanceof StationGroupsFragmentItemClickedListener) {
                final StationGroupsFragmentItemClickedListener stationGroupsFragmentItemClickedListener = (StationGroupsFragmentItemClickedListener) activity;
                stationGroupsFragmentItemClickedListener.showStations(getSchedule(), groupId, groupName);
            }
        }
        // Logged for every tap, whether on a station or on a group.
        FlurryAgent.logEvent("Station group clicked");
    }

    private TextView createCounterView() {
        final TextView counterTextView = new TextView(getActivity());
        counterTextView.setTextAppearance(getActivity(), R.style.list_item_footer_title);
        counterTextView.setGravity(Gravity.CENTER);
        // The padding values are in pixels, not density-independent units.
        counterTextView.setPadding(4, 15, 4, 20);
        return counterTextView;
    }

    private void setCounterViewText(final int count) {
        // For example, 42 items produce "42", a space, and then the locations string.
        counterTextView.setText(count + " " + getString(R.string.locations));
    }

    public static StationGroupsFragment newInstance(final Schedule schedule) {
        final Bundle bundle = new Bundle();
        // Only the schedule URL is stored, as a one-element list under the same key that
        // StationsFragment uses.
        bundle.putStringArrayList("evvaria.schedules", Lists.newArrayList(schedule.getUrl()));
        final StationGroupsFragment sgf = new StationGroupsFragment();
        sgf.setArguments(bundle);
        return sgf;
    }
}
