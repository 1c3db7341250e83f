package com.evvaria.android.ui.base.sorting;

/**
 * An adapter whose rows can be moved and dismissed through an ItemTouchHelper.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Moves a row of the given view type; returns true when it was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition, int itemViewType);

    void onItemDismiss(int position);
}
