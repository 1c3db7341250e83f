/*
 * Keeps an ordered list of stations in memory and persists it as one text line per station, with
 * six semicolon-terminated fields, in a storage file whose name a subclass supplies. The stations
 * field is shared by every method: load clears and refills it from storage, store writes it back,
 * and add, delete and deleteAll change it before an optional or forced store. add moves a matching
 * entry, or a new one, to the front and, when the subclass supports a limit, drops the entry
 * pushed past the cap. add and findStationInList match entries by the same rules.
 */
package com.evvaria.android.network.recent;

import android.text.TextUtils;
import android.util.Log;

import com.evvaria.android.model.RecentStation;
import com.evvaria.android.storage.InternalStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public abstract class AbstractRecentManager {

	
	private static final String LOG_TAG = "AbstractRecentManager";

	/**
	 * Null until the first load or deleteAll; after load it is always a list, possibly empty.
	 * Subclasses may assign it directly.
	 */
	protected List <RecentStation> stations = null; 

	
	/**
	 * Subclass hooks: whether add caps the list, the cap itself, and the storage file name used by
	 * load and store.
	 */
	public abstract boolean isLimitSupported();
	public abstract int getMaximumNumberOfStations();
	public abstract String getListStoreFilename();
	
	
	
    /**
     * Rereads storage on every call, so entries added with store set to false are replaced by the
     * stored ones; the returned list is the shared field itself, not a copy.
     */
    public List<RecentStation> getStations() {

		load();
		return stations;
	}
    
    
    /**
     * A stored entry matches when name and network id are equal (null only equals null), its city
     * equals stationCity or stationCity is null, and its reference id equals stationReferenceId or
     * stationReferenceId is empty. A null name or network id does nothing.
     */
    public void add(final String stationName, String stationCity, final String networkId, final String networkName,
    				boolean stationRealTime, String stationReferenceId, boolean store) {
    	
    	if (stationName == null || networkId == null) {
    		return;
    	}
    	if (stations == null) {
			load();
		}
    	
    	int recentLength = 0;
		if (stations != null) {
			recentLength = stations.size();
		}
		
    	if (recentLength > 0) {
			int position = -1;
			for (int i = 0; i < recentLength; i++) {
				RecentStation recentStation = stations.get(i);
				if (!equals(recentStation.getStationName(), stationName) 
						|| !equals(recentStation.getNetworkId(), networkId)) {
					continue;
				}
				// With a null stationCity any stored city matches.
				boolean matches = equals(recentStation.getStationCity(), stationCity);
				if (!matches && stationCity != null) {
					continue;
				}
				matches = true;
				if(!TextUtils.isEmpty(stationReferenceId)) {
					matches = equals(recentStation.getStationReferenceId(), stationReferenceId);
				}
				if (!matches) {
					continue;
				}
				
				position = i;
				
				// Carry the stored city and reference id over to the new entry, so a call without
				// them keeps what was known.
				if (stationCity == null) {
					stationCity = recentStation.getStationCity();
				}
				if (stationReferenceId == null) {
					stationReferenceId = recentStation.getStationReferenceId();
				}
				break;
			}
			// test for top item
			if (position == 0) {
				// When the match is already first, the list is left unchanged and nothing is
				// stored, even if store is true.
				return;
			}
			if (position > 0) {
				// Remove the older copy before inserting at the top, so the station appears only
				// once.
				stations.remove(position);
			}
		}
    	RecentStation recentStation = new RecentStation(stationName, stationCity, networkId, networkName, 
    													stationRealTime, stationReferenceId);
    	// add at top
    	stations.add(0, recentStation);
    	
    	if (isLimitSupported()) {
    		// Example: with a cap of 15 and 15 entries, a new station makes 16, and index 15, the
    		// oldest, is removed; at most one entry is removed per call.
    		int limit = getMaximumNumberOfStations();
    		// remove the item at the end of the list
    		if(stations.size() > limit) {
    			stations.remove(limit);
    		}	
    	}
    	
    	if (store) {
    		store();
    	}
    }
    

    /**
     * Swaps in a new empty list rather than clearing, so a list previously returned by getStations
     * keeps its entries.
     */
    public void deleteAll(boolean store) {
    	stations = new ArrayList<RecentStation>(); 
    	if (store) {
    		store();
    	}
	}
    

    /**
     * Unlike add, the city must match exactly, so a null city removes only entries with no city.
     * Storage is rewritten after the scan even when nothing was removed, but not when stationName
     * is null.
     */
    public void delete(final String stationName, final String stationCity, final String networkId) {
    	if (stations == null) {
			load();
		}
    	if (stationName == null) {
    		return;
    	}
    	if (stations != null) {
			// Removing through the iterator lets several matching entries go in one pass without
			// index shifting.
			Iterator<RecentStation> iterator = stations.iterator();
			while (iterator.hasNext()) {
				RecentStation recentStation = iterator.next();
				if (stationName.equals(recentStation.getStationName())) {

					String recentStationCity = recentStation.getStationCity();
					if ((stationCity == null && recentStationCity == null)
							|| (stationCity != null && stationCity.equals(recentStationCity))) {

						// a null networkId matches any network
						if (networkId == null
								|| (networkId != null && networkId.equals(recentStation.getNetworkId()))) {
							iterator.remove();
						}
					}
				}
			}
		}
    	store();
    }
    

    /**
     * Reloads through getStations, then applies the matching rules of findStationInList.
     */
    public boolean isStationInList(String stationName, String stationCity, String stationReferenceId, String networkId) {
    	List <RecentStation> recentStations = getStations();
    	
    	RecentStation recentStation = findStationInList(recentStations, stationName, stationCity, stationReferenceId, networkId);
    	boolean isStationInList = recentStation != null;
    	return isStationInList;
    }
    
    
    
    /**
     * Holds the instance lock, as store does, while the shared list is rebuilt.
     */
    private synchronized void load() {
    	if (stations == null) {
    		stations = new ArrayList<RecentStation>();
		} else {
			stations.clear();
		}	
    	
    	String filename = getListStoreFilename();
    	String recentStationsCsv = InternalStorage.readString(filename);
    	if (recentStationsCsv != null) {
    		// StringTokenizer skips empty lines, so blank lines yield no entry.
    		StringTokenizer st = new StringTokenizer(recentStationsCsv, "\n");
    		while (st.hasMoreElements()) {
    			try {
    				String line = st.nextToken();
    				int pos = 0;
    				int i = 0;
    				
    				String stationName = null;
    				String stationCity = null;
    				String networkId = null;
    				String networkName = null;
    				boolean stationRealTime = false;
    				String stationReferenceId = null;
    				
    				// Reads each field up to its ';'. Text after the last ';' is ignored, fields
    				// past the sixth are skipped by the switch, and missing fields stay null or
    				// false. Example: "n1;;Main;;true;;" gives network id n1, station name Main
    				// and real-time true, with null network name, city and reference id.
    				while (true) {
    					int end = line.indexOf(';', pos);
    					if (end < 0) {
    						break;
    					}
    					String token = line.substring(pos, end);
    					switch (i) {
    						case 0:
    							networkId = token;
    							break;
    						case 1:
    							networkName = token.length() == 0 ? null : token;
    							break;
    						case 2:
    							stationName = token;
    							break;
    						case 3:
    							stationCity = token.length() == 0 ? null : token;
    							break;
    						case 4:
    							stationRealTime = Boolean.parseBoolean(token);
    							break;
    						case 5:
    							stationReferenceId = token.length() == 0 ? null : token;
    							break;
    					}
    					pos = end + 1;
    					i++;
    				}
			       
    				RecentStation recentStation = new RecentStation(stationName, stationCity, networkId, networkName, 
    																stationRealTime, stationReferenceId);
    				stations.add(recentStation);
		            	    			
    			} catch (RuntimeException e) {
    	    		// A line that throws is logged and skipped; later lines still load.
    	    		Log.e(LOG_TAG, "Error reading item from recents", e);
    	    	} 
    		}
    	}
    }

    
	/**
	 * Writes the whole list, replacing the previous content; a null list writes an empty string.
	 */
	public synchronized void store() {
    
    	StringBuilder sb = new StringBuilder();
    	if (stations != null) {
    		
    		int stationIdsLength = stations.size();
			for (int i = 0; i < stationIdsLength; i++) {
				RecentStation recentStation = stations.get(i);
				
				String stationName = recentStation.getStationName(); 
				String stationCity = recentStation.getStationCity(); 
				String networkId = recentStation.getNetworkId(); 
				String networkName = recentStation.getNetworkName();
				boolean stationRealTime = recentStation.isStationRealTime();
				String stationReferenceId = recentStation.getStationReferenceId();
			    	
				// Entries without a network id or station name are left out of the output.
				if (networkId != null && stationName != null) {
			    
					// A null value is written as an empty field, and load reads an empty field
					// back as null.
					sb.append(networkId);
					sb.append(';');
					sb.append(networkName == null ? "" : networkName);
					sb.append(';');
					sb.append(stationName);
					sb.append(';');
					sb.append(stationCity == null ? "" : stationCity);
					sb.append(';');
					sb.append(stationRealTime);
					sb.append(';');
					sb.append(stationReferenceId == null ? "" : stationReferenceId);
					sb.append(';');
					sb.append('\n');
				}  
			}	 
		}  
    	
    	String recentStationsCsv = sb.toString();
    	String filename = getListStoreFilename();
    	InternalStorage.writeString(filename, recentStationsCsv);
	}
	
	
	
	/**
	 * Returns the first entry in list order that matches; a null or empty list gives null.
	 */
	private RecentStation findStationInList(List <RecentStation> recentStations, String stationName, 
			                                String stationCity, String stationReferenceId, String networkId) {
		int recentLength = 0;
		if (recentStations != null) {
			recentLength = recentStations.size();
		}
		
		if (recentLength > 0) {
			for (int i = 0; i < recentLength; i++) {
				RecentStation recentStation = recentStations.get(i);
				
				if (!equals(recentStation.getStationName(), stationName) 
						|| !equals(recentStation.getNetworkId(), networkId)) {
					continue;
				}
				
				boolean matches = equals(recentStation.getStationCity(), stationCity);
				if (!matches && stationCity != null) {
					continue;
				}
				
				matches = true;
				if(!TextUtils.isEmpty(stationReferenceId)) {
					matches = equals(recentStation.getStationReferenceId(), stationReferenceId);
				}
				if (!matches) {
					continue;
				}
				
				return recentStation;
			}
		}
		
		return null;
	}

	
	/**
	 * Null-aware string comparison: two nulls are equal, null and non-null are not.
	 */
	private static boolean equals(String a, String b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}

}
