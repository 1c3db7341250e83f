/*
 * Turns a JSONArray into a List by handing each element object, in array order, to the wrapped
 * JsonToObjectParser.
 */
package com.evvaria.android.core.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayJsonParser<T> {

    private final String LOG_TAG = ArrayJsonParser.class.getSimpleName();
    private final JsonToObjectParser<T> parser;

    public ArrayJsonParser(JsonToObjectParser<T> parser) {
        this.parser = parser;
    }

    public List<T> parse(JSONArray entries) {
        // A null array counts as length 0, so parse returns an empty list instead of failing.
        final int length = (entries != null) ? entries.length() : 0;
        final List<T> list = new ArrayList<T>(length);

        for (int i = 0; i < length; i++) {
            final JSONObject json;

            try {
                json = entries.getJSONObject(i);
                if (json != null) {
                    // Whatever the element parser returns, null included, is added; an element
                    // that is not an object throws JSONException and is logged and skipped, so the
                    // list can be shorter than the array.
                    list.add(parser.parse(json));
                }
            }
            catch (JSONException exception) {
                Log.e(LOG_TAG, "Error parsing an array of " + getParsedTypeName(), exception);
            }
        }

        return list;
    }

    private String getParsedTypeName() {
        return parser.getClass().getName();
    }
}
