/*
 * Shows the departures of one line from a start station to a destination station for a single day,
 * grouped into rows by hour. The intent extras are read in init, then initView builds the header
 * and the date picker and starts the first load. Every date change, whether from the arrows, the
 * picker or a retry, goes through updateTimetableDeparturesAdapter. That method fetches through a
 * connection-aware delegate and a background dispatcher, and fills or refreshes the list adapter
 * on success. Tapping a single departure opens PearlChainActivity, and the star menu item adds or
 * removes the selection through FavoriteTimetablesManager.
 */
package com.evvaria.android.ui.timetable;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.core.UrlUtils;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.schedule.ScheduleManager;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.timetable.favorites.FavoriteTimetablesManager;
import com.evvaria.android.timetable.model.Departure;
import com.evvaria.android.timetable.model.Timetable;
import com.evvaria.android.timetable.model.TimetableSelection;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.base.NetworkConnectionAwareDelegate;
import com.evvaria.android.ui.stations.departure.pearlchain.PearlChainActivity;
import com.evvaria.android.ui.timetable.model.DepartureViewModel;
import com.evvaria.android.ui.timetable.utils.TimetableUiUtils;
import com.evvaria.android.ui.utils.LineUiUtils;
import com.evvaria.android.ui.utils.ViewComponentUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The timetables departure view
 *
 */
public class TimetableDeparturesActivity extends AbstractStandardActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Intent extra keys that init reads back with getSerializableExtra and casts to Line, Station,
     * Station and Date. All four must be present, because init and initView dereference each of
     * them.
     */
    public static final String EXTRA_LINE_KEY = "line";
    public static final String EXTRA_DEPARTURE_STATION_KEY = "start_station";
    public static final String EXTRA_DESTINATION_STATION_KEY = "destination_station";
    public static final String EXTRA_DATE_KEY = "timetable_date";

    private static final Logger logger = LoggerFactory.getLogger("TimetableDeparturesActivity");

    /**
     * Line and stations from the intent, read once in init and then used for the header, the fetch
     * ids, the favorite key and the extras sent to PearlChainActivity.
     */
    private Line line;
    private Station startStation;

    private Station destinationStation;

    /**
     * Date of the departures currently shown. It changes only when a load succeeds, so the arrows
     * step from the last loaded day and a failed load can restore the date label from it.
     */
    private Date timetableDate;

    private TextView lineDirectionStationTextView;

    private ViewGroup progressBar;

    private TextView dateTextView;

    private DeparturesListAdapter departuresListAdapter;

    private ListView departuresListView;

    private TextView emptyListTextView;

    private DatePickerDialog datePickerDialog;

    /**
     * Timetable from the most recent successful load: the first element of the fetched list.
     */
    private Timetable timetable;

    private FavoriteTimetablesManager favoriteTimetablesManager;

    /**
     * Favorite state of this start, destination and line triple. init reads it from the manager,
     * and the menu handler toggles it.
     */
    private boolean isFavoriteTimetable;

    /**
     * Set in onPrepareOptionsMenu, so onOptionsItemSelected can only use it after the menu has
     * been prepared.
     */
    private MenuItem favoriteTimetableToggle;

    /**
     * Delegate of the latest load. It is replaced on each load and stopped in onDestroy.
     */
    private NetworkConnectionAwareDelegate networkConnectionAwareDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable_departures);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_timetable_by_stops, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        favoriteTimetableToggle = menu.findItem(R.id.favoriteTimetableToggleMenuItem);
        // The star icon mirrors isFavoriteTimetable, which init has already set, so an existing
        // favorite opens with a filled star.
        favoriteTimetableToggle.setIcon(isFavoriteTimetable ? R.drawable.abc_btn_rating_star_on_mtrl_alpha
                : R.drawable.abc_btn_rating_star_off_mtrl_alpha);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.favoriteTimetableToggleMenuItem) {
            // The flag, the icon and the stored favorites change together. Adding stores a full
            // TimetableSelection, while removing matches by start reference id, destination
            // reference id and line id, the same key isTimetableFavorite checks.
            isFavoriteTimetable = !isFavoriteTimetable;
            favoriteTimetableToggle.setIcon(isFavoriteTimetable ? R.drawable.abc_btn_rating_star_on_mtrl_alpha
                    : R.drawable.abc_btn_rating_star_off_mtrl_alpha);
            if (isFavoriteTimetable) {
                favoriteTimetablesManager.addTimetableToFavorites(new TimetableSelection(startStation,
                        destinationStation, line));
            } else {
                favoriteTimetablesManager.removeTimetableFromFavorites(startStation.getReferenceId(),
                        destinationStation.getReferenceId(), line.getId());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the extras before initView, since initView and the first load dereference line, both
     * stations and timetableDate.
     */
    private void init() {
        favoriteTimetablesManager = FavoriteTimetablesManager.getInstance();
        Intent intent = getIntent();

        line = (Line) intent.getSerializableExtra(EXTRA_LINE_KEY);
        startStation = (Station) intent.getSerializableExtra(EXTRA_DEPARTURE_STATION_KEY);
        destinationStation = (Station) intent.getSerializableExtra(EXTRA_DESTINATION_STATION_KEY);
        timetableDate = (Date) intent.getSerializableExtra(EXTRA_DATE_KEY);
        isFavoriteTimetable = favoriteTimetablesManager.isTimetableFavorite(startStation.getReferenceId(),
                destinationStation.getReferenceId(), line.getId());

        initView();
    }

    /**
     * Builds the header from the line and stations, then wires the views. The first load is
     * started before the click listeners are attached, so the arrows and date label only begin
     * working once setup is complete.
     */
    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        String lineName = line.getLineName();
        String departureStationName = startStation.getName();
        int lineBgColor = line.getBgColor();
        int lineFgColor = line.getFgColor();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);

            // The title combines the line name, drawn in the line's background and foreground
            // colors, with the departure station name.
            CharSequence title = ViewComponentUtils.getTitleWithLineAndStation(lineName, departureStationName,
                    lineBgColor, lineFgColor);

            actionBar.setTitle(title);
        }

        progressBar = (ViewGroup) findViewById(R.id.progress_bar);
        TextView progressBarMessage = (TextView) progressBar.findViewById(R.id.progressBarMessage);
        dateTextView = (TextView) findViewById(R.id.dateTextView);

        departuresListView = (ListView) findViewById(R.id.departuresListView);
        departuresListView.setOnItemClickListener(this);

        emptyListTextView = (TextView) findViewById(R.id.emptyDeparturesListTextView);
        ImageView leftArrowImageView = (ImageView) findViewById(R.id.leftArrowImageView);
        ImageView rightArrowImageView = (ImageView) findViewById(R.id.rightArrowImageView);
        TextView lineNameTextView = (TextView) findViewById(R.id.lineNameTextView);
        TextView startStationNameTextView = (TextView) findViewById(R.id.startStationNameTextView);
        TextView destinationStationNameTextView = (TextView) findViewById(R.id.destinationStationNameTextView);

        progressBarMessage.setText(getString(R.string.loading_please_wait));
        lineNameTextView.setBackgroundColor(lineBgColor);
        lineNameTextView.setTextColor(lineFgColor);
        lineNameTextView.setText(lineName);


        lineDirectionStationTextView = (TextView) findViewById(R.id.lineDirectionStationTextView);
        ImageView lineVehicleTypeImageView = (ImageView) findViewById(R.id.lineTypeIconImageView);

        Drawable vehicleTypeIconDrawable = LineUiUtils.getVehicleTypeIconDrawable(line.getType(), this);
        lineVehicleTypeImageView.setImageDrawable(vehicleTypeIconDrawable);

        Spannable startStationSpannable = TimetableUiUtils.getDepartureStationDescriptionForTimetableItem(this,
                startStation.getDisplayNameWithStationFirst());
        startStationNameTextView.setText(startStationSpannable);

        Spannable destinationStationSpannable = TimetableUiUtils.getDestinationStationDescriptionForTimetableItem(this,
                destinationStation.getDisplayNameWithStationFirst());
        destinationStationNameTextView.setText(destinationStationSpannable);

        // The picker opens on the day of the intent date. Calendar.MONTH is zero-based, which
        // matches what DatePickerDialog expects.
        Calendar timetableCalendar = Calendar.getInstance();
        timetableCalendar.setTime(timetableDate);
        datePickerDialog = new DatePickerDialog(this, this, timetableCalendar.get(Calendar.YEAR),
                timetableCalendar.get(Calendar.MONTH), timetableCalendar.get(Calendar.DAY_OF_MONTH));

        // Starts the first load for the intent date; later loads come from the click and date-set
        // handlers.
        updateTimetableDeparturesAdapter(timetableDate);

        dateTextView.setOnClickListener(this);
        leftArrowImageView.setOnClickListener(this);
        rightArrowImageView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate keeps checking while there is no connection until it is stopped.
        if (networkConnectionAwareDelegate != null) {
            networkConnectionAwareDelegate.stop();
        }
    }

    /**
     * Shows the progress overlay and fetches the timetables of this line between the two stations
     * for the given date. The result or error is passed to futureCallback. The ids are captured in
     * final locals so the anonymous listener and the Callable can use them.
     */
    private void loadTimetablesForDate(final Date date, final FutureCallback futureCallback) {
        progressBar.setVisibility(View.VISIBLE);
        final String lineId = line.getId();
        final String startStationId = startStation.getReferenceId();
        final String stopStationId = destinationStation.getReferenceId();

        // A new delegate is made for every load. Retry reruns this same delegate, so it fetches
        // the same date again. The delegate of an earlier load is stopped, so it cannot fetch its
        // date once the connection returns.
        if (networkConnectionAwareDelegate != null) {
            networkConnectionAwareDelegate.stop();
        }
        networkConnectionAwareDelegate = new NetworkConnectionAwareDelegate(new NetworkConnectionAwareDelegate.NetworkConnectionListener() {
            @Override
            public void onConnectionEstablished() {
                // The fetch runs on the app dispatcher rather than in the listener, and only the
                // data part of the service response is handed to the callback.
                App.getInstance().getDispatcher().execute(new Callable<List<Timetable>>() {
                    @Override
                    public List<Timetable> call() throws Exception {
                        ConnectionResponseWithData<List<Timetable>> responseWithData =
                                App.getInstance().getTimetableByStopsService().getTimetable(lineId, startStationId,
                                        stopStationId, date);
                        return responseWithData.getData();
                    }
                }).resultTo(futureCallback);
            }

            @Override
            public void onConnectionFailed() {
                // No connection: an error dialog with a retry button is shown. The neutral button
                // reruns this delegate, which fetches the same date again.
                String message = ConnectionUtils.getNoConnectionMessage();
                MessageUtils.showErrorDialogWithClickListener(TimetableDeparturesActivity.this, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            dialogInterface.dismiss();
                            networkConnectionAwareDelegate.run();
                        }
                    }
                }, R.string.retry);
            }
        });

        networkConnectionAwareDelegate.run();

    }

    @Override
    public void onClick(View view) {
        // The date label opens the picker, and the two arrows step one day back or forward. Other
        // view ids are ignored.
        int id = view.getId();
        if (id == R.id.dateTextView) {
            datePickerDialog.show();
        } else if (id == R.id.leftArrowImageView) {
            goToPreviousDateTimeTable();
        } else if (id == R.id.rightArrowImageView) {
            goToNextDateTimetable();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            DeparturesListAdapter adapter = (DeparturesListAdapter) parent.getAdapter();
            adapter.updateItemAtPosition(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the stop sequence of the tapped departure's trip. The schedule list and network come
     * from the first schedule db name, and the real-time trip URL joins that network's real-time
     * server URL with the departure's trip href.
     */
    private void goToPearlChainActivity(Departure departure) {
        ScheduleManager scheduleManager = App.getInstance().getScheduleManager();
        ArrayList<String> schedulesDbNames = scheduleManager.getAllSchedulesDbNames();
        Date availableDepartureTime = departure.getAvailableDepartureTime();
        // Seconds since midnight, as DeparturesActivity sends it; PearlChainActivity marks the
        // stop of this time.
        int departureTime = TimeUtils.getSecondsSinceMidnightFromTimestamp(availableDepartureTime.getTime());
        // Index 0 is used, so at least one schedule db name must be returned.
        Schedule schedule = scheduleManager.getSchedule(schedulesDbNames.get(0));
        Network network = schedule.getNetwork();

        URL realTimeTripUrl = UrlUtils.constructUrl(network.getRealTimeServerUrl2(), departure.getTripHref());

        Intent intent = new Intent(this, PearlChainActivity.class);
        // PearlChainActivity reads these extras by their keys, so each key string and value type
        // has to match what it expects.
        intent.putExtra("evvaria.schedules", schedulesDbNames);
        intent.putExtra("evvaria.stationReferenceId", startStation.getReferenceId());
        intent.putExtra("evvaria.absoluteTimes", true);
        intent.putExtra("evvaria.stationName", startStation.getName());
        intent.putExtra("evvaria.currentStationDepartureTime", departureTime);
        intent.putExtra("evvaria.realTimeTripUrl", realTimeTripUrl);
        intent.putExtra("evvaria.startTime", 0);
        intent.putExtra("evvaria.lineName", line.getLineName());
        intent.putExtra("evvaria.lineBgColor", line.getBgColor());
        intent.putExtra("evvaria.lineFgColor", line.getFgColor());
        intent.putExtra("evvaria.lineRealTime", true);
        intent.putExtra("evvaria.departuresStartNumber", 0);
        intent.putExtra("evvaria_lineIcons", false);
        intent.putExtra("enable.station.selection", false);
        startActivity(intent);
    }

    /**
     * Calendar.add rolls over month and year boundaries. For example, day 1 of month index 2
     * becomes the last day of month index 1. timetableDate itself stays unchanged until the load
     * succeeds.
     */
    private void goToPreviousDateTimeTable() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timetableDate);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date previousDay = calendar.getTime();

        updateTimetableDeparturesAdapter(previousDay);
    }

    /**
     * Same as the previous-day step but one day later. The last day of a month moves to day 1 of
     * the next month.
     */
    private void goToNextDateTimetable() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timetableDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date nextDay = calendar.getTime();

        updateTimetableDeparturesAdapter(nextDay);
    }

    /**
     * Shows the requested date at once, then loads it. On success the header, the list and
     * timetableDate are updated; on failure the label goes back to the last loaded date and a
     * retry dialog is shown.
     */
    private void updateTimetableDeparturesAdapter(final Date date) {
        final String isoDateWithoutTime = IsoDateUtils.formatDate(date, IsoDateUtils.FORMAT_SBB);

        dateTextView.setText(isoDateWithoutTime);

        loadTimetablesForDate(date, new FutureCallback<List<Timetable>>() {
            @Override
            public void onSuccess(final List<Timetable> timetables) {
                // Only the first timetable of the fetched list is shown, and its direction station
                // fills the header line.
                timetable = timetables.get(0);
                String directionStationName = timetable.getDirectionStationName();
                Spannable directionStationDescriptionForTimetableItem = TimetableUiUtils
                        .getDirectionStationDescriptionForTimetableItem(TimetableDeparturesActivity.this, directionStationName);
                lineDirectionStationTextView.setText(directionStationDescriptionForTimetableItem);
                Departure[] departures = timetable.getDepartures();

                if (departures.length > 0) {
                    // Grouping happens only when there is at least one departure. With zero
                    // departures the list is hidden and the empty text is shown instead, while the
                    // date still advances.
                    Map<Integer, List<DepartureViewModel>> groupedDepartures = groupDeparturesByHour(departures);
                    logger.debug("For date " + isoDateWithoutTime + " found " + departures.length + " departures");

                    // The adapter is created only on the first load that has departures, together
                    // with its per-departure click listener. Later loads reuse it.
                    if (departuresListAdapter == null) {
                        Collection<Map.Entry<Integer, List<DepartureViewModel>>> groupedDepartureEntries = groupedDepartures
                                .entrySet();
                        List<Map.Entry<Integer, List<DepartureViewModel>>> groupedDepartureEntriesList = new ArrayList<>(
                                groupedDepartureEntries.size());
                        groupedDepartureEntriesList.addAll(groupedDepartureEntries);

                        departuresListAdapter = new DeparturesListAdapter(TimetableDeparturesActivity.this,
                                R.layout.departures_by_hour_item, groupedDepartureEntriesList);

                        // Inside a row, departures sit in a GridView, so position indexes that
                        // grid's adapter, whose items are DepartureViewModel. A tap opens the stop
                        // sequence for that departure.
                        departuresListAdapter.setOnDepartureClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                DepartureViewModel departureViewModel = (DepartureViewModel) ((GridView)adapterView)
                                        .getAdapter().getItem(position);
                                Departure departure = departureViewModel.getDeparture();

                                goToPearlChainActivity(departure);
                            }
                        });
                    }

                    // The adapter is attached once. After that, updateData replaces the hour
                    // groups of the adapter that is already attached.
                    if (departuresListView.getAdapter() == null) {
                        departuresListView.setAdapter(departuresListAdapter);
                    } else {
                        departuresListAdapter.updateData(groupedDepartures.entrySet());
                    }
                    emptyListTextView.setVisibility(View.GONE);
                    departuresListView.setVisibility(View.VISIBLE);

                } else {
                    departuresListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }

                // Set only here, after a successful load, so that prev/next and the failure path
                // work from the day that is actually shown.
                timetableDate = date;

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.error("Error loading timetable", throwable);
                // The last date that loaded is shown again, and the failed one can be retried.
                dateTextView.setText(IsoDateUtils.formatDate(timetableDate, IsoDateUtils.FORMAT_SBB));
                progressBar.setVisibility(View.GONE);
                MessageUtils.showErrorDialogWithClickListener(TimetableDeparturesActivity.this,
                        ConnectionUtils.getNoConnectionMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            dialogInterface.dismiss();
                            // Retry goes through the whole update path again for the failed date,
                            // including the date label and a new delegate.
                            updateTimetableDeparturesAdapter(date);
                        }
                    }
                }, R.string.retry);
            }
        });
    }

    /**
     * Groups departures by the hour of their planned time. LinkedHashMap keeps hours in the order
     * they first appear. For example, planned times 05:10, 05:40 and 06:05 give {5: two items, 6:
     * one item}. An hour that reappears later in the input joins its earlier group rather than
     * starting a new one.
     */
    private Map<Integer, List<DepartureViewModel>> groupDeparturesByHour(Departure[] departureListItems) {
        Map<Integer, List<DepartureViewModel>> departureItemsPerHour = new LinkedHashMap<>();
        // One Calendar is reused for every departure. setTime resets it each time, so no state
        // carries over between iterations.
        Calendar calendar = Calendar.getInstance();

        for (Departure departure : departureListItems) {
            try {
                calendar.setTime(departure.getPlanDeparture());
                int hours = calendar.get(Calendar.HOUR_OF_DAY);

                if (!departureItemsPerHour.containsKey(hours)) {
                    List<DepartureViewModel> departureViewModels = new ArrayList<>();
                    departureItemsPerHour.put(hours, departureViewModels);
                }

                DepartureViewModel viewModel = new DepartureViewModel(departure);
                departureItemsPerHour.get(hours).add(viewModel);
            } catch (RuntimeException e) {
                logger.error("Error grouping departures by hour", e);
            }
        }

        return departureItemsPerHour;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();

        calendar.set(year, monthOfYear, dayOfMonth);
        Date date = calendar.getTime();
        updateTimetableDeparturesAdapter(date);
    }
}
