/*
 * Finds the zero-based position of a key in a map's iteration order, or -1.
 */
package com.evvaria.android.core;

import java.util.Map;
import java.util.Set;

/**
 * Map utility functions.
 */
public final class MapUtils {

	private MapUtils() {
	}

	public static <T, K> int getPositionByKey(Map<T, K> map, T objectToFind) {
		int position = 0;
		Set<Map.Entry<T, K>> entrySet = map.entrySet();
		for(Map.Entry<T, K> entry : entrySet) {
			if (entry.getKey().equals(objectToFind)) {
				break;
			}
			position++;
		}
		// For keys a, b, c, looking up b gives 1, and a missing key gives 3, which becomes -1.
		if (position == map.size()) {
			position = -1;
		}
		return position;
	}
}
