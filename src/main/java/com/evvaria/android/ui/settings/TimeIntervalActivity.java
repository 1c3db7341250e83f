/*
 * Lets the user edit the time window of one notification item, received serialized in the
 * launching intent: start and end time, an all-day flag, the weekdays and the station. Each
 * control writes straight into the item's TimeIntervalModel and then calls updateView, which
 * redraws every control from that model, so the model is the one shared state. Picking a station
 * launches StationsSearchActivity with the item, and onActivityResult swaps in the item it sends
 * back. OK checks that the start is before the end and returns the item with its list position;
 * Cancel returns RESULT_CANCELED and no item.
 */
package com.evvaria.android.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.stations.search.StationsSearchActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TimeIntervalActivity extends AbstractStandardActivity {

	/**
	 * Set in onCreate from the intent extra and replaced whole after a station is picked; every
	 * handler reads and changes it.
	 */
	private NotificationListItem notificationListItem;

	private TextView fromTextView;
	private TextView toTextView;

	private Button stationButton;
	private Button fromButton;
	private Button toButton;
	private Button weekdaysButton;

	private Button okButton;
	private Button cancelButton;

	private CompoundButton allDayCheckbox;

	/**
	 * Maps localized long day names to Calendar day constants, for example "Monday" to
	 * Calendar.MONDAY (2) in an English locale; the weekday dialog uses it both to label its items
	 * and to turn a chosen label back into a number.
	 */
	final Map<String, Integer> dayOfWeekNames = Calendar.getInstance()
			.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

	private View toButtonLayout;
	private View fromButtonLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_interval);

		// The item must be present, since updateView below reads its time interval and station at
		// once.
		notificationListItem = (NotificationListItem) getIntent()
				.getSerializableExtra("notification_list_item");

		stationButton = (Button) findViewById(R.id.stationButton);
		stationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStationClick(v);
			}
		});

		fromTextView = (TextView) findViewById(R.id.fromTextView);

		fromButton = (Button) findViewById(R.id.fromButton);
		fromButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFromClick(v);
			}
		});
		fromButtonLayout = findViewById(R.id.fromButtonLayout);

		toTextView = (TextView) findViewById(R.id.toTextView);

		toButton = (Button) findViewById(R.id.toButton);
		toButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToClick(v);
			}
		});
		toButtonLayout = findViewById(R.id.toButtonLayout);

		allDayCheckbox = (CompoundButton) findViewById(R.id.allDayCheckbox);
		// Ticking all day hides and disables both time controls and writes the flag to the model,
		// so the stored times stay unchanged but are not shown.
		allDayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				fromTextView.setEnabled(!isChecked);
				fromButton.setEnabled(!isChecked);

				toTextView.setEnabled(!isChecked);
				toButton.setEnabled(!isChecked);

				fromTextView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				fromButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				fromButtonLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);

				toTextView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				toButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				toButtonLayout.setVisibility(!isChecked ? View.VISIBLE : View.GONE);

				notificationListItem.getTimeInterval().setAllDay(isChecked);
			}
		});

		weekdaysButton = (Button) findViewById(R.id.weekdaysButton);
		weekdaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeekdaysPopup();
			}
		});

		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult();
			}
		});

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discard();
			}
		});

		// Runs after all listeners are set, so the setChecked call in updateView also applies the
		// all-day visibility when the box changes state.
		updateView(notificationListItem);
	}

	private void onStationClick(View v) {
		Intent intent = new Intent(this, StationsSearchActivity.class);
		intent.putExtra("select_favorite_watch_activity",
				true);
		ArrayList<String> allSchedulesDbNames = App.getInstance()
				.getScheduleManager().getAllSchedulesDbNames();
		intent.putExtra("evvaria.schedules", allSchedulesDbNames);
		intent.putExtra("notification_list_item",
				notificationListItem);
		intent.putExtra("return_to_time_interval",
				true);
		// The request code must match the check in onActivityResult.
		startActivityForResult(intent,
				WatchSettingsActivity.REQUEST_CODE_SELECT_STATION);
	}

	/**
	 * Builds a multi-choice dialog of day names; changes are kept in a local list and reach the
	 * model only when OK is pressed.
	 */
	private void showWeekdaysPopup() {

		final TimeIntervalModel timeInterval = notificationListItem
				.getTimeInterval();

		ValueComparator bvc = new ValueComparator(dayOfWeekNames);

		// Sorted by day number through ValueComparator, so the items appear in Calendar order
		// starting at Sunday (1).
		final Map<String, Integer> daysOfWeek = new TreeMap<String, Integer>(bvc);
		daysOfWeek.putAll(dayOfWeekNames);

		// Because the comparator never returns 0, lookups on daysOfWeek would not find a key, so
		// day numbers are read from dayOfWeekNames instead.
		Set<String> strings = daysOfWeek.keySet();
		final String[] items = strings.toArray(new String[0]);
		final boolean[] checkedItems = new boolean[items.length];

		final List<Integer> selectedItems = new ArrayList<Integer>();

		int i = 0;
		List<Integer> weekdaysList = timeInterval.getWeekdaysList();
		// Pre-checks each day already stored; with an empty stored list, which means every day, no
		// box starts checked.
		for (String day : strings) {
			Integer dayOfWeekInt = dayOfWeekNames.get(day);
			Preconditions.checkNotNull(dayOfWeekInt);
			boolean containsDay = weekdaysList != null
					&& weekdaysList.contains(dayOfWeekInt);
			checkedItems[i] = containsDay;

			if (containsDay) {
				selectedItems.add(dayOfWeekInt);
			}
			i++;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.select_weekdays);

		alertDialogBuilder.setMultiChoiceItems(items, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int indexSelected,
							boolean isChecked) {
						String day = items[indexSelected];
						Integer dayOfWeekInt = dayOfWeekNames.get(day);
						Preconditions.checkNotNull(dayOfWeekInt);
						if (isChecked) {
							selectedItems.add(dayOfWeekInt);
						} else {
							// dayOfWeekInt is an Integer, so this removes by value rather than by
							// index.
							selectedItems.remove(dayOfWeekInt);
						}
					}
				});

		alertDialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Clears the model's list in place, then refills it only when fewer than
						// all days are chosen: choosing Monday and Wednesday stores [2, 4] sorted,
						// while choosing all seven or none leaves the list empty.
						timeInterval.getWeekdaysList().clear();

						// all days selected is stored as an empty list, meaning every day
						if (selectedItems.size() < daysOfWeek.size()) {
							Collections.sort(selectedItems);
							for (Integer weekday : selectedItems) {
								timeInterval.getWeekdaysList().add(weekday);
							}
						}
						updateView(notificationListItem);
						dialog.dismiss();
					}
				});

		alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Redraws every control from the item; times are zero-padded, so hour 9 and minute 5 show as
	 * "09:05".
	 */
	private void updateView(NotificationListItem listItem) {
		TimeIntervalModel timeInterval = listItem.getTimeInterval();

		stationButton.setText(listItem.getStation().getDisplayName());

		int hourFrom = timeInterval.getHourFrom();
		int minuteFrom = timeInterval.getMinuteFrom();
		String from = String.format("%02d:%02d", hourFrom, minuteFrom);
		fromButton.setText(from);

		int hourTo = timeInterval.getHourTo();
		int minuteTo = timeInterval.getMinuteTo();
		String to = String.format("%02d:%02d", hourTo, minuteTo);
		toButton.setText(to);

		// CompoundButton only fires its listener when the checked state changes, which is what
		// keeps the time controls' visibility in step with the model.
		allDayCheckbox.setChecked(timeInterval.isAllDay());

		weekdaysButton.setText(timeInterval.getWeekdaysString());
	}

	/**
	 * Opens the picker at the stored start time; a chosen time is written into the model and the
	 * view redrawn.
	 */
	public void onFromClick(View view) {
		TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				TimeIntervalModel timeInterval = notificationListItem
						.getTimeInterval();
				timeInterval.setHourFrom(hourOfDay);
				timeInterval.setMinuteFrom(minute);
				updateView(notificationListItem);
			}
		};

		int hourFrom = notificationListItem.getTimeInterval().getHourFrom();
		int minuteFrom = notificationListItem.getTimeInterval().getMinuteFrom();

		TimePickerFragment.newInstance(onTimeSetListener, hourFrom, minuteFrom)
				.show(getSupportFragmentManager(), "timePickerFrom");

	}

	/**
	 * Same as onFromClick, for the end time.
	 */
	public void onToClick(View view) {
		TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				TimeIntervalModel timeInterval = notificationListItem
						.getTimeInterval();
				timeInterval.setHourTo(hourOfDay);
				timeInterval.setMinuteTo(minute);
				updateView(notificationListItem);
			}
		};

		int hourTo = notificationListItem.getTimeInterval().getHourTo();
		int minuteTo = notificationListItem.getTimeInterval().getMinuteTo();

		TimePickerFragment.newInstance(onTimeSetListener, hourTo, minuteTo)
				.show(getSupportFragmentManager(), "timePickerTo");

	}

	/**
	 * The start must be strictly earlier than the end on the same day: 10:30 to 10:30 fails on
	 * minutes, 10:30 to 11:00 passes, and 22:00 to 01:00 fails because 1 < 22, so an interval
	 * across midnight is rejected.
	 */
	private boolean areTimesValid(int hourFrom, int minuteFrom, int hourTo,
			int minuteTo) {
		boolean timesAreInvalid = false;
		if (hourFrom == hourTo) {
			timesAreInvalid = minuteTo <= minuteFrom;
		} else {
			timesAreInvalid = hourTo < hourFrom;
		}

		return !timesAreInvalid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& requestCode == WatchSettingsActivity.REQUEST_CODE_SELECT_STATION) {
			// The station search returns a full item carrying the chosen station, which replaces
			// the current one along with any time edits it carried.
			NotificationListItem notificationListItemFromExtra = (NotificationListItem) data
					.getSerializableExtra("notification_list_item");
			notificationListItem = notificationListItemFromExtra;
			updateView(notificationListItem);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendResult() {
		String from = fromButton.getText().toString();
		String to = toButton.getText().toString();

		if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
			Toast.makeText(this, getString(R.string.please_select_from_to),
					Toast.LENGTH_SHORT).show();
			return;
		}

		TimeIntervalModel timeInterval = notificationListItem.getTimeInterval();

		// Validation runs even when all day is set, using the hidden stored times.
		if (!areTimesValid(timeInterval.getHourFrom(),
				timeInterval.getMinuteFrom(), timeInterval.getHourTo(),
				timeInterval.getMinuteTo())) {
			Toast.makeText(this,
					getString(R.string.from_time_must_be_before_to),
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra("notification_list_item",
				notificationListItem);
		// Echoes back the position the caller passed in, or -1 if it passed none, so the caller
		// can tell which list entry to replace.
		returnIntent.putExtra(
				"notification_list_item_pos",
				getIntent().getIntExtra(
						"notification_list_item_pos",
						-1));
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Edits made so far are left in this activity's item only and are not returned.
	 */
	private void discard() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}

	// Orders day names by their day-of-week value; never reports two keys as equal
	private static class ValueComparator implements Comparator<String> {
		Map<String, Integer> base;

		public ValueComparator(Map<String, Integer> base) {
			this.base = base;
		}

		@Override
		public int compare(String a, String b) {
			// Equal day numbers give 1, so no two names compare as equal; each name in
			// dayOfWeekNames has its own number, so every name still gets its own entry.
			if (base.get(a) >= base.get(b)) {
				return 1;
			} else {
				return -1;
			}
		}
	}
}
