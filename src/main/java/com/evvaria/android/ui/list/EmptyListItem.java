package com.evvaria.android.ui.list;

import com.evvaria.android.ui.settings.NotificationListItem;

public class EmptyListItem extends NotificationListItem {

    /**
     * Create a list item that only shows the given title
     */
    public EmptyListItem(String title) {
        // 0 and null fill the remaining NotificationListItem arguments, so only the title carries
        // data.
        super(0, title, null);
    }
}
