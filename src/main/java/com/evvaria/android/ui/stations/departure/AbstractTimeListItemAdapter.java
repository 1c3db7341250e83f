package com.evvaria.android.ui.stations.departure;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evvaria.android.core.TimeUtils;

/**
*Base time list adapter which provides common functionality
*for time lists
* 
*/
public class AbstractTimeListItemAdapter<T> extends ArrayAdapter<T> {

    /**
     * A boolean indicating that the times should be relative (otherwise, absolute time will be displayed)
     */
    protected boolean timeModeRelative;

    /**
     * An integer representing the current time in minutes since midnight
     */
    protected int currentMinutes;

    /**
     * Layout used to inflate every row.
     */
    protected final int mLayoutId;

    public AbstractTimeListItemAdapter(Context context, int textViewResourceId, T[] objects,
            boolean timeModeRelative) {
        super(context, textViewResourceId, objects);
        mLayoutId = textViewResourceId;
        this.timeModeRelative = timeModeRelative;
        // Set here so the first rendering already has a current time to compare against.
        updateCurrentTime();
    }

    public void setTimeModeRelative(boolean timeModeRelative) {
        this.timeModeRelative = timeModeRelative;
    }

    public boolean isTimeModeRelative() {
        return timeModeRelative;
    }

    /**
     * Call this method whenever a new output will be generated with getView(), e.g. right before the ListView is
     * refreshed with a notifyDataSetChanged() SHOULD BE CALLED ACCORDING TO INSTRUCTIONS ABOVE
     */
    public void updateCurrentTime() {
        // Whole minutes, rounded down. Example: 08:30:45 is 30645 s, which gives 510.
        currentMinutes = TimeUtils.getCurrentTimeInSecondsSinceMidnight() / 60;
    }

}
