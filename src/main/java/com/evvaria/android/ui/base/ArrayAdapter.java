package com.evvaria.android.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose state is open to subclasses: a subclass's Filter may replace mObjects under
 * mLock and keep the unfiltered items in mOriginalValues. Subclasses build their rows in getView.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter implements Filterable {

    protected List<T> mObjects;
    protected final Object mLock = new Object();
    protected ArrayList<T> mOriginalValues;
    protected Filter mFilter;
    protected final LayoutInflater mInflater;

    private final Context mContext;

    /**
     * The resource is not used: every subclass inflates its own rows.
     */
    public ArrayAdapter(Context context, int resource, List<T> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = objects;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Subclasses that filter set mFilter here; without one there is nothing to filter.
     */
    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
