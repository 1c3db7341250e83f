/*
 * Provides a station search screen that picks a station for a notification entry. The host
 * activity's intent supplies the entry being edited and a flag. When a station is clicked, the
 * fragment builds a new entry with that station and the previous interval. It then either returns
 * that entry at once as the activity result, or opens TimeIntervalActivity to choose an interval
 * first. In the second case onActivityResult receives the completed entry and returns it the same
 * way, finishing the activity.
 */
package com.evvaria.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.ui.stations.search.StationsSearchFragment;

public class SelectFavoriteStationFragment extends StationsSearchFragment {

    /**
     * Intent flag. When it is true, a station click returns immediately instead of opening the
     * interval screen.
     */
    public static final String EXTRA_RETURN_TO_TIME_INTERVAL = "return_to_time_interval";

    private boolean returnToTimeInterval = false;
    private NotificationListItem notificationListItem;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        returnToTimeInterval = getActivity().getIntent().getBooleanExtra(EXTRA_RETURN_TO_TIME_INTERVAL, false);
        // The intent must carry an entry under this key, because onListItemClick reads its time
        // interval.
        notificationListItem = (NotificationListItem) getActivity().getIntent().getSerializableExtra("notification_list_item");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final ListAdapter parent = l.getAdapter();
        StationListItem selectedStation = (StationListItem) parent.getItem(position);
        // Only the station changes. The interval from the incoming entry is carried over.
        notificationListItem = new NotificationListItem(selectedStation, notificationListItem.getTimeInterval());

        if (returnToTimeInterval) {
            sendResult(notificationListItem);
        } else {
            startTimeIntervalActivity();
        }
    }

    private void startTimeIntervalActivity() {
        Intent intent = new Intent(getActivity(), TimeIntervalActivity.class);
        // The same key is used by the intents in both directions, so each side reads what the
        // other wrote.
        intent.putExtra("notification_list_item", notificationListItem);
        // The request code must match the one checked in onActivityResult.
        startActivityForResult(intent, WatchSettingsActivity.REQUEST_CODE_TIME_INTERVAL);
    }

    private void sendResult(final NotificationListItem notificationListItem) {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("notification_list_item", notificationListItem);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        // The analytics event is logged just before the result is delivered and the activity
        // closes.
        FlurryAgent.logEvent("Station clicked");
        getActivity().finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the interval screen is cancelled, nothing is returned and the search screen stays
        // open.
        if (resultCode == Activity.RESULT_OK && requestCode == WatchSettingsActivity.REQUEST_CODE_TIME_INTERVAL) {
            NotificationListItem selectedNotificationListItem = (NotificationListItem) data.getSerializableExtra("notification_list_item");
            sendResult(selectedNotificationListItem);
        }
    }

    public static SelectFavoriteStationFragment newInstance() {
        // The fragment takes no arguments, so it gets an empty bundle, and all of its input comes
        // from the host activity's intent.
        Bundle arguments = new Bundle();
        SelectFavoriteStationFragment fragment = new SelectFavoriteStationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
