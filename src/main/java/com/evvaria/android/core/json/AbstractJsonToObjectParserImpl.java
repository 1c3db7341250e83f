/*
 * Base JSON parser whose parse rejects a null JSONObject through Guava's checkNotNull, which
 * throws NullPointerException, and otherwise returns null.
 */
package com.evvaria.android.core.json;

import com.google.common.base.Preconditions;

import org.json.JSONObject;

public abstract class AbstractJsonToObjectParserImpl<T> implements JsonToObjectParser<T> {

    public T parse(JSONObject json) {
        checkPreconditions(json);

        return null;
    }

    private void checkPreconditions(JSONObject json) {
        Preconditions.checkNotNull(json);
    }
}
