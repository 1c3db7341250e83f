/*
 * Line entries that add an id and a type string to the name, colours and agency kept by LineInfo;
 * toString returns the line name and getModelId always returns 1.
 */
package com.evvaria.android.line.model;

import com.evvaria.android.model.LineInfo;

public class Line extends LineInfo {
	
	private final int modelId = 1;
	private final String id;
	private String type;
	
	public Line(String lineId, String lineName, int lineNumberBackground, int lineNumberForeground, String agency, String type) {
		super(lineName, lineNumberBackground, lineNumberForeground, agency);
		id = lineId;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public int getModelId() {
		return modelId;
	}

	@Override
	public String toString() {
		return getLineName();
	}

    public String getType() {
        return this.type;
    }
}
