package com.albedor.android.girders.core.io.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value storage of unsecure data (no passwords or other confidential information) in one
 * private shared preferences file. Values persist across sessions.
 */
public class SharedPreferencesStorage {

	private final Context context;
	private final String prefsName;

	public SharedPreferencesStorage(Context context, String prefsName) {
		this.context = context;
		this.prefsName = prefsName;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Reading a key stored with another type throws ClassCastException; only a missing key gives
	 * the default value.
	 */
	public String readString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	/**
	 * Written synchronously with commit; storing null removes the key.
	 */
	public void storeString(String key, String value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, value);
		editor.commit();
	}

	public boolean readBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public void storeBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
