package com.evvaria.android.model;

import org.json.JSONException;

/**
 * A model that writes itself as JSON, e.g. into the installed networks manifest.
 */
public interface JsonSerializable {

    Object serializeToJson() throws JSONException;
}
