/*
 * Recent-stations list capped at 15 entries, stored in recent.csv and reached through one lazily
 * created instance.
 */
package com.evvaria.android.network.recent;

public class RecentStationsManager extends AbstractRecentManager {
	
	private static RecentStationsManager instance;
	
	
	public static RecentStationsManager getInstance() {
		if(instance == null) {
			instance = new RecentStationsManager();
		} 
		return instance;
	}
	
	
	public boolean isLimitSupported() {
		return true;
	}

	
	public int getMaximumNumberOfStations() {
		return 15;
	}


	public String getListStoreFilename() {
		return "recent.csv";
	}

	
}
