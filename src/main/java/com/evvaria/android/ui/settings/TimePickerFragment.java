package com.evvaria.android.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

	private static final String SAVED_HOUR = "saved_hour";
	private static final String SAVED_MINUTE = "saved_minute";
	/**
	 * The listener is kept only in this field and is not stored in the arguments, so a fragment
	 * recreated by the system has none.
	 */
	private TimePickerDialog.OnTimeSetListener onTimeSetListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated without its listener, a time picked would be discarded: the picker closes
		if (onTimeSetListener == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The current time is used for any value missing from the arguments.
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// The arguments must be present, so create instances through newInstance.
		Bundle bundle = getArguments();
		if (bundle.containsKey(SAVED_HOUR)) {
			hour = bundle.getInt(SAVED_HOUR);
		}

		if (bundle.containsKey(SAVED_MINUTE)) {
			minute = bundle.getInt(SAVED_MINUTE);
		}

		Activity activity = getActivity();
		return new TimePickerDialog(activity, onTimeSetListener, hour, minute,
				DateFormat.is24HourFormat(activity));
	}

	public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
		this.onTimeSetListener = onTimeSetListener;
	}

	public static TimePickerFragment newInstance(
			TimePickerDialog.OnTimeSetListener onTimeSetListener, int hourOfDay, int minute) {
		TimePickerFragment f = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putInt(SAVED_HOUR, hourOfDay);
		args.putInt(SAVED_MINUTE, minute);
		f.setArguments(args);
		f.setOnTimeSetListener(onTimeSetListener);
		return f;
	}
}
