/*
 * Lists the stations of one group within one schedule. newInstance stores the schedule URL, the
 * group id and the group name as arguments. onCreate copies the id and name into fields, and the
 * loadItems override then queries the schedule database service for that group's stations.
 */
package com.evvaria.android.ui.stations;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Lists;
import com.evvaria.android.App;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.network.model.Schedule;

public class StationsFragment extends AbstractStationsFragment {
    private static final String LOG_TAG = "StationsFragment";
    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    public static final String ARG_GROUP_ID = "arg_gr_id";
    public static final String ARG_GROUP_NAME = "arg_gr_name";

    private int groupId;
    private String groupName;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // getArguments() must be non-null, so the fragment has to be built through newInstance. A
        // missing id key yields 0 and a missing name yields null.
        groupId = args.getInt(ARG_GROUP_ID);
        groupName = args.getString(ARG_GROUP_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("Stations list shown");
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public StationListItem[] loadItems() {
        final Schedule schedule = getSchedule();
        // groupId is passed to the database service unchanged, including the -1 carried by the
        // group list's fallback entry.
        final StationListItem[] items = App.getInstance().getScheduleDatabaseService().getStations(schedule, groupId, false);
        return items;
    }

    public static StationsFragment newInstance(final Schedule schedule, final int groupId, final String groupName) {
        final Bundle bundle = new Bundle();
        // Uses the same schedules key as StationGroupsFragment, so both fragments receive their
        // schedule the same way.
        bundle.putStringArrayList("evvaria.schedules", Lists.newArrayList(schedule.getUrl()));
        bundle.putInt(ARG_GROUP_ID, groupId);
        bundle.putString(ARG_GROUP_NAME, groupName);
        final StationsFragment stationsFragment = new StationsFragment();
        stationsFragment.setArguments(bundle);
        return stationsFragment;
    }
}
