package com.evvaria.android.ui.base.sorting;

/**
 * A row holder that marks itself while it is dragged.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
