/*
 * Reads a string value, giving null when the key is absent or holds JSON null instead of throwing.
 */
package com.evvaria.android.core.json;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParserUtils {

    public static String getStringSafe(final JSONObject parent, final String key) throws JSONException {
        return parent.has(key) && !parent.isNull(key) ? parent.getString(key) : null;
    }
}
