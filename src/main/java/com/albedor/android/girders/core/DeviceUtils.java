package com.albedor.android.girders.core;

import android.content.Context;
import android.os.PowerManager;

/**
 * Device state helpers.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * @return true when the device is not interactive, i.e. the screen is off
	 */
	public static boolean isScreenOff(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return !powerManager.isInteractive();
	}
}
