/*
 * Station picker for a departures home-screen widget: the widget id arrives in the fragment
 * arguments, and tapping a station stores that station's reference id for the widget, broadcasts
 * an update to DeparturesWidgetProvider for that id, shows a confirmation toast and closes the
 * activity. Use newInstance so the arguments carry the id.
 */
package com.evvaria.android.ui.stations.search;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evvaria.android.R;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.ui.stations.departure.DeparturesWidgetProvider;

public class StationSearchForWidgetFragment extends StationsSearchFragment {

    public static final String EXTRA_WIDGET_ID = "widgetId";

    private int widgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(null != args) {
            // Without arguments widgetId stays 0.
            widgetId = args.getInt(EXTRA_WIDGET_ID);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final ListAdapter adapter = l.getAdapter();
        final StationListItem selectedStation = (StationListItem) adapter.getItem(position);
        sendResult(selectedStation);
    }

    private void sendResult(StationListItem stationListItem) {
        // launch update of appwidget
        DeparturesWidgetProvider.setStoredStationId(widgetId, stationListItem.getReferenceId());
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, getActivity(), DeparturesWidgetProvider.class);
        // Only this widget's id is listed, so the broadcast asks for no other widget instance to
        // update.
        int[] ids = {widgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        getActivity().sendBroadcast(intent);
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.settings_changed), Toast.LENGTH_LONG).show();
        // close activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().finishAffinity();
        } else {
            getActivity().finish();
        }
    }

    public static StationSearchForWidgetFragment newInstance(int widgetId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_WIDGET_ID,widgetId);
        StationSearchForWidgetFragment instance = new StationSearchForWidgetFragment();
        instance.setArguments(args);
        return instance;
    }
}
