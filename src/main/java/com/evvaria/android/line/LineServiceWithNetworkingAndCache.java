/*
 * Puts a single-entry, 30-second cache in front of the networked line lookup. Only the latest
 * station's response is kept; asking for another station, or for the same one after 30 seconds,
 * fetches again and overwrites the entry.
 */
package com.evvaria.android.line;

import com.evvaria.android.backend.RestService;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.line.model.Line;

import java.util.List;

public class LineServiceWithNetworkingAndCache extends LineServiceWithNetworking {

	/**
	 * 30 * 1000 ms, that is 30 seconds.
	 */
	private static final long CACHE_TIME = 30*1000L;
	
	private String cachedLinesResponseForStation;
	
	private ConnectionResponseWithData<List<Line>> cachedLinesResponse;
	
	private long cachedLinesResponseTimestamp;
	
	public LineServiceWithNetworkingAndCache(RestService restService) {
		super(restService);
	}
	
	@Override
	public ConnectionResponseWithData<List<Line>> getLinesByStation(String stationDidokNumber) {
		ConnectionResponseWithData<List<Line>> result = null;
		// equals never matches a null argument, so a null station id always causes a fetch.
		if (cachedLinesResponseForStation != null && cachedLinesResponseForStation.equals(stationDidokNumber)) {
			// An empty or missing line list is never served from the cache, so such stations are
			// fetched on every call.
			if (cachedLinesResponse != null && cachedLinesResponse.getData() != null
					&& cachedLinesResponse.getData().size() > 0) {
				// Example: cached at t=1000 ms, a call at t=30999 is served from the cache, one at
				// t=31000 fetches again.
				if (System.currentTimeMillis() - cachedLinesResponseTimestamp < CACHE_TIME) {
					result = cachedLinesResponse;
				}
			}
		}
		if (result == null) {
			result = super.getLinesByStation(stationDidokNumber);
			cachedLinesResponse = result;
			cachedLinesResponseForStation = stationDidokNumber;
			// Taken after the request returns, so the 30 seconds run from the response, not from
			// the request.
			cachedLinesResponseTimestamp = System.currentTimeMillis();
		}
		return result;
	}

}
