package com.evvaria.android.ads;

import android.webkit.JavascriptInterface;

/**
 * Provide access to the image size from the ad WebView
 */
public class AdImageAccessor {

	private static int height = 0;

	@JavascriptInterface
	public void setHeight(String height){
		// Input that is not an integer leaves the previously stored height unchanged.
		try {
			int parsedHeight = Integer.parseInt(height);
			synchronized (AdImageAccessor.class) {
				AdImageAccessor.height = parsedHeight;
			}
		}
		catch (NumberFormatException nfe){
			// do nothing
		}
	}

	@JavascriptInterface
	public static synchronized int getHeight(){
		// Reading consumes the value: it is reset to 0, so a later call returns 0 until setHeight
		// stores a new number.
		int temp = height;
		height = 0;
		return temp;
	}
}
