package com.evvaria.android.ui.list;

import com.evvaria.android.model.ListItemDeletable;

/**
 * A row with a title and a subtitle.
 */
public class ListItemWithSubtitle extends ListItemDeletable {

    private static final long serialVersionUID = 1L;

    public ListItemWithSubtitle(int id, String title, String subtitle) {
        super(id, title, subtitle);
    }
}
