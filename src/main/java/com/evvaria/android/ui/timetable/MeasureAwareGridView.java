/*
 * Lets a GridView whose height is wrap_content report the full height of all its rows, which suits
 * a grid placed inside another scrolling list such as the departures rows. Only onMeasure differs
 * from the plain GridView.
 */
package com.evvaria.android.ui.timetable;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that, when its height is wrap_content, measures all of its rows
 * instead of cutting them off.
 */

public class MeasureAwareGridView extends GridView {

    public MeasureAwareGridView(Context context) {
        super(context);
    }

    public MeasureAwareGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureAwareGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument superclass constructor exists from API 21 on, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MeasureAwareGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = heightMeasureSpec;
        // MeasureSpec keeps its mode in the top two bits, so the largest usable size is
        // Integer.MAX_VALUE shifted right by two. With AT_MOST and that bound, the grid measures
        // every row; otherwise the parent's height spec passes through unchanged.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
