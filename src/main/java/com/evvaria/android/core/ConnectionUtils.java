package com.evvaria.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public final class ConnectionUtils {
	private static final String LOG_TAG = "ConnectionUtils";

	private ConnectionUtils() {
	}

	/**
	 * Returns the message to show when there is no internet connection.
	 * 
	 * @return connection message
	 */
	public static String getNoConnectionMessage() {
		// Airplane mode is checked first, so its message wins even with Wi-Fi on. With a working
		// connection the failure is shown as a generic error.
		if (ConnectionUtils.isAirplaneModeOn()) {
			return App.getInstance().getString(R.string.no_connection_flight_mode);
		}
		else if (ConnectionUtils.hasConnection()) {
			return App.getInstance().getString(R.string.error);
		}
		return App.getInstance().getString(R.string.no_connection);
	}
	
	/**
	 * Return whether there is network connection
	 * 
	 * @return network connection
	 */
	public static boolean hasConnection() {
       // Wi-Fi, then mobile, then the active network; any one that is connected is enough.
       ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       if (wifiNetwork != null && wifiNetwork.isConnected()) {
           return true;
       }

       NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
       if (mobileNetwork != null && mobileNetwork.isConnected()) {
           return true;
       }

       NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
       if (activeNetwork != null &&  activeNetwork.isConnected()) {
           return true;
       }

       return false;
    }

	/**
     * Return whether airplane mode is on.
     *
     * @return whether airplane mode is on.
     */
    private static boolean isAirplaneModeOn() {
        // A missing setting reads as 0, meaning off.
        return Settings.System.getInt(App.getInstance().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
	 * Get url content.
	 * 
	 * @param url
	 * @return url content
	 */
	public static String getUrlContent(String url) {
		InputStream in = null;
		String result = null;

		try{
			Log.i(LOG_TAG, "Get "+url);
			URL obj = new URL(url);
			URLConnection urlConnection = obj.openConnection();
			// set headers 
			urlConnection.setRequestProperty("Accept", "*/*");
			// Waits at most 5 seconds to connect and 15 seconds for each read.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(15000);
			in = urlConnection.getInputStream();
			// The content encoding names a compression, not a charset; the body is read as UTF-8.
			if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}

			result = IOUtils.readString(in, "UTF-8");
		}catch(RuntimeException e){
			Log.e(LOG_TAG, "Error getting data from url '"+url+"'", e);
		}catch(IOException e){
			Log.e(LOG_TAG, "Error getting data from url '"+url+"'", e);
		}
		finally{
			IOUtils.close(in);
		}

		// Returns null on any I/O or runtime error. Errors are logged, not thrown, and the stream
		// is closed in every case.
		return result;
	} 
}
