/*
 * Builds timetable item labels as a localized prefix, a colon and a space, then the station name,
 * with only the station name in bold. The three public helpers differ only in the string resource
 * they pass as the prefix, and all share one private builder.
 */
package com.evvaria.android.ui.timetable.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.evvaria.android.R;

public final class TimetableUiUtils {

    private TimetableUiUtils() {
    }

    public static Spannable getDepartureStationDescriptionForTimetableItem(Context context, String stationName) {
        return getStationDescriptionForTimetableItem(context.getString(R.string.from), stationName);
    }

    public static Spannable getDestinationStationDescriptionForTimetableItem(Context context, String stationName) {
        return getStationDescriptionForTimetableItem(context.getString(R.string.to), stationName);
    }

    public static Spannable getDirectionStationDescriptionForTimetableItem(Context context, String stationName) {

        return getStationDescriptionForTimetableItem(context.getString(R.string.direction), stationName);
    }

    private static Spannable getStationDescriptionForTimetableItem(String description, String stationName) {

        // A null station name becomes empty, so the result is just the prefix plus ": ", and the
        // bold span then covers zero characters.
        final String stationDescription = description + ": " + ((stationName == null) ? "" : stationName);
        Spannable spannable = new SpannableString(stationDescription);

        StyleSpan stationNameSpan = new StyleSpan(Typeface.BOLD);

        // The span starts after the prefix and the two characters of ": ". For prefix "To" and
        // station "Oslo", the text "To: Oslo" is bold from index 4 to 8.
        spannable.setSpan(stationNameSpan, description.length() + 2, stationDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
