/*
 * Runs the onboarding slideshow: a swipe-aware pager shows the pages supplied by the onboarding
 * service, and a row of dots tracks the current page. Each page change refills the dots and swaps
 * the single button's image and listener, so the last page shows a finish button. Finishing by
 * that button, or by swiping left past the last page, stores the seen-onboarding flag before
 * closing.
 */
package com.evvaria.android.ui.onboarding;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.ui.service.onboarding.OnboardingService;

/** Starts the onboarding process by displaying a slideshow to introduce people to evvaRia. */
public class OnboardingActivity extends ActionBarActivity {

	private SwipeOutAwareViewPager viewPager;

	private View buttonNext;


	private Drawable finishDrawable;
	private Drawable nextDrawable;
	private OnboardingService onboardingService;

	private LinearLayout llIndicatorHolder;

	/**
	 * Advances one page with smooth scrolling, and the page-change listener then updates the dots
	 * and the button.
	 */
	private android.view.View.OnClickListener nextClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
		}
	};

	/**
	 * This listener is only attached on the last page; it stores the flag first and then closes
	 * the activity.
	 */
	private android.view.View.OnClickListener finishClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			App.getInstance().getSharedPreferencesStorage().storeBoolean(
					OnboardingService.HAS_SEEN_ONBOARDING_KEY, true);			
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		// On the first page, back opens the home screen and closes without storing the seen flag;
		// on later pages it moves one page back instead.
		if (viewPager.getCurrentItem() == 0) {
			Intent i = new Intent(Intent.ACTION_MAIN);

			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

			this.finish();
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_onboarding);

		finishDrawable = getResources().getDrawable(R.drawable.finish_button_onboarding);
		nextDrawable = getResources().getDrawable(R.drawable.next_button_onboarding);

		// The button starts with the next listener, and modifyButtons swaps the listener once a
		// page is selected.
		buttonNext = findViewById(R.id.finishButton);
		buttonNext.setOnClickListener(nextClickListener);

		onboardingService = App.getInstance().getOnboardingService();

		llIndicatorHolder = (LinearLayout)findViewById(R.id.pagesIndicatorHolder);
		llIndicatorHolder.removeAllViews();

		// Adds one indicator view per page the service reports, and setIndicator expects these
		// children at the same indexes.
		for (int i=0; i < onboardingService.getPageCount(); i++) {
			llIndicatorHolder.addView(generateIndicator(getLayoutInflater()));
		}

		viewPager = (SwipeOutAwareViewPager) findViewById(R.id.onboardingPager);	

		// Keeps up to six pages on either side of the current one alive instead of recreating them
		// while swiping.
		viewPager.setOffscreenPageLimit(6);

		viewPager.setAdapter(onboardingService.getPagerAdapter(getSupportFragmentManager()));

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {			
				setIndicator(position);
				modifyButtons(position, viewPager.getAdapter().getCount());
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

		viewPager.setOnSwipeOutListener(new SwipeOutAwareViewPager.OnSwipeOutListener() {

			public void onSwipeOutAtEnd() {
				//set marker that the onboarding was already delivered to the user
				App.getInstance().getSharedPreferencesStorage().storeBoolean(
						OnboardingService.HAS_SEEN_ONBOARDING_KEY, true);
				finish();
			}
		});

		// Page-change callbacks only arrive on later changes, so the first page's dot is filled
		// here.
		setIndicator(0);

	}

	private void modifyButtons(int position, int count) {
		// With a count of 5, position 4 gets the finish image and listener, and positions 0 to 3
		// get the next ones.
		if (position == count-1) {
			((ImageView)buttonNext).setBackgroundDrawable(finishDrawable);
			buttonNext.setOnClickListener(finishClickListener);
		} else {
			((ImageView)buttonNext).setBackgroundDrawable(nextDrawable);
			buttonNext.setOnClickListener(nextClickListener);
		}
	}

	public void setIndicator(int index) {
		// Fills the dot at index and empties every other one; index 2 of five fills only the third
		// dot.
		for (int i = 0; i < onboardingService.getPageCount(); i++) {
			llIndicatorHolder.getChildAt(i).findViewById(R.id.ticketIndicator).setBackgroundResource(index == i ? 
					R.drawable.shape_circle_full : R.drawable.shape_circle_empty);
			llIndicatorHolder.getChildAt(i).invalidate();
		}
	}

	public static View generateIndicator(LayoutInflater inflater){
		return inflater.inflate(R.layout.layout_indicator_holder, null);
	}

}
