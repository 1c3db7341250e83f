/*
 * Holds one map entry: an ID, a URL and per-locale name and description maps. It is built either
 * from values or from a JSONObject, and serializeToJson writes the same four keys back. The locale
 * getters hand the stored maps to TextUtils.getTranslated, passing true for the name and false for
 * the description.
 */
package com.evvaria.android.network.model;

import com.evvaria.android.core.JsonUtils;
import com.evvaria.android.core.TextUtils;
import com.evvaria.android.model.JsonSerializable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map JSON model.
 */
public class Map implements JsonSerializable, Serializable {

    public Map(String id, java.util.Map<String, String> name, java.util.Map<String, String> description,
               String url) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.url = url;
    }

    /**
     * getString throws when a key is absent, so a missing "id" or "url" is caught and the field
     * stays null. Name and description are taken from whatever JsonUtils.getMap returns for their
     * keys.
     */
    public Map(JSONObject obj) throws JSONException {
        try {
            id = obj.getString("id");
        } catch (JSONException e) {
            // no ID in JSON
        }
        name = JsonUtils.getMap(obj, "name");
        description = JsonUtils.getMap(obj, "description");
        try {
            url = obj.getString("url");
        } catch (JSONException e) {
            // no URL in JSON
        }
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        // org.json removes a key when it is put with a null value, so a null ID, name, description
        // or URL is left out of the output instead of being written as null.
        JSONObject serializedObj = new JSONObject();
        serializedObj.put("id", id);
        serializedObj.put("name", name != null ? new JSONObject(name) : name);
        serializedObj.put("description", description != null ? new JSONObject(description) : null);
        serializedObj.put("url", url);
        return serializedObj;
    }

    public String getId() {
        return id;
    }

    /**
     * @return all translations of name
     */
    public java.util.Map<String, String> getName() {
        return name;
    }

    /**
     * @return map name or its translation
     */
    public String getName(String locale) {
        return TextUtils.getTranslated(name, locale, true);
    }

    /**
     * @return all translations of description
     */
    public java.util.Map<String, String> getDescription() {
        return description;
    }

    /**
     * @return map description or its translation
     */
    public String getDescription(String locale) {
        return TextUtils.getTranslated(description, locale, false);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Only the URL can change after construction; the other fields are set once.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    private String id;
    private java.util.Map<String, String> name;
    private java.util.Map<String, String> description;
    private String url;
}
