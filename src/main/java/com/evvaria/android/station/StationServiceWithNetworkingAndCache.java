/*
 * Adds a short in-memory cache in front of both station queries. Each query keeps its last
 * response and the time it was stored, and the by-line query also keeps the line id it was made
 * for. A cached response is reused only while it is younger than the cache time and holds at least
 * one station; otherwise the parent class fetches again, and the cache is overwritten.
 */
package com.evvaria.android.station;

import com.evvaria.android.backend.RestService;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.station.model.Station;

import java.io.IOException;
import java.util.List;

/**
 * Station Service that performs networking operations
 * and preserves last retrieved response in cache.
 * @see com.evvaria.android.station.StationServiceWithNetworking
 */
public class StationServiceWithNetworkingAndCache extends StationServiceWithNetworking {

	/**
	 * This is 30 seconds, expressed as 30 * 1000 = 30000 ms.
	 */
	private static final long CACHE_TIME = 30*1000; // in milliseconds;
	
	private ConnectionResponseWithData<List<Station>> cachedStationsResponse;
	private long cachedStationsResponseTimestamp;
	private ConnectionResponseWithData<List<Station>> cachedStationsByLineResponse;
	/**
	 * Only one line is remembered, so asking for a different line evicts the previous line's
	 * stations.
	 */
	private String cachedStationsByLineResponseForLine;		// line id for which stations were cached
	private long cachedStationsByLineResponseTimestamp;

	/**
	 * @see com.evvaria.android.station.StationServiceWithNetworking#StationServiceWithNetworking(RestService)
	 */
	public StationServiceWithNetworkingAndCache(RestService restService) {
		super(restService);
	}


	@Override
	public ConnectionResponseWithData<List<Station>> getStations() throws IOException {
		ConnectionResponseWithData<List<Station>> result = null;
		// An entry stored at t=1000 is reused at t=30999 (age 29999 < 30000) but refetched at
		// t=31000. Null or empty lists are never served, so those cases hit the network on every
		// call.
		if ((cachedStationsResponse !=null && cachedStationsResponse.getData()!=null && cachedStationsResponse.getData().size() > 0 
				&& System.currentTimeMillis() - cachedStationsResponseTimestamp < CACHE_TIME)){
			result = cachedStationsResponse;
		}
		if (result == null){
			// If the parent throws, the old cache fields stay untouched, because the assignments
			// below are never reached.
			result = super.getStations();
			cachedStationsResponse = result;
			cachedStationsResponseTimestamp = System.currentTimeMillis();
		}
		return result;
	}


	@Override
	public ConnectionResponseWithData<List<Station>> getStationsByLine(String lineId) throws IOException {
		ConnectionResponseWithData<List<Station>> result = null;
		// A null lineId never matches the cache, because the stored id is checked for null first.
		if ((cachedStationsByLineResponseForLine != null && cachedStationsByLineResponseForLine.equals(lineId)
				&& cachedStationsByLineResponse !=null && cachedStationsByLineResponse.getData()!=null && cachedStationsByLineResponse.getData().size() > 0 
				&& System.currentTimeMillis() - cachedStationsByLineResponseTimestamp < CACHE_TIME)){
			result = cachedStationsByLineResponse;
		}
		if (result == null){
			result = super.getStationsByLine(lineId);
			cachedStationsByLineResponse = result;
			cachedStationsByLineResponseForLine = lineId;
			cachedStationsByLineResponseTimestamp = System.currentTimeMillis();
		}
		return result;
	}
	
}
