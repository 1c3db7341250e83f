package com.albedor.android.girders.core.serialization.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides basic methods to provide JSONStructure info that is not present.
 */
public final class JsonUtils {

  private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

  /**
   * Private constructor.
   */
  private JsonUtils() {

  }

  /**
   * Provides the JSONArray belonging to the specified name in the JSONObject provided as the first parameter.
   * 
   * @param jsonObject
   *          the JSONObject that probably houses a JSONArray belonging to the specified name
   * @param name
   *          the name of the JSONArray to be returned
   * @return the JSONArray belonging to the specified name in the JSONObject provided as the first parameter or null is
   *         such field is not found or can not be parsed
   */
  public static JSONArray getOptionalArray(final JSONObject jsonObject, final String name) {
    JSONArray jsonArray = null;

    if (jsonObject.has(name)) {
      try {
        jsonArray = jsonObject.getJSONArray(name);
      } catch (JSONException jsonException) {
        logger.error(name + " was found, but can not be parsed. (It might not be an array).", jsonException);
      }
    }

    return jsonArray;
  }

  /**
   * Provides the String belonging to the specified name in the JSONObject provided as the first parameter.
   * 
   * @param jsonObject
   *          the JSONObject that probably houses a String belonging to the specified name
   * @param name
   *          the name of the String to be returned
   * @return the String belonging to the specified name in the JSONObject provided as the first parameter or null is
   *         such field is not found or can not be parsed
   */
  public static String getOptionalString(final JSONObject jsonObject, final String name) {
    String result = null;

    if (jsonObject.has(name)) {
      try {
        result = jsonObject.getString(name);
      } catch (JSONException jsonException) {
        logger.error(name + " was found, but failed to be parsed.", jsonException);
      }
    }

    return result;
  }

  /**
   * Provides an Integer belonging to the specified name in the JSONObject provided as the first parameter. If such
   * parsing is not possible it returns the default value provided as the third parameter of the method.
   * 
   * @param jsonObject
   *          the JSONObject that probably houses an Integer belonging to the specified name
   * @param name
   *          the name of the Integer to be returned
   * @param defValue
   *          the value to be returned in case a parsing issue occurs
   * @return the Integer belonging to the specified name in the JSONObject provided as the first parameter or the
   *         default value if such field is not found or can not be parsed
   */
  public static int getOptionalInteger(final JSONObject jsonObject, final String name, final int defValue) {
    final String string = getOptionalString(jsonObject, name);
    Integer integer = null;
    if (string != null) {
      try {
        integer = Integer.parseInt(string);
      } catch (NumberFormatException nfe) {
        logger.debug(name + " can not be converted to integer.", nfe);
      }
    }

    if (integer == null) {
      integer = defValue;
    }

    return integer;
  }

  /**
   * Provides an boolean belonging to the specified name in the JSONObject provided as the first parameter. If such
   * parsing is not possible it returns the default value provided as the third parameter of the method.
   * 
   * @param jsonObject
   *          the JSONObject that probably houses a boolean belonging to the specified name
   * @param name
   *          the name of the boolean to be returned
   * @param defValue
   *          the value to be returned in case a parsing issue occurs
   * @return the boolean belonging to the specified name in the JSONObject provided as the first parameter or the
   *         default value if such field is not found
   */
  public static boolean getOptionalBoolean(final JSONObject jsonObject, final String name, final boolean defValue) {
    Boolean result;

    if (jsonObject.has(name)) {
      try {
        result = jsonObject.getBoolean(name);
      } catch (JSONException je) {
        result = getOptionalBooleanFromString(jsonObject, name, defValue);
      }
    } else {
      result = defValue;
    }

    return result;
  }

  /**
   * Provides a {@link List} of {@link String}s belonging to the specified name in the {@link JSONObject} provided as
   * the first parameter.
   * 
   * @param jsonObject
   *          the {@link JSONObject} that probably houses a {@link List} of {@link String}s belonging to the specified
   *          name
   * @param name
   *          the name of the {@link List} of {@link String}s to be returned
   * @return a {@link List} of {@link String}s belonging to the specified name in the JSONObject provided as the first
   *         parameter or null is such field is not found, is empty or can not be parsed
   */
  public static List<String> getOptionalStringList(final JSONObject jsonObject, final String name) {
    List<String> resultList = null;
    if (jsonObject.has(name)) {
      try {
        final JSONArray jsonArray = jsonObject.getJSONArray(name);
        final int length = jsonArray.length();
        if (length > 0) {
          resultList = new ArrayList<String>();
          for (int i = 0; i < length; i++) {
            resultList.add(jsonArray.getString(i));
          }
        }
      } catch (JSONException je) {
        logger.error(name + " can not be parsed to List<String>", je);
      }
    }
    return resultList;
  }

  /**
   * @param parentArray
   *          JSON parent array
   * @param searchKey
   *          JSON search key
   * @param matchValue
   *          JSON search value
   * 
   * @return JSONObject
   **/
  public static JSONObject searchObjectInArray(final JSONArray parentArray, final String searchKey,
      final String matchValue) {
    JSONObject result = null;
    int arrayLength = parentArray.length();

    for (int i = 0; i < arrayLength; i++) {
      try {
        JSONObject item = (JSONObject) parentArray.get(i);
        String value = item.getString(searchKey);

        if (matchValue.equals(value)) {
          result = item;
          break;
        }
      } catch (RuntimeException exception) {
        logger.debug("Could not find: " + matchValue, exception);
      } catch (JSONException exception) {
        logger.debug("Could not find: " + matchValue, exception);
      }
    }

    return result;
  }

  /**
   * @param parentArray
   *          JSON parent array
   * @param searchKey
   *          JSON search key
   * @param matchValue
   *          JSON search value
   * @param resultKey
   *          JSON result key
   * @return String
   **/
  public static String searchStringInArray(final JSONArray parentArray, final String searchKey,
      final String matchValue,
      final String resultKey) {
    String result = null;
    JSONObject item = searchObjectInArray(parentArray, searchKey, matchValue);

    if (item != null) {
      try {
        result = item.getString(resultKey);
      } catch (RuntimeException exception) {
        logger.debug("Could not find: " + resultKey, exception);
      } catch (JSONException exception) {
        logger.debug("Could not find: " + resultKey, exception);
      }
    }

    return result;
  }

  /**
   * @param parentArray
   *          JSON parent array
   * @param resultKey
   *          JSON result key
   * @return JSONArray
   **/
  public static JSONArray searchArrayInArray(final JSONArray parentArray, final String resultKey) {
    JSONArray result = null;
    int arrayLength = parentArray.length();

    for (int i = 0; i < arrayLength; i++) {
      try {
        JSONObject item = (JSONObject) parentArray.get(i);
        result = item.getJSONArray(resultKey);
        break;
      } catch (RuntimeException exception) {
        logger.debug("Could not find: " + resultKey, exception);
      } catch (JSONException exception) {
        logger.debug("Could not find: " + resultKey, exception);
      }
    }

    return result;
  }

  /**
   * @param parentArray
   *          JSON parent array
   * @param searchKey
   *          JSON search key
   * @param matchValue
   *          JSON search value
   * @param resultKey
   *          JSON result key
   * @return JSONArray
   **/
  public static JSONArray searchArrayInArray(final JSONArray parentArray, final String searchKey,
      final String matchValue,
      final String resultKey) {
    JSONArray result = null;
    JSONObject item = searchObjectInArray(parentArray, searchKey, matchValue);

    if (item != null) {
      try {
        result = item.getJSONArray(resultKey);
      } catch (RuntimeException exception) {
        logger.debug("Could not find: " + matchValue, exception);
      } catch (JSONException exception) {
        logger.debug("Could not find: " + matchValue, exception);
      }
    }

    return result;
  }

  /**
   * Reads the value as a string and parses it as a boolean, falling back to the default value if it is missing.
   */
  public static boolean getOptionalBooleanFromString(final JSONObject jsonObject, final String name,
      final boolean defValue) {
    Boolean result = defValue;

    String string = getOptionalString(jsonObject, name);
    if (string != null) {
      result = Boolean.parseBoolean(string);
    }

    return result;
  }

}
