/*
 * Builds a title string of a line number followed by a station name, with the line number part
 * given its own background and text colour.
 */
package com.evvaria.android.ui.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

public final class ViewComponentUtils {
	
	
    private ViewComponentUtils() {
        // only static utility functions
    }
	
	
	public static CharSequence getTitleWithLineAndStation(String lineNumberRaw, final String stationNameRaw,
			final int lineNumberBackgroundColor, final int lineNumberForegroundColor) {
		if (lineNumberRaw == null) {
			lineNumberRaw = "";
		}
		// For line "12" and station "Main" the title is " 12  Main"; a span length of 4 colours "
		// 12 ", that is the number plus one space on each side. A null line gives a two-space
		// coloured block, and a null station becomes "null".
		final String title = " " + lineNumberRaw + "  " + stationNameRaw;
		final Spannable spanned = SpannableString.valueOf(title);
		final int lineNumberLength = lineNumberRaw.length() + 2;
		final BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(lineNumberBackgroundColor);
		spanned.setSpan(backgroundColorSpan, 0, lineNumberLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(lineNumberForegroundColor);
		spanned.setSpan(foregroundColorSpan, 0, lineNumberLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanned;
	}

}
