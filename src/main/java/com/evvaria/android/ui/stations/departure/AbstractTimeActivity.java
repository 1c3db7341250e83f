/*
 * Base screen for one station's timetable list. It keeps the station identity read from the
 * launching intent, whether times show as relative or absolute, and the actions in the options
 * menu. onCreate reads the extras and opens the default shared preferences. Each onResume reloads
 * the stored time mode and passes it to listAdapter if the two differ. changeTimeFormat flips the
 * mode and refreshes the list and menu, and onPause writes the mode back under "time_format" only
 * after such a user change. forceAbsoluteTime from the intent overrides both the stored and the
 * toggled mode to absolute. The tickets entry is offered only when the schedule's network has a
 * ticket app.
 */
package com.evvaria.android.ui.stations.departure;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.model.TicketApp;
import com.evvaria.android.ui.TicketingAppStarter;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.stations.AbstractScheduleActivity;
import com.evvaria.android.ui.stations.search.StationsSearchActivity;

/**
 * The scroll listener only records that the user touched the list; onScroll does nothing.
 */
public abstract class AbstractTimeActivity extends AbstractScheduleActivity implements AbsListView.OnScrollListener {

    /**
     * Assigned in onCreate and read by loadTimeMode and onPause, so both rely on onCreate having
     * run first, which the activity lifecycle ensures.
     */
    protected SharedPreferences sharedPreferences;

    /**
     * True shows times as relative. It is recomputed from preferences on every resume and is false
     * whenever forceAbsoluteTime is set.
     */
    protected boolean timeModeRelative;

    /**
     * Set only by changeTimeFormat on a screen not forced to absolute times. Nothing here resets
     * it, so after the first toggle every later pause of this instance saves the mode again.
     */
    private boolean timeModeChanged;

    /**
     * Read once from the intent extras; while true, both loadTimeMode and changeTimeFormat yield
     * absolute times.
     */
    protected boolean forceAbsoluteTime;

    /**
     * Intent extra keys; onCreate here reads only the station id, the reference id and the
     * absolute-times flag.
     */
    public static final String INTENT_EXTRAS_KEY_STATION_ID = "evvaria.stationId";

    public static final String INTENT_EXTRAS_KEY_STATION_REFERENCE_ID = "evvaria.stationReferenceId";

    public static final String INTENT_EXTRAS_KEY_STATION_CITY = "evvaria.stationCity";

    public static final String INTENT_EXTRAS_KEY_STATION_NAME = "evvaria.stationName";

    public static final String INTENT_EXTRAS_KEY_REAL_TIME_TRIP_URL = "evvaria.realTimeTripUrl";

    public static final String INTENT_EXTRAS_KEY_FORCE_ABSOLUTE_TIMES = "evvaria.absoluteTimes";

    /**
     * Stays -1 when the intent has no station id extra.
     */
    protected int stationId;

    /**
     * Handed to the ticketing app as the value of its departure station parameter.
     */
    protected String stationReferenceId;

    protected String stationCity;

    protected String stationName;

    protected AbsListView navigationView;

    /**
     * The adapter responsible for displaying the list. It contains the logic
     * surrounding the formatting of list items
     */
    protected AbstractTimeListItemAdapter<?> listAdapter;

    /**
     * Indicates whether the station has been added to favorites
     */
    private boolean addedToFavorites = false;

    /**
     * Set once the user has scrolled the list
     */
    protected boolean userScrolledList = false;

    /**
     * Returns true for the search, locate-me, time-format and tickets ids; any other id goes to
     * the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            Intent intent = new Intent(this, StationsSearchActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.action_locate_me) {
            HomeActivity.showLocateMe(this);
        } else if (itemId == R.id.action_time_format) {
            changeTimeFormat();
        } else if (itemId == R.id.action_tickets) {
            startTicketsActivity();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Walks schedule, then network, then ticket app, and does nothing if any of them is null. It
     * builds the intent from the ticket app's package, action and parameter name plus this
     * station's reference id, and hands it to the starter only when buildIntent returns non-null.
     */
    protected void startTicketsActivity() {
        Network network = findNetwork();
        if (network != null) {
            TicketApp ticketApp = network.getTicketApp();
            if (ticketApp != null) {
                App app = App.getInstance();
                TicketingAppStarter ticketingAppStarter = app.getTicketingAppStarter();
                String packageName = ticketApp.getPackageName();
                String marketUrl = ticketingAppStarter.getMarketUrlForPackage(packageName);
                Intent intent = ticketingAppStarter.buildIntent(
                        this,
                        packageName,
                        ticketApp.getAction(),
                        ticketApp.getDepartureStationParameterName(),
                        stationReferenceId,
                        marketUrl);
                if (intent != null) {
                    ticketingAppStarter.startTicketingIntentOrShowDialog(this, intent, marketUrl);
                }
            }
        }
    }

    /**
     * Returns null both when no schedule is loaded yet and when the schedule has no network.
     */
    private Network findNetwork() {
        Schedule schedule = getSchedule();
        Network network = null;
        if (schedule != null) {
            network = schedule.getNetwork();
        }
        return network;
    }

    /**
     * The time-format item shows the mode a tap switches to: in relative mode it offers absolute,
     * and the reverse. The menu must contain that item, since its lookup result is used without a
     * check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemTimeFormat = menu.findItem(R.id.action_time_format);
        menuItemTimeFormat.setIcon(timeModeRelative ? R.drawable.ic_action_time_dark :
                R.drawable.ic_action_time_relative_dark
        );
        menuItemTimeFormat.setTitle(timeModeRelative ? R.string.time_format_absolute :
                R.string.time_format_relative
        );
        MenuItem menuItemTickets = menu.findItem(R.id.action_tickets);
        // The tickets item may be missing from the inflated menu. When it is present, its
        // visibility follows shouldDisplayTicketsLink on every menu preparation.
        if (menuItemTickets != null) {
            if (shouldDisplayTicketsLink()) {
                menuItemTickets.setVisible(true);
            } else {
                menuItemTickets.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The rate at which the data will be refreshed automatically
     */
    protected static final int FETCH_DATA_INTERVAL = 60 * 1000; // every 60 seconds

    private static final String LOG_TAG = "ATimeActivity";

    /**
     * The launching intent must carry extras, because they are read without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        stationId = extras.getInt(INTENT_EXTRAS_KEY_STATION_ID, -1);
        stationReferenceId = extras.getString(INTENT_EXTRAS_KEY_STATION_REFERENCE_ID);
        // Defaults to false, so the user's stored mode applies unless the caller asks otherwise.
        forceAbsoluteTime = extras.getBoolean(INTENT_EXTRAS_KEY_FORCE_ABSOLUTE_TIMES, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * True only when a loaded schedule has a network whose ticket app is non-null.
     */
    private boolean shouldDisplayTicketsLink() {
        Network network = findNetwork();
        return network != null && network.getTicketApp() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up a mode saved by another time screen's onPause while
        // this one was in the background.
        loadTimeMode();

        // Update time mode of the list
        if (listAdapter != null) {
            // The adapter is refreshed only on a real mismatch, which avoids a redraw on every
            // resume.
            if (listAdapter.isTimeModeRelative() != this.timeModeRelative) {
                listAdapter.setTimeModeRelative(this.timeModeRelative);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The new mode is computed as !old && !forced. Unforced, false becomes true and true becomes
     * false. When forced, it stays false and timeModeChanged stays false, so nothing is saved.
     */
    public void changeTimeFormat() {
        // set Flag
        timeModeRelative = !timeModeRelative && !forceAbsoluteTime;
        // A screen forced to absolute times changes nothing the user stored.
        timeModeChanged = !forceAbsoluteTime;

        // update adapter
        if (listAdapter != null) {
            // change time representation in list view
            listAdapter.setTimeModeRelative(timeModeRelative);
            // Redraws the visible rows so they use the new representation.
            listAdapter.notifyDataSetChanged();
        }

        // log event
        logTimeModeChangedEvent();

        //update menu
        invalidateOptionsMenu();
    }

    /**
     * Records each toggle as one Flurry event. It is protected, so subclasses may replace the
     * logging.
     */
    protected void logTimeModeChangedEvent() {
        FlurryAgent.logEvent("Switched time representation format");
    }

    /**
     * Any scroll state change, idle included, sets the flag, and nothing here clears it again.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        userScrolledList = true;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // nothing to do
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The mode is stored as the string "true" or "false" because loadTimeMode reads it back
        // with Boolean.valueOf. commit writes synchronously before the pause completes.
        if (timeModeChanged == true) {
            // if we change time representation, we need notify system that this
            // change should continue to be active when user restarts application.
            // Change is remembered in the shared preferences
            SharedPreferences.Editor sharedPrefEditor = this.sharedPreferences.edit();
            sharedPrefEditor.putString("time_format", String.valueOf(this.timeModeRelative));
            sharedPrefEditor.commit();
        }
    }

    /**
     * When the key is absent, the configured default is used as the string "true" or "false". Any
     * stored text other than a case-insensitive "true" parses as false. Example: stored "true"
     * with forceAbsoluteTime false gives relative; with it true, absolute.
     */
    private void loadTimeMode() {
        Boolean defaultTimeModeRelative = Configuration.isDefaultTimeModeRelative() ? true : false;
        String timeFormat = sharedPreferences.getString("time_format", defaultTimeModeRelative.toString());
        Boolean storedTimeFormat = Boolean.valueOf(timeFormat);

        timeModeRelative = (storedTimeFormat && !forceAbsoluteTime) ? true : false;
    }
}
