/*
 * Favourites list with no size cap, stored in favorites.csv and reached through one lazily created
 * instance.
 */
package com.evvaria.android.network.recent;

import com.evvaria.android.model.RecentStation;

import java.util.List;

public class FavoriteStationsManager extends AbstractRecentManager {
	
	private static FavoriteStationsManager instance;

	
	public static FavoriteStationsManager getInstance() {
		if(instance == null) {
			instance = new FavoriteStationsManager();
		} 
		return instance;
	}
	
	
	public boolean isLimitSupported() {
		return false;
	}
	
	public int getMaximumNumberOfStations() {
		// This value is never read, because isLimitSupported returns false.
		return Integer.MAX_VALUE;
	}

	public String getListStoreFilename() {
		return "favorites.csv";
	}


	/**
	 * The given list becomes the shared field itself, so later add or delete calls change it; a
	 * null list stores an empty string.
	 */
	public void replaceAllFavoriteStations(List<RecentStation> favorites) {
		stations = favorites;
		store();
	}

	
	
}
