package com.evvaria.android.ui.list;

import com.evvaria.android.model.ListItemDeletable;

/**
 * A row with a title and an image, given as a resource id or a drawable (the drawable wins, see
 * ListItemWithImageAdapter).
 */
public class ListItemWithImage extends ListItemDeletable {

    private static final long serialVersionUID = 1L;

    public ListItemWithImage(int id, String title, int imageResourceId) {
        super(id, title, imageResourceId);
    }
}
