/*
 * Maps a vehicle type name to an icon drawable using two parallel resource arrays: names in one
 * and icons at the same index in the other. The name is lowercased and compared exactly. The first
 * icon is returned when there is no match, when the input is null, or when a runtime error occurs
 * after the icon array was obtained.
 */
package com.evvaria.android.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.evvaria.android.R;

public final class LineUiUtils {
	
	
	public static Drawable getVehicleTypeIconDrawable(final String vehicleType, final Context context) {
		Drawable vehicleIconDrawable = null;
		final Resources resources = context.getResources();
		TypedArray vehicleTypesIcons = null;
		try {
			vehicleTypesIcons = resources.obtainTypedArray(R.array.vehicle_type_icons);
			if (vehicleType != null) {
				final String vehicleTypeLowercase = vehicleType.toLowerCase();
				final String[] vehicleTypes = resources.getStringArray(R.array.vehicle_type);
				// There is no break, so if a name appears twice the last matching index wins.
				for (int i = 0; i < vehicleTypes.length; i++) {
					final String vehicleIconKey = vehicleTypes[i];
					if (vehicleIconKey.equals(vehicleTypeLowercase)) {
						vehicleIconDrawable = vehicleTypesIcons.getDrawable(i);
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (vehicleIconDrawable == null && vehicleTypesIcons != null) {
			// Index 0 acts as the default icon.
			vehicleIconDrawable = vehicleTypesIcons.getDrawable(0);
		}
		if (vehicleTypesIcons != null) {
			// The typed array is recycled only after its last getDrawable call.
			vehicleTypesIcons.recycle();
		}
		return vehicleIconDrawable;
	}

}
