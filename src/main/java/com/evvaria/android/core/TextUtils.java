package com.evvaria.android.core;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers: translations held per language, and search text without accents.
 */
public final class TextUtils {

	private TextUtils() {
	}

	/**
	 * Returns the translation for the locale (a language code such as "de"). When there is none,
	 * a text that must be shown (fallback true) takes the first translation that exists; otherwise
	 * null is returned. A null map gives null.
	 */
	public static String getTranslated(Map<String, String> translations, String locale, boolean fallback) {
		if (translations == null) {
			return null;
		}
		String text = translations.get(locale);
		if (text == null && fallback) {
			for (String translation : translations.values()) {
				if (translation != null) {
					return translation;
				}
			}
		}
		return text;
	}

	/**
	 * Removes accents and umlauts ("Zürich" gives "Zurich"), so that a search matches with or
	 * without them. A null text gives an empty one.
	 */
	public static String romanize(String text) {
		if (text == null) {
			return "";
		}
		return StringUtils.stripAccents(text);
	}
}
