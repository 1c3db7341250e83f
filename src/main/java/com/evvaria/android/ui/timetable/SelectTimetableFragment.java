/*
 * Guides the user through four choices in order (start station, line, destination station, date)
 * and then opens TimetableDeparturesActivity with all four as extras. Each text view launches a
 * picker activity for a result, and onActivityResult routes that result by request code to an
 * update method. An update method clears and disables every later step whenever an earlier choice
 * actually changes. Each new selection also starts a background fetch on the app dispatcher and
 * ignores its result. onResume recomputes the continue button, which is enabled only when every
 * choice is set.
 */
package com.evvaria.android.ui.timetable;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.common.base.Verify;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.line.LineServiceWithNetworking;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.station.StationServiceWithNetworking;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.ui.lines.LinesListActivity;
import com.evvaria.android.ui.stations.search.StationsSearchActivity;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTimetableFragment extends Fragment
        implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * These codes tell onActivityResult which picker has returned, so they must stay distinct from
     * each other.
     */
    public static final int REQUEST_START_STATION = 1005;
    public static final int REQUEST_LINE = 1006;
    public static final int REQUEST_DESTINATION_STATION = 1007;

    private final Logger logger = LoggerFactory.getLogger("SelectTimetableFragment");

    private TextView lineTextViewLabel;
    private TextView startStationTextViewLabel;
    private TextView destinationStationTextViewLabel;
    private TextView lineTextView;
    private TextView startStationTextView;
    private TextView destinationStationTextView;

    /**
     * The dialog starts on today's date; timetableCalendar holds the date that is actually chosen.
     */
    private DatePickerDialog timetableDatePicker;
    private Calendar timetableCalendar;

    private TextView timetableDateTextView;
    private TextView dateLabelTextView;

    private StationServiceWithNetworking stationServiceWithNetworking;
    private LineServiceWithNetworking lineServiceWithNetworking;

    private Button continueButton;

    /**
     * A null value means that step has not been chosen yet; choosing a different earlier step
     * resets the later ones to null.
     */
    private Station selectedStartStation;
    private Station selectedDestinationStation;
    private Line selectedLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the services from the App singleton before preloadStations uses them.
        stationServiceWithNetworking = App.getInstance().getStationServiceWithNetworking();
        lineServiceWithNetworking = App.getInstance().getLineServiceWithNetworking();
        preloadStations();
    }

    /**
     * onActivityResult runs before onResume when a picker returns, so the button state here
     * already reflects the new selection.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateContinueButton();
    }

    public static SelectTimetableFragment newInstance() {
        return new SelectTimetableFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_timetable, container, false);
        initRootView(rootView);
        return rootView;
    }

    /**
     * Looks up and wires every control; continue starts disabled, and the date shows today, so
     * timetableCalendar is set from the moment the view exists.
     */
    private void initRootView(View rootView) {
        lineTextViewLabel = (TextView) rootView.findViewById(R.id.lineLabelTextView);
        startStationTextViewLabel = (TextView) rootView.findViewById(R.id.startStationLabelTextView);
        destinationStationTextViewLabel = (TextView) rootView.findViewById(R.id.destinationStationLabelTextView);

        lineTextView = (TextView) rootView.findViewById(R.id.lineTextView);
        startStationTextView = (TextView) rootView.findViewById(R.id.startStationTextView);
        destinationStationTextView = (TextView) rootView.findViewById(R.id.destinationStationTextView);

        lineTextView.setOnClickListener(this);
        startStationTextView.setOnClickListener(this);
        destinationStationTextView.setOnClickListener(this);

        continueButton = (Button) rootView.findViewById(R.id.continueToTimetableButton);
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(this);

        dateLabelTextView = (TextView) rootView.findViewById(R.id.dateLabelTextView);
        timetableDateTextView = (TextView) rootView.findViewById(R.id.timetableDateEditText);
        timetableDateTextView.setOnClickListener(this);

        initDatePicker();
        updateDateTextView(Calendar.getInstance());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initDatePicker() {
        timetableCalendar = Calendar.getInstance();
        timetableDatePicker = new DatePickerDialog(getContext(), this, timetableCalendar.get(Calendar.YEAR),
                timetableCalendar.get(Calendar.MONTH),
                timetableCalendar.get(Calendar.DAY_OF_MONTH));
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * month is zero-based as in Calendar, so 3 March arrives as 2. Calendar.getInstance() keeps
     * the current time of day in the fields that set() does not touch.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        date.set(year, month, dayOfMonth);
        updateDateTextView(date);
    }

    /**
     * Formats the date with IsoDateUtils.FORMAT_SBB and stores that same Calendar, which is what
     * is later sent to the timetable screen.
     */
    private void updateDateTextView(Calendar date) {
        timetableDateTextView.setText(IsoDateUtils.formatDate(date.getTime(), IsoDateUtils.FORMAT_SBB));
        timetableCalendar = date;
    }

    private void updateContinueButton() {
        boolean isEnabled = (selectedLine != null && selectedStartStation != null &&
                selectedDestinationStation != null && timetableCalendar != null);
        continueButton.setEnabled(isEnabled);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.startStationTextView) {
            goToAllStationsSearch();
        } else if (id == R.id.lineTextView) {
            goToLineListingScreen();
        } else if (id == R.id.destinationStationTextView) {
            goToSearchStationsByLine();
        } else if (id == R.id.timetableDateEditText) {
            showDatePicker();
        } else if (id == R.id.continueToTimetableButton) {
            goToTimetableActivity();
        }
    }

    /**
     * Results with no data or no extras, such as a picker closed without a choice, are only
     * logged. Both station pickers return their result under "resultData" and the line picker
     * under "lineSelected"; resultCode is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
            if (requestCode == REQUEST_START_STATION) {
                if (data.hasExtra("resultData")) {
                    Station selectedStation = (Station) data.getSerializableExtra("resultData");
                    updateStartStation(selectedStation);
                }
            } else if (requestCode == REQUEST_LINE) {
                if (data.hasExtra("lineSelected")) {
                    Line selectedLine = (Line) data.getSerializableExtra("lineSelected");
                    updateSelectedLine(selectedLine);
                }
            } else if (requestCode == REQUEST_DESTINATION_STATION) {
                if (data.hasExtra("resultData")) {
                    Station selectedStation = (Station) data.getSerializableExtra("resultData");
                    updateDestinationStation(selectedStation);
                }
            }
            logger.debug("Returned result for request: " + requestCode);
        } else {
            logger.debug("No data passed for request: " + requestCode);
        }
    }

    private void goToAllStationsSearch() {
        Intent intent = new Intent(getActivity(), StationsSearchActivity.class);
        intent.putExtra("stationsFromApi", true);
        startActivityForResult(intent, REQUEST_START_STATION);
    }

    /**
     * Clicks on the line view do nothing until a start station exists, because the line listing is
     * requested for that station's reference id.
     */
    private void goToLineListingScreen() {
        if (selectedStartStation != null) {
            Intent intent = new Intent(getActivity(), LinesListActivity.class);
            intent.putExtra("station", selectedStartStation.getReferenceId());
            startActivityForResult(intent, REQUEST_LINE);
        }
    }

    /**
     * The destination search is limited to the chosen line, so it needs both a start station and a
     * line.
     */
    private void goToSearchStationsByLine() {
        if (selectedStartStation != null && selectedLine != null) {
            Intent intent = new Intent(getActivity(), StationsSearchActivity.class);
            intent.putExtra("stationsFromApi", true);
            intent.putExtra("lineId", selectedLine.getId());
            startActivityForResult(intent, REQUEST_DESTINATION_STATION);
        }
    }

    /**
     * Verify.verifyNotNull throws VerifyException on null; the continue button's enable rule
     * normally keeps this path from being reached with a missing choice.
     */
    private void goToTimetableActivity() {
        Verify.verifyNotNull(selectedLine);
        Verify.verifyNotNull(selectedStartStation);
        Verify.verifyNotNull(timetableCalendar);
        Verify.verifyNotNull(selectedDestinationStation);

        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, TimetableDeparturesActivity.class);
        intent.putExtra("line", selectedLine);
        intent.putExtra("start_station", selectedStartStation);
        intent.putExtra("destination_station", selectedDestinationStation);
        // The date is passed as a java.util.Date from getTime(), not as the Calendar.
        intent.putExtra("timetable_date", timetableCalendar.getTime());

        activity.startActivity(intent);
    }

    private void showDatePicker() {
        timetableDatePicker.show();
    }

    /**
     * Acts only when the reference id differs, so picking the same station again keeps the chosen
     * line and destination. A new station clears the line, enables the line view, clears and
     * disables the destination, and disables the date.
     */
    private void updateStartStation(Station station) {

        if (selectedStartStation == null || !selectedStartStation.getReferenceId().equals(station.getReferenceId())) {

            logger.info("Update start station: {}", station.getName());

            selectedStartStation = station;
            preloadLinesForStation(selectedStartStation);
            startStationTextView.setText(selectedStartStation.getDisplayNameWithStationFirst());
            // enableLines also sets selectedLine to null, so enabling the line step always clears
            // the previous line.
            enableLines(true);
            enableDestinationStation(false);
            if (timetableDateTextView.isEnabled()) {
                enableDate(false);
            }
        }

    }

    /**
     * A different line keeps the start station, clears and enables the destination, and disables
     * the date until a new destination is picked.
     */
    private void updateSelectedLine(Line line) {

        if (selectedLine == null || !selectedLine.getId().equals(line.getId())) {

            logger.info("Update line: {}", line.getLineName());

            selectedLine = line;
            preloadStationsForLine(selectedLine);
            lineTextView.setText(selectedLine.getLineName());
            enableDestinationStation(true);
            if (timetableDateTextView.isEnabled()) {
                enableDate(false);
            }
        }
    }

    /**
     * A new destination is the last selection step, so it enables the date field.
     */
    private void updateDestinationStation(Station station) {

        if (selectedDestinationStation == null || !selectedDestinationStation.getReferenceId().equals(station.getReferenceId())) {

            logger.info("Update destination station: {}", station.getName());

            selectedDestinationStation = station;
            destinationStationTextView.setText(selectedDestinationStation.getDisplayNameWithStationFirst());
            enableDate(true);
        }
    }

    /**
     * selectedLine is cleared whether the step is being enabled or disabled.
     */
    private void enableLines(boolean enable) {
        resetAndEnableTextView(lineTextView, enable);
        lineTextViewLabel.setEnabled(enable);
        selectedLine = null;
    }

    private void enableDestinationStation(boolean enable) {
        resetAndEnableTextView(destinationStationTextView, enable);
        destinationStationTextViewLabel.setEnabled(enable);
        selectedDestinationStation = null;
    }

    /**
     * Only the enabled state of the date views changes; the chosen date and timetableCalendar are
     * left as they are.
     */
    private void enableDate(boolean enable) {
        timetableDateTextView.setEnabled(enable);
        dateLabelTextView.setEnabled(enable);
    }

    private void resetAndEnableTextView(TextView textView, boolean enable) {
        resetTextView(textView);
        textView.setEnabled(enable);
    }

    private void resetTextView(TextView textView) {
        textView.setText("");
        textView.clearFocus();
    }

    /**
     * Submits the station fetch to the app dispatcher and discards its result; the callable
     * returns null only to satisfy Callable<Void>.
     */
    private void preloadStations() {
        App.getInstance().getDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                stationServiceWithNetworking.getStations();
                return null;
            }
        });
    }

    /**
     * The line is captured as a final parameter, so the task fetches stations for the line chosen
     * at the moment it was submitted, even if selectedLine changes before it runs.
     */
    private void preloadStationsForLine(final Line selectedLine) {
        App.getInstance().getDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                stationServiceWithNetworking.getStationsByLine(selectedLine.getId());
                return null;
            }
        });
    }

    /**
     * Fetches the lines serving the new start station by its reference id; like the other
     * preloads, its result is discarded.
     */
    private void preloadLinesForStation(final Station selectedStation) {
        App.getInstance().getDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                lineServiceWithNetworking.getLinesByStation(selectedStation.getReferenceId());
                return null;
            }
        });
    }
}
