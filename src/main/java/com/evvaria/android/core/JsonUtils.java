package com.evvaria.android.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json utility functions.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Search in jsonArray, for a JSONObject, the one that has searchKey, matching
     * the matchValue.
     *
     * @param jsonArray
     * @param searchKey
     * @param matchValue
     * @return a JSONObject with the field searchKey and value matchValue,
     *         null if not found or errors occurred
     */
    public static JSONObject searchObjectInArray(JSONArray jsonArray, String searchKey, String matchValue) {

    	JSONObject object = null;

    	// jsonArray must not be null; length() is called outside the try.
    	int length = jsonArray.length();

    	for (int i = 0; i < length; i++) {
    		try {
    			// Entries that are not objects, or that lack searchKey, are skipped. The first
    			// match wins. A null matchValue throws inside the try, so nothing matches and null
    			// is returned.
    			object = (JSONObject) jsonArray.get(i);
    			String value = object.getString(searchKey);
        		if (matchValue.equals(value)) {
        			return object;
        		}
    		} catch (RuntimeException re) {
    		} catch (JSONException je) {
    		}
    	}

    	return null;
    }

    /**
     * Search in jsonArray, for a JSONObject, the one that has searchKey, matching
     * the matchValue. Using those params, retrieves te resultKey value
     *
     * @param jsonArray
     * @param searchKey
     * @param matchValue
     * @param resultKey
     * @return the value for resultKey, null if not found or errors occurred
     */
    public static String searchStringInArray(JSONArray jsonArray, String searchKey, String matchValue, String resultKey) {

    	// Returns null when no object matches or the matching object lacks resultKey.
    	JSONObject object = searchObjectInArray(jsonArray, searchKey, matchValue);

    	if (object != null) {
    		try {
				return object.getString(resultKey);
			} catch (RuntimeException re) {
			} catch (JSONException je) {
			}
    	}

    	return null;
    }
    
    /**
     * Search the objects of jsonArray for the array field resultKey. If several
     * objects have it, the one of the last object is returned.
     * 
     * @param jsonArray 
     * @param resultKey array
     * @return the JSONArray, null if not found
     */
    public static JSONArray searchArrayInArray(JSONArray jsonArray, String resultKey){
    	
    	// Unlike the other searches this keeps going, so the last object that has the array wins.
    	// Objects without it do not clear an earlier result.
    	JSONArray outer = null;
    	int length = jsonArray.length();
    	for (int i = 0; i < length; i++) {
    		try {
    			JSONObject object = (JSONObject) jsonArray.get(i);
    			outer = object.getJSONArray(resultKey);
    		} catch (RuntimeException re) {
    		} catch (JSONException je) {
    		}
    	}
    	
    	return outer;
    }
    
    /**
     * Search in the passed jsonArray, for a JSONObject, the one that has searchKey, matching
     * the matchValue and then searches on that JSONObject the resultKey value JSONArray
     * 
     * @param jsonArray
     * @param searchKey
     * @param matchValue
     * @param resultKey
     * @return the JSONArray, null if not found or errors occurred
     */
    public static JSONArray searchArrayInArray(JSONArray jsonArray, String searchKey, String matchValue, String resultKey){
    	
    	JSONArray outer = null;
    	JSONObject object = searchObjectInArray(jsonArray, searchKey, matchValue);
    	
    	if(object != null){
    		try {
    			// Null when resultKey is missing or is not an array.
    			outer = object.getJSONArray(resultKey);
			} catch (RuntimeException re) {
			} catch (JSONException je) {
			}
    	}
    	
    	return outer;
    }
    
    /**
     * Read a json object and translate it to a map of string key/value.
     * 
     * @param parent  the json entity containing the object
     * @param searchKey  the key of the object
     * @return  a map of string key/value pairs
     */
    public static Map<String, String> getMap(JSONObject parent, String searchKey){

		// A missing key or a value that is not an object gives null rather than an empty map. An
		// empty object gives an empty map.
		JSONObject mapJsonObj = null;
		Map<String, String> result = null;

		try {
			 mapJsonObj = parent.getJSONObject(searchKey);
		} catch (RuntimeException re) {
		} catch (JSONException je) {
		}
		

		if(mapJsonObj != null){
			result = new HashMap<String, String>();

			// loop over all key/values and store it
			Iterator<String> i = mapJsonObj.keys();
			while(i.hasNext()) {
			   String key = i.next();
			   // and now get the value stored for the key as string
			   try {
				   // Every value is stored as its toString form, so nested objects and arrays
				   // become JSON text.
				   String val = mapJsonObj.get(key).toString();
				   result.put(key, val);
				} catch (RuntimeException re) {
				} catch (JSONException je) {
				}
			}


		}

		return result;
	}
}
