/*
 * Describes one ticket-buying app by an id, a locale-keyed name map, a package name, an action and
 * a departure-station parameter name. It is read from and written to a JSON object with the keys
 * "id", "name", "package", "action" and "depStationParam". NetworksManifest builds its ticket app
 * list from these objects. equals and hashCode cover the same five fields, so instances with
 * matching values compare equal and hash alike, and they can serve as set members or map keys.
 */
package com.evvaria.android.network.model;

import com.evvaria.android.core.JsonUtils;
import com.evvaria.android.core.TextUtils;
import com.evvaria.android.model.JsonSerializable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of app to buy tickets.
 */
public class TicketApp implements JsonSerializable, Serializable {

    private final String id;
    private final java.util.Map<String, String> name;

    private final String packageName;
    private final String action;
    private final String departureStationParameterName;

    public TicketApp(String id, java.util.Map<String, String> name, String packageName, String action, String departureStationParameterName) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.action = action;
        this.departureStationParameterName = departureStationParameterName;
    }

    /**
     * "id" and "package" are required: getString throws JSONException when either is missing.
     */
    public TicketApp(JSONObject obj) throws JSONException {
        this.id = obj.getString("id");
        this.name = JsonUtils.getMap(obj, "name");
        this.packageName = obj.getString("package");
        // "action" and "depStationParam" are optional. optString returns its default for a missing
        // key rather than null.
        this.action = obj.optString("action");
        this.departureStationParameterName = obj.optString("depStationParam");
    }

    @Override
    public Object serializeToJson() throws JSONException {
        JSONObject serializedObj = new JSONObject();
        serializedObj.put("id", id);
        // With a null name, org.json's put with a null value removes the key, so "name" is left
        // out of the output instead of being written as null.
        serializedObj.put("name", name != null ? new JSONObject(name) : null);
        serializedObj.put("package", packageName);
        serializedObj.put("action", action);
        serializedObj.put("depStationParam", departureStationParameterName);
        return serializedObj;
    }

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAction() {
        return action;
    }

    public String getDepartureStationParameterName() {
        return departureStationParameterName;
    }

    public java.util.Map<String, String> getName() {
        return name;
    }

    public String getName(String locale) {
        return TextUtils.getTranslated(this.name, locale, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so an instance of a subclass is never equal to a plain
        // TicketApp.
        if (o == null || getClass() != o.getClass()) return false;

        TicketApp ticketApp = (TicketApp) o;

        // Each field is compared null-safely: two nulls match, and a null never matches a non-null
        // value.
        if (id != null ? !id.equals(ticketApp.id) : ticketApp.id != null) return false;
        if (packageName != null ? !packageName.equals(ticketApp.packageName) : ticketApp.packageName != null)
            return false;
        if (action != null ? !action.equals(ticketApp.action) : ticketApp.action != null)
            return false;
        if (departureStationParameterName != null ? !departureStationParameterName.equals(ticketApp.departureStationParameterName) : ticketApp.departureStationParameterName != null)
            return false;
        return !(name != null ? !name.equals(ticketApp.name) : ticketApp.name != null);

    }

    @Override
    public int hashCode() {
        // hashCode folds the fields in a fixed order with multiplier 31, overflowing int as
        // needed. For example, with only id set, to hash h, the result is h·31⁴ = h·923521. With
        // all fields null, the result is 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (action != null ? action.hashCode() : 0);
        result = 31 * result + (departureStationParameterName != null ? departureStationParameterName.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
