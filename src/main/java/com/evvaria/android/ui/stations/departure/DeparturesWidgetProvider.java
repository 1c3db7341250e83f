/*
 * Drives a home-screen departures widget: each refresh reads the station reference stored for the
 * widget id, finds the first active schedule that knows that station, loads departures from the
 * local schedule database and renders up to five rows into RemoteViews. When real-time data is
 * enabled, the first pass also starts a background server request, and its success callback
 * re-enters updateWidget with the server result. That result replaces the database departures if
 * it is non-empty. The refresh button broadcasts back to this provider, which then re-runs the
 * update for every widget id of this provider class. The chosen station is kept in shared
 * preferences under a key built from a prefix and the widget id.
 */
package com.evvaria.android.ui.stations.departure;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.util.concurrent.FutureCallback;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.schedule.DeparturesFromServer;
import com.evvaria.android.service.schedule.BasicScheduleDatabaseService;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

public class DeparturesWidgetProvider extends AppWidgetProvider {

    /**
     * Prefix of the preference key, so widget 7 stores its station reference under "widget_7".
     */
    public static final String STORED_STATION_PREFERENCES_KEY = "widget_";

    /**
     * Custom broadcast action placed on the refresh button's intent and matched in onReceive.
     */
    private static final String REFRESH_CLICKED = "evvariaRefreshC";

    private static final String LOG_TAG = "DeparturesWidgetPro";

    /**
     * Formats the "updated" time shown on the widget as 24-hour hours and minutes.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Each widget is updated on its own with no server data yet, so each may start its own
        // server request.
        for (final int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, false, null);
        }
    }

    /**
     * Builds departures for one widget and renders them at once, so the widget first shows
     * database data and may be redrawn later. The departuresFromServerRetrieved flag stops the
     * callback pass from starting another server fetch, and departuresFromServer carries that
     * fetch's result.
     */
    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
            boolean departuresFromServerRetrieved, DeparturesFromServer departuresFromServer) {
        final String referenceId = getStoredStationId(appWidgetId);
        Log.i(LOG_TAG, "Updating widget " + appWidgetId + ", station " + referenceId);
        final String stationName;
        DepartureListItem[] departuresFromDb = null;
        DepartureListItem[] departures = null;

        // Truncated to whole minutes; the same value feeds the schedule lookup, the database and
        // server queries, the "updated" label and the minute countdown.
        long timestamp = TimeUtils.getTimeWithoutSeconds(System.currentTimeMillis());
        // Null when no station is stored for this widget or no active schedule contains it.
        final BasicSchedule schedule = getSchedule(referenceId, timestamp);
        // Station in database and schedule available?
        if (schedule != null) {
            int stationId = getStationId(schedule, referenceId);
            // -1 means the schedule has no such station; then no database departures are loaded
            // and the station name is left empty.
            if (stationId != -1) {
                // Get departures from database
                departuresFromDb = getDeparturesFromDb(timestamp, stationId, schedule);

                // Get station name
                stationName = App.getInstance().getScheduleDatabaseService().getStationName(schedule, stationId);
            } else {
                // Schedule in database, but not this station
                stationName = "";
            }
            // A non-null value means this is the callback pass, so no new request is made; if the
            // server returned null, the retrieved flag still prevents a second request.
            if (departuresFromServer == null) {
                boolean realTimeEnabled = isRealTimeEnabled();
                // Get departures from server
                if (realTimeEnabled && !departuresFromServerRetrieved) {
                    // Get the departures asynchronous
                    App.getInstance().getDispatcher()
                            .execute(new Callable<DeparturesFromServer>() {
                                @Override
                                public DeparturesFromServer call() throws Exception {
                                    // Runs on the dispatcher's thread and reuses the first pass's
                                    // timestamp, so the server query starts at the same minute as
                                    // the database query.
                                    return getDeparturesFromServer(schedule, referenceId, timestamp);
                                }
                            }).resultTo(new FutureCallback<DeparturesFromServer>() {
                                @Override
                                public void onSuccess(DeparturesFromServer departuresFromServer) {
                                    // Second pass: the schedule and database departures are looked
                                    // up again with a fresh timestamp before the server result is
                                    // merged in.
                                    updateWidget(context, appWidgetManager, appWidgetId, true, departuresFromServer);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    // On failure the widget keeps the database-only rendering from
                                    // the first pass.
                                    Log.e(LOG_TAG, "Error getting departures from server", t);
                                }
                            });
                }
            }
            // Combine (merge) departures from server and database
            departures = mergeDepartures(departuresFromDb, departuresFromServer);
        } else {
            stationName = "";
        }

        // Still null when no schedule was found, or when neither the database nor the server
        // produced an array.
        if (departures == null) {
            // Don't break the following code, create an empty array
            departures = new DepartureListItem[0];
        }
        Log.i(LOG_TAG, "Widget " + appWidgetId + " departures " + departures.length);
        updateWidget(context, appWidgetManager, referenceId, stationName, departures, appWidgetId, timestamp);

    }

    /**
     * Returns the first active schedule, in list order, that has a station id for the reference;
     * null for a null reference, a null list or no match.
     */
    private BasicSchedule getSchedule(final String referenceId, long timestamp) {
        BasicSchedule schedule = null;
        // Check if we know the active schedules
        if (referenceId != null) {
            final List<Schedule> activeSchedules = App.getInstance().getScheduleManager().getActiveSchedules(timestamp);

            if (activeSchedules != null) {
                final BasicScheduleDatabaseService scheduleDatabaseService = App.getInstance()
                        .getScheduleDatabaseService();
                for (Schedule aSchedule : activeSchedules) {
                    int stationId = scheduleDatabaseService.getStationId(aSchedule, referenceId);
                    if (stationId != -1) {
                        schedule = aSchedule;
                        break;
                    }
                }
            }
        }
        return schedule;
    }

    private int getStationId(BasicSchedule schedule, String referenceId) {
        BasicScheduleDatabaseService scheduleDatabaseService = App.getInstance().getScheduleDatabaseService();
        int stationId = scheduleDatabaseService.getStationId(schedule, referenceId);
        return stationId;
    }

    /**
     * Asks for the next 30 minutes first; if that yields fewer than 5 departures, the number of
     * rows the widget shows, it queries again over 120 minutes. For example, 3 departures in 30
     * minutes triggers the wider query.
     */
    private DepartureListItem[] getDeparturesFromDb(long timestamp, int stationId, BasicSchedule schedule) {
        BasicScheduleDatabaseService scheduleDatabaseService = App.getInstance().getScheduleDatabaseService();

        int timeAfterInMinutes = 30;

        DepartureListItem[] departures = scheduleDatabaseService.getDepartures(schedule, stationId, timestamp, -1,
                timeAfterInMinutes, schedule.getFrom(), schedule.getTo());

        if (departures.length < 5) {
            // Get departures for the next 120 minutes
            timeAfterInMinutes = 120;
            departures = scheduleDatabaseService.getDepartures(schedule, stationId, timestamp, -1,
                    timeAfterInMinutes, schedule.getFrom(), schedule.getTo());
        }
        return departures;
    }

    /**
     * Returns null when the request URL is malformed. The cast to Schedule holds because
     * getSchedule only returns elements of the active Schedule list.
     */
    private DeparturesFromServer getDeparturesFromServer(BasicSchedule schedule, final String referenceId, long timestamp) {
        DeparturesFromServer result = null;
        try {
            // Get departures from server
            result = App.getInstance().getDeparturesService()
                    .getRealTimeDepartures((Schedule) schedule, referenceId, timestamp, 0, 90);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error getting real-time departures", e);
        }
        return result;
    }

    /**
     * Server departures win whenever they are non-empty; a null or empty server list falls back to
     * the database array, which may itself be null.
     */
    private DepartureListItem[] mergeDepartures(DepartureListItem[] departuresFromDb,
            DeparturesFromServer departuresFromServer) {
        DepartureListItem[] departures = null;
        if (departuresFromServer != null) {
            departures = departuresFromServer.getDepartures();
        }
        if (departures == null || departures.length == 0) {
            // Departures not from server? Hopefully we have the departures from the database
            departures = departuresFromDb;
        }
        return departures;
    }

    /**
     * Wires the button intents, fills the rows, then shows either the no-station prompt, the empty
     * message or just the list.
     */
    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final String referenceId,
            final String stationName, DepartureListItem[] departures, final int appWidgetId, long timestamp) {

        // Create intent for station select button on the widget
        Intent settingsIntent = new Intent(context, DeparturesWidgetConfigureActivity.class);
        settingsIntent.putExtra("widgetId", appWidgetId);
        settingsIntent.putExtra("selectStationWidget", true);
        // Using the widget id as request code gives each widget its own PendingIntent, and
        // FLAG_CANCEL_CURRENT replaces an older one so the extras carry the current widget id.
        final PendingIntent pendingSettingsIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Get the layout for the App Widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_departures);
        views.setOnClickPendingIntent(R.id.widgetSettingsButton, pendingSettingsIntent);
        views.setOnClickPendingIntent(R.id.widgetRefreshButton, getPendingSelfIntent(context, REFRESH_CLICKED));
        // The select-station button and the settings button open the same configuration activity.
        views.setOnClickPendingIntent(R.id.widgetSelectStationButton, pendingSettingsIntent);

        updateView(views, stationName, departures, timestamp);

        // Without a stored station the prompt is shown and the empty message hidden; the rows are
        // already invisible because departures is empty.
        if (referenceId == null) {
            views.setViewVisibility(R.id.widgetNoStationContainer, View.VISIBLE);
            views.setViewVisibility(R.id.widgetEmptyContainer, View.GONE);

        } else {
            views.setViewVisibility(R.id.widgetNoStationContainer, View.GONE);

            if (departures.length == 0) {
                // Two hours matches the widened 120-minute database query.
                int hours = 2;
                views.setViewVisibility(R.id.widgetEmptyContainer, View.VISIBLE);
                views.setTextViewText(R.id.widgetEmptyTextView,
                        App.getInstance().getString(R.string.no_departures_in_the_next_x_hours, hours));
            } else {
                views.setViewVisibility(R.id.widgetEmptyContainer, View.GONE);
            }

        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, including the update broadcast
        // that reaches onUpdate.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        if (REFRESH_CLICKED.equals(action)) {
            onUpdate(context);
        }
    }

    /**
     * Refresh path: updates every widget of this provider class, not only the one whose button was
     * tapped.
     */
    private void onUpdate(Context context) {
        // Get all ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Row i shows departures[i-1] when present and is made INVISIBLE otherwise, which keeps its
     * space in the layout, unlike GONE. Entries beyond the fifth are not shown.
     */
    private void updateView(RemoteViews view, final String stationName, DepartureListItem[] departures, long timestamp) {
        view.setTextViewText(R.id.widgetStation, stationName);

        String updatedString = App.getInstance().getString(R.string.updated);
        view.setTextViewText(
                R.id.widgetUpdated,
                updatedString + " " + simpleDateFormat.format(timestamp));

        if (departures.length > 0) {
            DepartureListItem departure = departures[0];
            updateDepartureRow(view, departure, R.id.widgetRow1Line, R.id.widgetRow1Station, R.id.widgetRow1Place,
                    R.id.widgetRow1Time, R.id.widgetRow1Container, timestamp);
            view.setViewVisibility(R.id.widgetRow1Container, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.widgetRow1Container, View.INVISIBLE);
        }
        if (departures.length > 1) {
            DepartureListItem departure = departures[1];
            updateDepartureRow(view, departure, R.id.widgetRow2Line, R.id.widgetRow2Station, R.id.widgetRow2Place,
                    R.id.widgetRow2Time, R.id.widgetRow2Container, timestamp);
            view.setViewVisibility(R.id.widgetRow2Container, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.widgetRow2Container, View.INVISIBLE);
        }
        if (departures.length > 2) {
            DepartureListItem departure = departures[2];
            updateDepartureRow(view, departure, R.id.widgetRow3Line, R.id.widgetRow3Station, R.id.widgetRow3Place,
                    R.id.widgetRow3Time, R.id.widgetRow3Container, timestamp);
            view.setViewVisibility(R.id.widgetRow3Container, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.widgetRow3Container, View.INVISIBLE);
        }
        if (departures.length > 3) {
            DepartureListItem departure = departures[3];
            updateDepartureRow(view, departure, R.id.widgetRow4Line, R.id.widgetRow4Station, R.id.widgetRow4Place,
                    R.id.widgetRow4Time, R.id.widgetRow4Container, timestamp);
            view.setViewVisibility(R.id.widgetRow4Container, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.widgetRow4Container, View.INVISIBLE);
        }
        if (departures.length > 4) {
            DepartureListItem departure = departures[4];
            updateDepartureRow(view, departure, R.id.widgetRow5Line, R.id.widgetRow5Station, R.id.widgetRow5Place,
                    R.id.widgetRow5Time, R.id.widgetRow5Container, timestamp);
            view.setViewVisibility(R.id.widgetRow5Container, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.widgetRow5Container, View.INVISIBLE);
        }
    }

    private void updateDepartureRow(RemoteViews view, DepartureListItem departure, int lineView, int stationView,
            int placeView, int timeView, int containerView, long timestamp) {
        if (departure != null) {
            String lineName = departure.getLineName();
            view.setTextViewText(lineView, lineName);
            view.setTextColor(lineView, departure.getLineNumberForeground());
            int lineNumberBackground = departure.getLineNumberBackground();
            view.setInt(lineView, "setBackgroundColor", lineNumberBackground);
            // Only an exact Color.WHITE match gets the border, and the drawable replaces the
            // background colour set just above.
            if (Color.WHITE == lineNumberBackground) {
                // White line backgrounds get a black border
                view.setInt(lineView, "setBackgroundResource", R.drawable.black_border);
            }
            view.setTextViewText(stationView, departure.getTitle());
            view.setTextViewText(placeView, departure.getSubtitle());
            int departurePlanTime = departure.getDepartureTime();
            // Planned time plus real-time difference in seconds, compared against seconds since
            // midnight; a plan of 36000 with a 120-second difference gives 36120.
            long cumulativeDepartureTime = departurePlanTime + departure.getRealTimeDifferenceInSeconds();
            view.setTextViewText(timeView, calcTimeInMinutes(cumulativeDepartureTime, timestamp));
        } else {
            view.setViewVisibility(containerView, View.INVISIBLE);
        }
    }

    /**
     * Request code 0 and flags 0, so calls with the same action resolve to the same broadcast
     * PendingIntent.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Departure 36120 s with now at 36000 s gives 120 / 60 = 2, shown as "2'". Integer division
     * truncates, and departures already past are clamped to "0'".
     */
    private String calcTimeInMinutes(long departureTime, final long time) {
        long res = (departureTime - TimeUtils.getSecondsSinceMidnightFromTimestamp(time)) / 60;

        if (res < 0) {
            res = 0;
        }
        return res + "'";
    }

    /**
     * Returns null when no station was stored for this widget, which the update treats as no
     * station selected.
     */
    public static String getStoredStationId(int widgetId) {
        String key = STORED_STATION_PREFERENCES_KEY + widgetId;
        return App.getInstance().getSharedPreferencesStorage().readString(key, null);
    }

    public static void setStoredStationId(int widgetId, String stationReferenceId) {
        String key = STORED_STATION_PREFERENCES_KEY + widgetId;
        App.getInstance().getSharedPreferencesStorage().storeString(key, stationReferenceId);
    }

    /**
     * Real-time fetching defaults to on when the preference has never been set.
     */
    public boolean isRealTimeEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        return sharedPreferences.getBoolean("download_real_time_data", true);
    }
}
