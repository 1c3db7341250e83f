/*
 * Immutable value of a line's name, background and foreground colours and agency, set once by the
 * constructor.
 */
package com.evvaria.android.model;

import java.io.Serializable;

/**
 * Name, colours and agency of a line. Serializable, since lines travel as Intent extras.
 */
public class LineInfo implements Serializable {

    /**
     * Kept fixed so that instances serialized into extras deserialize again; changing it makes
     * earlier serialized data fail to load.
     */
    private static final long serialVersionUID = 1L;

    private final String lineName;
    /**
     * Colours are held as ints, as passed to the constructor.
     */
    private final int bgColor;
    private final int fgColor;
    private final String agency;

    public LineInfo(String lineName, int bgColor, int fgColor, String agency) {
        this.lineName = lineName;
        this.bgColor = bgColor;
        this.fgColor = fgColor;
        this.agency = agency;
    }

    public String getLineName() {
        return lineName;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFgColor() {
        return fgColor;
    }

    public String getAgency() {
        return agency;
    }
}
