/*
 * Builds a Line from one JSON object: id, name, agency and type as strings, plus foreground and
 * background colours built from RGB channel arrays. Any JSONException makes parse return null
 * instead of a Line.
 */
package com.evvaria.android.line;

import android.graphics.Color;
import android.util.Log;

import com.evvaria.android.core.json.AbstractJsonToObjectParserImpl;
import com.evvaria.android.core.json.JsonParserUtils;
import com.evvaria.android.line.model.Line;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineJsonParser extends AbstractJsonToObjectParserImpl<Line> {

	private static final String LOG_TAG = "LineJsonParser";
	
	@Override
	public Line parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		
		Line line = null;
		try {
			String id = JsonParserUtils.getStringSafe(jsonObject, "id");
			String agency = JsonParserUtils.getStringSafe(jsonObject, "agency");
			// A missing "colors" object, or a missing "fg" or "bg" array, throws here or below, so
			// the whole line is dropped and null is returned.
			JSONObject colors = jsonObject.getJSONObject("colors");
			// White stays as the colour when its channel array is empty.
			int bgColor = Color.WHITE;
			int fgColor = Color.WHITE;
			if (colors != null) {
				JSONArray fgChannels = colors.getJSONArray("fg");
				JSONArray bgChannels = colors.getJSONArray("bg");
				
				int red, green, blue;
				if (fgChannels.length() > 0) {
					// optInt gives 0 for an absent index, so a one-element array [255] yields
					// rgb(255, 0, 0).
					red = fgChannels.optInt(0);
					green = fgChannels.optInt(1);
					blue = fgChannels.optInt(2);
					fgColor = Color.rgb(red, green, blue);
				} else {
					Log.w(LOG_TAG, "Empty foreground color channel list");
				}
				
				
				if (bgChannels.length() > 0) {
					red = bgChannels.optInt(0);
					green = bgChannels.optInt(1);
					blue = bgChannels.optInt(2);
					bgColor = Color.rgb(red, green, blue);
				} else {
					Log.w(LOG_TAG, "Empty background color channel list");
				}
			}
			String name = JsonParserUtils.getStringSafe(jsonObject, "name");
			String type = JsonParserUtils.getStringSafe(jsonObject, "type");
			line = new Line(id, name, bgColor, fgColor, agency, type);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error parsing object", e);
		}
		// Null here tells the caller that this object could not be parsed.
		return line;
	}

}
