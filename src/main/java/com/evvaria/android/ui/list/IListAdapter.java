package com.evvaria.android.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binds one item to a row view, so that SeparatedListAdapter can draw its item rows through the
 * adapter that knows them.
 */
public interface IListAdapter<T> {

    /**
     * Returns the row for the item, reusing convertView when it is not null.
     */
    View getItemView(T item, View convertView, ViewGroup parent, LayoutInflater inflater);
}
