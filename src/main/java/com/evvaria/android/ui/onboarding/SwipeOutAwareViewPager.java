package com.evvaria.android.ui.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The SwipeOutAwareViewPager detects when the user swipes out of the
 * actual bounds of the view pager. This is used together with the
 * {@link OnSwipeOutListener} in order to react on this swip-out event.
 */
public class SwipeOutAwareViewPager extends ResizableViewPager {

	private OnSwipeOutListener overscrollListener;
	
	private float dragX;
	
	/** Creates a new instance of the SwipeOutAwareViewPager. */
	public SwipeOutAwareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Creates a new instance of the SwipeOutAwareViewPager. */
	public SwipeOutAwareViewPager(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Touch start is tracked only on the last page. On any other page it is reset.
	    if (getCurrentItem() == getAdapter().getCount()-1) {
	    	int action = event.getAction();
	        float x = event.getX();
			// ACTION_MASK strips the pointer index bits so multi-touch events match too.
			switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	dragX = x;
		        break;
			case MotionEvent.ACTION_UP:
				// A release left of the start point on the last page counts as swiping past the
				// end. Each such release fires the listener.
				if (x < dragX) {
					if (overscrollListener != null) {
						overscrollListener.onSwipeOutAtEnd();
					}
					break;
				}
				dragX = 0;
	        }
	    } else {
	    	dragX = 0;
	    }
	    // Every event still reaches ViewPager, so normal paging keeps working.
	    return super.onTouchEvent(event);
	}
	
	/** Sets a {@link OnSwipeOutListener}. */
	public void setOnSwipeOutListener(OnSwipeOutListener overscrollListener) {	
		this.overscrollListener = overscrollListener;
	}
	
	/** The OnSwipeOutListener listens for a swipe out ouf the ViewPager. */
	public interface OnSwipeOutListener {
		/** Is called when the user swiped out of the view pager. */
		public void onSwipeOutAtEnd();
	}	
}
