package com.evvaria.android.model;

import java.io.Serializable;

/**
 * A row of a list with its id and title. Serializable, since items travel as Intent extras.
 */
public class ListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String title;

    public ListItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
