/*
 * Hosts a station search screen. The intent extras choose which search fragment fills the content
 * area (favorite selection, widget station selection, selection with a returned result, or plain
 * search) and whether stations come from the network or the local station service. The matching
 * StationSearchManager is tied to the fragment and later becomes the action bar SearchView's query
 * listener. In network mode a NetworkConnectionAwareDelegate runs on resume and stops on pause; it
 * loads stations once a connection is reported and otherwise shows an error dialog whose neutral
 * button retries.
 */
package com.evvaria.android.ui.stations.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.base.NetworkConnectionAwareDelegate;
import com.evvaria.android.ui.settings.SelectFavoriteStationFragment;
import com.evvaria.android.ui.stations.AbstractStationsFragment;

public class StationsSearchActivity extends AbstractStandardActivity {

    private static final String LOG_TAG = "StationsSearchActivity";

    // Identifier for the fragment used to return the search results
    private static final String RESULTS_FRAGMENT_TAG = "stationsSearchResultF";

    public static final String EXTRA_SEARCH_STATIONS_FROM_API = "stationsFromApi";
    public static final String SELECT_FAVORITE_WATCH_ACTIVITY = "select_favorite_watch_activity";
    public static final String EXTRA_SELECT_STATION_FOR_WIDGET = "selectStationWidget";
    public static final String EXTRA_LINE_ID = "lineId";
    private NetworkConnectionAwareDelegate networkConnectionAwareDelegate;

    /**
     * Derived from whether EXTRA_SEARCH_STATIONS_FROM_API is present, not from its value, so the
     * extra set to false still selects network loading.
     */
    boolean loadStationsFromApi = false;
    private StationSearchManager stationSearchManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stations_search);
        AbstractStationsFragment stationsSearchFragment = null;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (null != extras) {
            // The flags are checked in order, so favorite selection wins over widget selection,
            // which wins over the result-returning fragment.
            if (extras.getBoolean(SELECT_FAVORITE_WATCH_ACTIVITY, false)) {
                stationsSearchFragment = SelectFavoriteStationFragment.newInstance(); // Select for favorite station
            }
            else if (extras.getBoolean(EXTRA_SELECT_STATION_FOR_WIDGET, false)){ // select Station for widget
                // A missing widget id falls back to 0.
                int widgetId = intent.getIntExtra(StationSearchForWidgetFragment.EXTRA_WIDGET_ID, 0);
                stationsSearchFragment = StationSearchForWidgetFragment.newInstance(widgetId);
            }
            else if(extras.getBoolean(EXTRA_SEARCH_STATIONS_FROM_API, false)) {
                stationsSearchFragment = StationSearchFragmentWithResult.startFragmentForResult();
            }
        }

        // No extras, or no flag set to true, gives the plain search fragment.
        if(null == stationsSearchFragment) {
            stationsSearchFragment = StationsSearchFragment.newInstance();
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The fragment goes into android.R.id.content under RESULTS_FRAGMENT_TAG, replacing
        // whatever fragment was there.
        fragmentTransaction.replace(android.R.id.content, stationsSearchFragment, RESULTS_FRAGMENT_TAG);
        fragmentTransaction.commit();

        // The same extra drives both the fragment choice and the loading mode, but the fragment
        // choice above reads its boolean value while this reads only its presence.
        loadStationsFromApi = intent.hasExtra(EXTRA_SEARCH_STATIONS_FROM_API);
        if(loadStationsFromApi) {
            String lineId = intent.getStringExtra(EXTRA_LINE_ID);
            stationSearchManager = StationSearchManagerProvider.getOnlineStationSearchManager(lineId);
            networkConnectionAwareDelegate = new NetworkConnectionAwareDelegate(new NetworkConnectionAwareDelegate.NetworkConnectionListener() {
                @Override
                public void onConnectionEstablished() {
                    // In network mode stations are fetched only after the delegate reports a
                    // connection.
                    stationSearchManager.loadAllStations();
                }

                @Override
                public void onConnectionFailed() {
                    MessageUtils.showErrorDialogWithClickListener(StationsSearchActivity.this, ConnectionUtils.getNoConnectionMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Only the neutral button, labelled with the retry string, starts a
                            // new connection attempt.
                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                dialogInterface.dismiss();
                                networkConnectionAwareDelegate.run();
                            }
                        }
                    }, R.string.retry);
                }
            });
        }
        else {
            stationSearchManager = StationSearchManagerProvider.getOfflineStationSearchManager();
            // Offline loading starts right away, as it does not need a connection.
            stationSearchManager.loadAllStations();
        }
        // Set after both branches so results go to this fragment; the network load in the other
        // branch only starts later, when onResume runs the delegate.
        stationSearchManager.setStationsFragment(stationsSearchFragment);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_stations_search, menu);

        // Get the SearchView and set the searchable configuration
        final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchMenuItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
        searchView.setIconifiedByDefault(false);
        // Query changes go straight to the manager, which filters and shows the results.
        searchView.setOnQueryTextListener(stationSearchManager);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.requestFocusFromTouch();
        searchView.setQueryHint(getString(R.string.search_station));

        // Recolours the text inside the SearchView to the action bar text colour.
        changeColorOfSearchViewText(searchView, App.getInstance().getResources().getColor(R.color.actionbar_text));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void changeColorOfSearchViewText(final ViewGroup root, final int color) {
        // Walks the view tree depth first, recursing into nested groups; EditText is tested before
        // TextView because it is a subclass, though both get the same colour.
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View v = root.getChildAt(i);
            if (v instanceof EditText) {
                final EditText editText = (EditText)v;
                editText.setTextColor(color);
            }
            else if (v instanceof TextView) {
                final TextView textView = (TextView)v;
                textView.setTextColor(color);
            }
            else if (v instanceof ViewGroup) {
                changeColorOfSearchViewText((ViewGroup)v, color);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delegate exists only in network mode, so both lifecycle calls are guarded by the
        // same flag.
        if(loadStationsFromApi) {
            networkConnectionAwareDelegate.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(loadStationsFromApi) {
            // Paired with run() in onResume.
            networkConnectionAwareDelegate.stop();
        }
    }
}
