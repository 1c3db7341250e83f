package com.evvaria.android.backend;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;

import com.evvaria.android.backend.model.ConnectionResponse;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.network.NetworksManager;
import com.evvaria.android.network.model.Network;

import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to connect to REST service
 */
public class RestService {
	
	private final Logger logger = LoggerFactory.getLogger("RestService");

	private final String restApiUrl;

	private static final String ENCODING = "UTF-8";
	
	public RestService (NetworksManager networksManager) {
		// The first network of the installed manifest sets the API base, so a manifest with at
		// least one network must be installed.
		Network network = networksManager.getInstalledNetworksManifest().getNetworks().get(0);
		String url = network.getRealTimeServerUrl2();
		// The server URL is used as a prefix with no slash added. Example: "S/" and network "N"
		// give "S/v2/timetables/N/".
		restApiUrl = url + "v2/timetables/" + network.getRealTimeNetwork() + "/";
	}

    /**
     * Sends to the server a GET request with the url passed as parameter.
     * 
     * @param url
     * @return response object
     */
	public ConnectionResponse get(URL url) {
        return sendGetRequest(url, null);
	}
    
    /**
     * Sends to the server a GET request with the url and the query parameters passed as parameter.
     * @param url
     * @param queryParams
     * @return response object
     */
	public ConnectionResponse get(URL url, List<NameValuePair> queryParams) {
        return sendGetRequest(url, queryParams);
	}

	/**
     * Sends a GET request with the url and optional the query parameters passed as parameter.
     * 
     * @param url
     * @param queryParams
     * @return response object
     */
	private ConnectionResponse sendGetRequest(URL url, List<NameValuePair> queryParams) {
		
        // append parameters to url
        String urlString = constructUrlWithQueryParameters(url.toString(), queryParams);
		
        String result;

		// Logs the URL without the query string.
		logger.info("Sending get request to: " + url);

		try {
			// getUrlContent logs its own errors and returns null, so a null result is a FAILURE.
			result = ConnectionUtils.getUrlContent(urlString);
		}
		catch (RuntimeException re) {
			String message = "Error retrieving data from: " + url;
			logger.error(message + ",", re);
			return new ConnectionResponse(null, ConnectionResponse.Status.FAILURE, message);
		}
		if (result == null) {
			return new ConnectionResponse(null, ConnectionResponse.Status.FAILURE, "Error retrieving data from: " + url);
		}

		logger.info("Success retrieving data from: " + url);

		return new ConnectionResponse(result, ConnectionResponse.Status.SUCCESS, null);
	}

	/**
	 * Append parameters to URL.
	 * 
	 * @param url
	 * @param queryParams
	 * @return url with parameters
	 */
	private String constructUrlWithQueryParameters(String url, List<NameValuePair> queryParams) {
		
		StringBuilder sb = new StringBuilder(url);
		
		// Null or empty parameters leave the URL unchanged, with no "?". Otherwise "?" is always
		// added, so the URL must not already have a query.
		if (queryParams != null && !queryParams.isEmpty()) {
        	sb.append("?");
            // Names and values are URL-encoded as UTF-8.
            String paramString = URLEncodedUtils.format(queryParams, ENCODING);
            sb.append(paramString);
        }
		
        return sb.toString();
	}

	public String getRestApiUrl() {
		return restApiUrl;
	}
}
