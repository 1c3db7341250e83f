package com.evvaria.android.ui.home;

import android.content.Context;
import android.util.AttributeSet;

import com.evvaria.android.ui.timetable.MeasureAwareGridView;

/**
 * A grid that shows all of its rows, e.g. inside a ScrollView: with a wrap_content height it
 * always does (MeasureAwareGridView), and once expanded it does with any height.
 */
public class ExpandableHeightGridView extends MeasureAwareGridView {

    private boolean expanded;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = heightMeasureSpec;
        if (expanded) {
            // The same bound MeasureAwareGridView gives a wrap_content height.
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
