package com.evvaria.android.core.json;

import org.json.JSONObject;

/**
 * Turns one JSON object into a model object.
 */
public interface JsonToObjectParser<T> {

    T parse(JSONObject json);
}
