package com.evvaria.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvaria.android.App;

/**
 * Provides convenient API for storing unsecure data 
 * (not passwords or other confidential information) with shared preferences,
 * <p>
 * This class allows data to be saved persistently using key/value pairs
 * of primitive data types. 
 * <p> The data will persist across user sessions (even if your application is killed)
 * @see android.content.SharedPreferences
 */
public final class UnsecureStorage {
	
	/**
	 * Values are stored under these key strings, so changing one leaves existing values behind
	 * under the old key.
	 */
	public static final String KEY_LAST_UPDATE_CHECK = "lastUpdateCheck";
	public static final String KEY_INSTALLED_VERSION = "installedVersion";
	public static final String PREFERENCE_KEY_LAST_VIEWED_NETWORK_ID = "evvaria.lastViewedNetworkId";

	/**
	 * All keys share one private preferences file. Renaming it makes every stored value
	 * unreachable.
	 */
	private static final String PREFS_NAME = "com.evvaria.android";
	
	// not intended to be instantiated
	private UnsecureStorage(){}
	
	/**
	 * Reads a value (String) from the UnsecureStorage
	 * @param key the key in the value pair
	 * @param defValue the default value
	 * @return the value
	 */
	public static String readString(String key, String defValue){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reading a key stored with a different type throws ClassCastException, so each key must
		// keep a single type. Only missing keys fall back to defValue.
		return settings.getString(key, defValue);
	}
	
	/**
	 * Stores a value (String) in the UnsecureStorage
	 * @param key the key in the value pair
	 * @param value the value
	 */
	public static void storeString(String key, String value){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Storing null is treated by SharedPreferences like removing the key.
		editor.putString(key, value);
		// commit writes to disk synchronously on the calling thread. Its success flag is not
		// passed back to the caller.
		editor.commit();
	}

	/**
	 * Reads a value (Integer) from the UnsecureStorage
	 * @param key the key in the value pair
	 * @param defValue the default value
	 * @return the value
	 */
	public static int readInt(String key, int defValue){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, defValue);
	}
	
	/**
	 * Stores a value (Integer) in the UnsecureStorage
	 * @param key the key in the value pair
	 * @param value the value
	 */
	public static void storeInt(String key, int value){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Reads a value (Long) from the UnsecureStorage
	 * @param key the key in the value pair
	 * @param defValue the default value
	 * @return the value
	 */
	public static long readLong(String key, long defValue){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A value stored with storeInt cannot be read back with readLong; the types must match.
		return settings.getLong(key, defValue);
	}
	
	/**
	 * Stores a value (Long) in the UnsecureStorage
	 * @param key the key in the value pair
	 * @param value the value
	 */
	public static void storeLong(String key, long value){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Reads a value (Boolean) from the UnsecureStorage
	 * @param key the key in the value pair
	 * @param defValue the default value
	 * @return the value
	 */
	public static boolean readBoolean(String key, boolean defValue){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}
	
	/**
	 * Stores a value (Boolean) in the UnsecureStorage
	 * @param key the key in the value pair
	 * @param value the value
	 */
	public static void storeBoolean(String key, boolean value){
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Deletes a value from UnsecureStorage
	 * @param key the key to be deleted
	 */
	public static void deleteData(String key) {
		SharedPreferences settings =  App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removing a key that is not present has no effect.
		editor.remove(key);
		editor.commit();
	}

}
