package com.evvaria.android.core;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public final class UrlUtils {

	private static final String LOG_TAG = "UrlUtils";

	private UrlUtils() {
	}

	/**
	 * Resolves the relative URL against the base, e.g. "http://h/rt/" and "trips/1" give
	 * "http://h/rt/trips/1"; an absolute relative URL stands on its own. Gives null when there is
	 * no relative URL or the result is not a valid URL.
	 */
	public static URL constructUrl(String baseUrl, String relativeUrl) {
		if (relativeUrl == null || relativeUrl.length() == 0) {
			return null;
		}
		try {
			URL base = (baseUrl == null || baseUrl.length() == 0) ? null : new URL(baseUrl);
			return new URL(base, relativeUrl);
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Invalid URL '" + baseUrl + "' + '" + relativeUrl + "'", e);
			return null;
		}
	}
}
