/*
 * Shows the stops of one vehicle run as a vertical chain of stations. The stops come either from
 * the local schedule database or, in realtime mode, from a JSON trip fetched from the server in a
 * background task. onCreate reads the run's parameters from the intent and starts the first load,
 * and a Handler repeats the load each minute while the activity is resumed. Each load goes through
 * fetchData, which replaces the items array, then through updateNavigation, which rebuilds the
 * adapter, restores the scroll position and, after a short delay, pins a copy of the last station
 * below the list when that station is off screen. When station selection is enabled, tapping a
 * station opens DeparturesActivity, and a failed server load slides in an error banner that a tap
 * hides.
 */
package com.evvaria.android.ui.stations.departure.pearlchain;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.core.UiUtils;
import com.evvaria.android.model.PearlChainListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.realtime.RealTimeParser;
import com.evvaria.android.ui.BackgroundLoadingResult;
import com.evvaria.android.ui.stations.departure.AbstractTimeActivity;
import com.evvaria.android.ui.stations.departure.AbstractTimeListItemAdapter;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.evvaria.android.ui.utils.ViewComponentUtils;

import java.net.URL;

/**
 * Implements OnItemClickListener so list taps, and taps on the pinned last-station row, all end up
 * in onItemClick.
 */
public class PearlChainActivity extends AbstractTimeActivity implements AdapterView.OnItemClickListener {
    /**
     * Intent keys read in onCreate. Missing values fall back to explicit defaults of -1 for the
     * traversal id, 0 for the start time, and true for line icons and station selection; the rest
     * fall back to the usual Bundle defaults of 0, false or null.
     */
    public static final String INTENT_EXTRAS_KEY_TRAVERSAL_ID = "evvaria.traversalId";
    public static final String INTENT_EXTRAS_ENABLE_STATION_SELECTION = "enable.station.selection";
    public static final String INTENT_EXTRAS_KEY_CURRENT_STATION_DEPARTURE_TIME = "evvaria.currentStationDepartureTime";
    public static final String INTENT_EXTRAS_KEY_LINE_NAME = "evvaria.lineName";
    public static final String INTENT_EXTRAS_KEY_LINE_BG_COLOR = "evvaria.lineBgColor";
    public static final String INTENT_EXTRAS_KEY_LINE_FG_COLOR = "evvaria.lineFgColor";
    public static final String INTENT_EXTRAS_KEY_TRAVERSAL_START_TIME = "evvaria.startTime";
    public static final String INTENT_EXTRAS_KEY_REAL_TIME = "evvaria.lineRealTime";
    public static final String INTENT_EXTRAS_KEY_DISPLAY_LINE_ICONS = "evvaria_lineIcons";
    private static final String LOG_TAG = "PearlChainActivity";
    /**
     * Identifies the run that the database query in fetchData loads when not in realtime mode.
     */
    private int traversalId;
    private String lineNumber;
    private String stationName;
    /**
     * Passed unchanged both to the database query and to the realtime parser, so both sources are
     * anchored to the same departure.
     */
    private int currentStationDepartureTime;
    private int lineBgColor;
    private int lineFgColor;
    private boolean displayLineIcons;
    /**
     * Replaced as a whole on every fetchData. The realtime branch always leaves an array here,
     * empty on failure, and updateNavigation guards against null before scanning it.
     */
    private PearlChainListItem[] items;
    private int traversalStartTime;
    /**
     * Indicates whether a realtime trip should be requested
     */
    private boolean realTime = false;
    /**
     * Body of the last successful server response. Until one arrives, fetchData takes the database
     * branch even when realTime is set.
     */
    private String lastRealtimeResponseJson = null;
    /**
     * URL for requesting realtime data from evvaria server for a trip
     */
    protected URL realTimeTripUrl;
    /**
     * If true station selection is enabled - user can navigate to DeparturesActivity
     */
    private boolean stationSelectionEnabled;
    /**
     * The last station pinned below the list by the previous run, removed before the next is added
     */
    private View lastStationFooter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Reuses the departures menu resource rather than defining one for this screen.
        inflater.inflate(R.menu.menu_departures_normal, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The favorite action from the shared menu has no meaning on this screen, so it is hidden
        // each time the menu is prepared.
        MenuItem favorite = menu.findItem(R.id.action_favorite);
        favorite.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pearl_chain);
        TimeUtils.loadTimeZoneOffset();
        Bundle extras = getIntent().getExtras();
        traversalId = extras.getInt(INTENT_EXTRAS_KEY_TRAVERSAL_ID, -1);
        // Read as a serializable extra under a key that is not among the constants above.
        // sendRealTimeRequest calls toString on it.
        realTimeTripUrl = (URL) getIntent().getSerializableExtra("evvaria.realTimeTripUrl");
        stationName = extras.getString("evvaria.stationName");
        lineNumber = extras.getString(INTENT_EXTRAS_KEY_LINE_NAME);
        currentStationDepartureTime = extras.getInt(INTENT_EXTRAS_KEY_CURRENT_STATION_DEPARTURE_TIME);
        lineBgColor = extras.getInt(INTENT_EXTRAS_KEY_LINE_BG_COLOR);
        lineFgColor = extras.getInt(INTENT_EXTRAS_KEY_LINE_FG_COLOR);
        traversalStartTime = extras.getInt(INTENT_EXTRAS_KEY_TRAVERSAL_START_TIME, 0);
        realTime = extras.getBoolean(INTENT_EXTRAS_KEY_REAL_TIME);
        displayLineIcons = extras.getBoolean(INTENT_EXTRAS_KEY_DISPLAY_LINE_ICONS, true);
        stationSelectionEnabled = extras.getBoolean(INTENT_EXTRAS_ENABLE_STATION_SELECTION, true);
        // The title carries the line name and the station name, drawn in the line's colors.
        CharSequence title = ViewComponentUtils.getTitleWithLineAndStation(lineNumber, stationName, lineBgColor,
                lineFgColor);
        setTitle(title);
        navigationView = (AbsListView) findViewById(R.id.navigation_list);
        // The activity is the first scroll listener. Once updateNavigation pins a last-station
        // row, it replaces this listener with its own.
        navigationView.setOnScrollListener(this);
        // With selection disabled, the list is made unclickable and gets no item listener, and the
        // pinned row later gets no click listeners either.
        if (stationSelectionEnabled) {
            navigationView.setClickable(true);
            navigationView.setOnItemClickListener(this);
        } else {
            navigationView.setClickable(false);
        }
        // In realtime mode nothing is drawn until the server answers and onPostExecute calls
        // updateNavigation. Otherwise the database is read synchronously on the UI thread.
        if (realTime) {
            sendRealTimeRequest();
        } else {
            updateNavigation();
        }
        FlurryAgent.logEvent("Pearlchain shown");
    }

    /**
     * Refreshes the pearl chain once a minute, from the server in realtime mode, otherwise from the DB.
     */
    private Handler handler = new Handler();
    /**
     * Each run posts itself again, so a single post in onResume starts a chain that continues
     * until onPause removes it.
     */
    private Runnable fetchNewDataRunnable = new Runnable() {

        @Override
        public void run() {
            if (realTime) {
                sendRealTimeRequest();
            } else {
                updateNavigation();
            }
            long delayMillis = FETCH_DATA_INTERVAL;

            handler.postDelayed(fetchNewDataRunnable, delayMillis);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Without this removal the self-posting chain would keep reloading and hitting the server
        // while the activity is not visible.
        handler.removeCallbacks(fetchNewDataRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing any pending run first means only one chain is ever scheduled, even if onResume
        // is called again.
        handler.removeCallbacks(fetchNewDataRunnable);
        // first refresh at the start of the next minute
        int firstInterval = TimeUtils.getSecondsTillNextMinute();
        // A result of 0 is raised to 1 so the first refresh never fires immediately. For example,
        // a result of 15 schedules it 15000 ms later.
        if (firstInterval == 0) {
            firstInterval = 1;
        }
        handler.postDelayed(fetchNewDataRunnable, firstInterval * 1000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pinned footer row calls this with the last position and the list as parent, so it
        // resolves to the same item as a normal tap on that row.
        PearlChainListItem listItem = (PearlChainListItem) parent.getItemAtPosition(position);
        int stationId = listItem.getStationId();
        int nearbyStationRadius = listItem.getNearbyStationRadius();
        String stationReferenceId = listItem.getStationReferenceId();
        int time = listItem.getArrivalTime();
        String stationName = listItem.getTitle();
        String stationCity = listItem.getSubtitle();
        boolean hasCompleteSchedule = listItem.hasCompleteSchedule();
        // The station's arrival time, counted in seconds since midnight, becomes an absolute
        // timestamp, so the departures list starts at the moment this vehicle reaches that
        // station.
        long timestamp = TimeUtils.getTimestampFromSecondsSinceMidnight(time);
        Schedule schedule = getSchedule();
        // Items without a subtitle get their city from the schedule database, looked up through
        // the station reference id.
        if (stationCity == null) {
            stationCity = App.getInstance().getScheduleDatabaseService()
                    .getStationCity(schedule, stationReferenceId);
        }
        Intent intent = new Intent(this, DeparturesActivity.class);
        intent.putExtra("evvaria.schedules", getSchedules().toScheduleDbNames());
        intent.putExtra("evvaria.stationId", stationId);
        intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
        intent.putExtra("evvaria.stationName", stationName);
        intent.putExtra("evvaria.stationCity", stationCity);
        intent.putExtra("evvaria.nearbyStationRadius", nearbyStationRadius);
        intent.putExtra("evvaria.stationHasCompleteSchedule", hasCompleteSchedule);
        intent.putExtra("evvaria.departuresFromTimestamp", timestamp);
        // Forwarded from this activity's own intent, defaulting to 0 when the caller did not set
        // it.
        intent.putExtra("evvaria.departuresStartNumber",
                getIntent().getIntExtra("evvaria.departuresStartNumber", 0));
        // In realtime mode the item's station id is replaced by the schedule database id found
        // through the reference id. This overwrites the "evvaria.stationId" extra put above.
        if (realTime) {
            // get non-realtime stationId to get departures for that station
            stationId = App.getInstance().getScheduleDatabaseService()
                    .getStationId(schedule, stationReferenceId);
            intent.putExtra("evvaria.stationId", stationId);
            // get latest realtime departures
            boolean downloadRealTime = sharedPreferences.getBoolean("download_real_time_data",
                    true);
            if (downloadRealTime) {
                intent.putExtra("evvaria.onlyRealtime", true);
            }
        }
        startActivity(intent);

        FlurryAgent.logEvent("Pearlchain station clicked");
    }

    /**
     * Rebuilds the list from fresh data, keeps the user's place or jumps to the current station,
     * and then schedules the pinned last-station footer. It is called from onCreate, the minute
     * timer and onPostExecute.
     */
    public void updateNavigation() {

        fetchData();
        // The adapter is built through the first public constructor found by reflection. Any
        // exception from that call, such as an argument mismatch, is logged, and the direct
        // constructor is used with the same arguments.
        try {
            final Class<?> listAdapterClass = PearlChainListItemAdapter.class;
            listAdapter = (AbstractTimeListItemAdapter) listAdapterClass.getConstructors()[0].newInstance(this,
                    R.layout.list_item_pearl_chain, items, timeModeRelative, realTime);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error initializing adapter", e);
            listAdapter = new PearlChainListItemAdapter(this, R.layout.list_item_pearl_chain, items,
                    timeModeRelative, realTime);
        }
        if (listAdapter instanceof PearlChainListItemAdapter) {
            ((PearlChainListItemAdapter) listAdapter).setColorLastItem(true);
            ((PearlChainListItemAdapter) listAdapter).setDisplayLineIcons(displayLineIcons);
        }
        // Integer.MAX_VALUE marks that no item has station type 1. For types [0, 0, 1, 0] the loop
        // stops with the index at 2.
        int currentStationIndex = Integer.MAX_VALUE;
        if (items != null) {
            int i = 0;
            for (PearlChainListItem pearlchainListItem : items) {
                if (pearlchainListItem.getStationType() == 1) {
                    currentStationIndex = i;
                    break;
                }
                i++;
            }
            ((PearlChainListItemAdapter) listAdapter).setCurrentStationIndex(currentStationIndex);
        }
        // Read before setAdapter resets the list, so a user who scrolled keeps the same first row
        // across each minute's refresh.
        int lastScrollPosition = navigationView.getFirstVisiblePosition();

        ((ListView) navigationView).setDivider(null);
        ((ListView) navigationView).setDividerHeight(0);
        navigationView.setAdapter(listAdapter);
        // The list jumps to the current station only while the user has not scrolled. Index 0 is
        // skipped because it is already the top row.
        if (!userScrolledList) {
            if (currentStationIndex > 0 && currentStationIndex != Integer.MAX_VALUE) {
                navigationView.setSelection(currentStationIndex);
            }
        } else {
            navigationView.setSelection(lastScrollPosition);
        }

        // Add last item
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                int count = listAdapter != null ? listAdapter.getCount() : 0;
                if (count != 0) {
                    final int position = count - 1;
                    int lastVisiblePosition = navigationView.getLastVisiblePosition();
                    // A footer is pinned only when the last row is off screen. With 20 items and
                    // last visible position 12, 13 < 20 adds it; with last visible position 19, 20
                    // < 20 skips it.
                    if (lastVisiblePosition + 1 < count) {
                        // A null convertView makes the adapter build a new row that belongs to no
                        // list, so it can be added to the parent layout.
                        final RelativeLayout lastStationView = (RelativeLayout) listAdapter.getView(position, null,
                                null);
                        final ImageView lineImageView = (ImageView) lastStationView
                                .findViewById(R.id.pearl_item_line_image);
                        final TextView titleView = (TextView) lastStationView.findViewById(R.id.pearl_item_title);
                        final TextView timeView = (TextView) lastStationView.findViewById(R.id.pearl_item_time);
                        Resources r = getResources();
                        Drawable lineEndStaticBg = r.getDrawable(R.drawable.lineend_static_bg);
                        lastStationView.setBackgroundDrawable(lineEndStaticBg);

                        // These focus settings let the row container take focus before its
                        // children, so it can act as a single clickable unit.
                        lastStationView.setFocusable(true);
                        lastStationView.setFocusableInTouchMode(true);
                        lastStationView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onItemClick(navigationView, lastStationView, position, 0);
                            }
                        };

                        // The image, title and time views each get the same listener, so a tap
                        // anywhere on the row opens the station.
                        if (stationSelectionEnabled) {
                            lastStationView.setClickable(true);
                            lastStationView.setOnClickListener(listener);
                            lineImageView.setOnClickListener(listener);
                            titleView.setOnClickListener(listener);
                            timeView.setOnClickListener(listener);
                        }

                        // lineEnd is shown only when the list is scrolled to its deepest bottom
                        // position; lineEndStatic is shown otherwise.
                        final Drawable lineEnd = r.getDrawable(R.drawable.lineend_long);
                        final Drawable lineEndStatic = r.getDrawable(R.drawable.lineend_static);
                        lineImageView.setImageDrawable(lineEndStatic);
                        // Gray text sets the pinned copy apart from the live rows in the list.
                        titleView.setTextColor(r.getColor(R.color.gray));
                        timeView.setTextColor(r.getColor(R.color.gray));
                        // hide line icon
                        View lineIcons = lastStationView.findViewById(R.id.pearl_item_line_number_image);
                        lineIcons.setVisibility(View.GONE);

                        // remove previously added if exists (when updating data every minute)
                        RelativeLayout listParent = (RelativeLayout) navigationView.getParent();
                        // The list is child 0 of its parent. The footer from the previous
                        // minute's run is removed first so only one footer is ever stacked; an
                        // error message shown beside it stays.
                        if (lastStationFooter != null) {
                            listParent.removeView(lastStationFooter);
                        }
                        lastStationFooter = lastStationView;

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        // The 10 dp negative bottom margin pushes the footer partly past the
                        // bottom edge of the parent. It is converted with the display density, so
                        // a density of 2.0 gives -20 px.
                        params.bottomMargin = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                getResources().getDisplayMetrics());
                        // Index 1 places the footer right after the list, which is child 0, so it
                        // is drawn over the list's bottom.
                        listParent.addView(lastStationView, 1, params);
                        // This replaces the activity's scroll listener set in onCreate. From here
                        // on, scrolling only sets userScrolledList and swaps the line-end image.
                        navigationView.setOnScrollListener(new AbsListView.OnScrollListener() {

                            // The highest first-visible index seen while the list's end was on
                            // screen. It starts at 0 for each newly pinned footer.
                            private int maxVisibleItem;

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                userScrolledList = true;
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                    int totalItemCount) {
                                // True when the bottom row is in view. For example, a first row of
                                // 15 plus 5 visible rows equals a total of 20.
                                boolean isLastItem = firstVisibleItem + visibleItemCount == totalItemCount;
                                if (isLastItem && firstVisibleItem > maxVisibleItem) {
                                    maxVisibleItem = firstVisibleItem;
                                }

                                // The animated end is shown only at the deepest bottom position
                                // reached so far. If the bottom was first reached at index 15 and
                                // the list now reports 14 with the end still visible, the static
                                // image is shown.
                                if (isLastItem && firstVisibleItem == maxVisibleItem) {
                                    lineImageView.setImageDrawable(lineEnd);
                                } else {
                                    lineImageView.setImageDrawable(lineEndStatic);
                                }
                            }
                        });
                    }
                }
            }
        }, 100);

    }

    private void fetchData() {
        Schedule schedule = getSchedule();
        // The realtime branch reparses the stored response each time. The parser is expected to
        // return an array whose two entries are the items and a parse-error flag.
        if (realTime && lastRealtimeResponseJson != null) {
            Object[] result = RealTimeParser.getTrip(lastRealtimeResponseJson, stationReferenceId,
                    currentStationDepartureTime);
            PearlChainListItem[] tempItems = null;
            boolean errorParsing = false;
            // Any result other than a two-element array leaves tempItems null, which produces an
            // empty list and no error banner.
            if (result != null && result.length == 2) {
                tempItems = (PearlChainListItem[]) result[0];
                errorParsing = (Boolean) result[1];

            }
            if (tempItems != null) {
                // set lineIcons
                try {
                    // A failure while adding line icons is only logged, and the items are still
                    // shown without icons.
                    App.getInstance().getScheduleDatabaseService()
                            .getPearlChainLineIcons(schedule, tempItems);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Error generating line icons", e);
                }
                items = tempItems;
            } else {
                items = new PearlChainListItem[0];
            }
            if (errorParsing) {
                showErrorGettingRealtimeTripErrorMessage();
            }
        } else {
            // The database branch covers non-realtime mode and realtime mode before the first
            // server response.
            items = App.getInstance().getScheduleDatabaseService()
                    .getPearlChain(schedule, traversalId, traversalStartTime, stationId,
                            currentStationDepartureTime);
        }
    }

    /**
     * Background Async Task to send request to server
     */
    private class BackgroundLoadingTask extends AsyncTask<String, Void, BackgroundLoadingResult> {

        /**
         * Runs off the UI thread. A null body and any RuntimeException are both wrapped as an
         * exception result, so onPostExecute handles every failure on a single path.
         */
        protected BackgroundLoadingResult doInBackground(String... args) {
            try {
                String url = args[0];
                Log.i(LOG_TAG, url);
                String response = null;
                response = ConnectionUtils.getUrlContent(url);
                if (response == null) {
                    return new BackgroundLoadingResult(new Exception("Error getting responce"));
                }

                return new BackgroundLoadingResult(response);
            } catch (RuntimeException e) {
                return new BackgroundLoadingResult(e);
            }
        }

        /**
         * Shows the realtime trip after loading from server
         * */
        protected void onPostExecute(BackgroundLoadingResult result) {
            // Runs on the UI thread, and the progress bar is hidden whether the load succeeded or
            // failed.
            final View progressBar = findViewById(R.id.progress_bar);
            if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }

            // Success needs no exception and a non-null body. The body is stored before
            // updateNavigation so that fetchData parses it.
            if (result != null && result.getException() == null && result.getResponse() != null) {
                String response = (String) result.getResponse();
                lastRealtimeResponseJson = response;
                realTime = true;
                updateNavigation();
            } else {
                Log.e(LOG_TAG, "Error getting realtime data from server");
                showErrorGettingRealtimeTripErrorMessage();

            }
        }
    }

    /**
     * Start asynctask for sending request to evvaria server
     */
    private void sendRealTimeRequest() {
        // Each call starts a new background task, one per timer tick in realtime mode. An empty
        // URL string sends nothing.
        String realTimeServerUrl = realTimeTripUrl.toString();
        if (!TextUtils.isEmpty(realTimeServerUrl)) {
            try {
                // execute in background
                BackgroundLoadingTask backgroundLoadingTask = new BackgroundLoadingTask();
                backgroundLoadingTask.execute(realTimeServerUrl);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error sending realtime request", e);
            }
        }
    }

    /**
     * Indicates whether is currently error message shown
     */
    private boolean errorMessageShown = false;
    /**
     * The view showing error message
     */
    private ViewGroup errorMessageLayout = null;

    /**
     * The banner is shown only if it is not already up, so a failure every minute does not replay
     * the slide-in animation.
     */
    private void showErrorGettingRealtimeTripErrorMessage() {
        if (!errorMessageShown) {
            showError(getString(R.string.error_loading_realtime_trip));
        }
        errorMessageShown = true;

    }

    /**
     * Puts the message in the shared banner and slides it down from above the list.
     */
    private void showError(CharSequence message) {
        ViewGroup parent = (ViewGroup) navigationView.getParent();
        if (errorMessageLayout == null) {
            // inflate error view
            LayoutInflater layoutInflater = getLayoutInflater();
            // The banner layout is inflated once and reused for every later message.
            errorMessageLayout = (ViewGroup) layoutInflater.inflate(R.layout.error_message_layout, parent, false);
        }
        // the layout stays attached after being hidden, so it is added only once
        if (errorMessageLayout.getParent() == null) {
            parent.addView(errorMessageLayout, 1);
        }
        errorMessageShown = true;
        LayoutInflater inflater = getLayoutInflater();
        // The previous message is removed so the banner only ever holds the newest one.
        errorMessageLayout.removeAllViews();
        ViewGroup pmLayout = (ViewGroup) inflater.inflate(R.layout.error_message_text_view, errorMessageLayout, false);
        TextView pmTitle = (TextView) pmLayout.findViewById(R.id.error_message_title);
        pmTitle.setText(message);
        errorMessageLayout.addView(pmLayout);
        // invisible until laid out, so its height is known for the slide-in animation
        errorMessageLayout.setVisibility(View.INVISIBLE);
        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                errorMessageLayout.setVisibility(View.VISIBLE);
                int height = errorMessageLayout.getHeight();
                UiUtils.startTranslateAnimation(errorMessageLayout, 0, 0, -height, 0, 250);

            }
        };
        // After 200 ms the banner is shown and slides from minus its height to 0 over 250 ms, so
        // it drops in from above.
        new Handler().postDelayed(animationRunnable, 200);

    }

    /**
     * Has the signature used by XML onClick attributes. Clearing errorMessageShown lets the next
     * failure show the banner again.
     */
    public void onErrorMessageClick(View v) {
        if (errorMessageLayout != null) {
            errorMessageShown = false;
            // The extra 50 px takes the banner fully past the top during the slide-out. It is set
            // to gone only when the animation ends.
            int height = errorMessageLayout.getHeight() + 50;
            TranslateAnimation hideAnimation = UiUtils.startTranslateAnimation(errorMessageLayout, 0, 0, 0, -height,
                    250);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    errorMessageLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void logTimeModeChangedEvent() {
        super.logTimeModeChangedEvent();
        FlurryAgent.logEvent("Toggle absolute/relative time on pearlchain");
    }
}
