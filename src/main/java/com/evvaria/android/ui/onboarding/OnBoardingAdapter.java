/*
 * Supplies the onboarding pager with its pages. Each position indexes the same slot of four
 * parallel arrays, holding image, text, background color and title. getItem turns that slot into
 * an OnboardingFragment through getViewData, which parses the hex color into a color int. The page
 * count is fixed at five, matching the length of each array.
 */
package com.evvaria.android.ui.onboarding;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evvaria.android.R;
import com.evvaria.android.ui.service.onboarding.OnboardingService;

public class OnBoardingAdapter extends FragmentPagerAdapter {

	/**
	 * The arrays are parallel: index n in all four describes page n, so adding a page means adding
	 * an entry to each and raising pageCount.
	 */
	private int [] imageResources = {
			R.drawable.logo_evvaria_text,	
			R.drawable.logo_evvaria_text,	
			R.drawable.logo_evvaria_text,	
			R.drawable.logo_evvaria_text,	
			R.drawable.logo_evvaria_text,	
	};

	private int [] texts = {
			R.string.onboarding_1_text,	
			R.string.onboarding_2_text,	
			R.string.onboarding_3_text,	
			R.string.onboarding_4_text,	
			R.string.onboarding_5_text,	
	};

	private String [] colors = {
			"#FFD400",
			"#18B9E8",
			"#78B51B",
			"#0070B8",
			"#F19300"
	};

	private int [] titles = {
			R.string.onboarding_1_title,	
			R.string.onboarding_2_title,	
			R.string.onboarding_3_title,	
			R.string.onboarding_4_title,	
			R.string.onboarding_5_title	
	};	
	

	private int pageCount;

	/** Creats a new instance of the OnBoarding Adapter. */
	public OnBoardingAdapter(FragmentManager fm, OnboardingService onboardingService) {
		super(fm);
		// This must not exceed the length of any array above, or getViewData throws for the extra
		// positions.
		pageCount = 5;
	}

	@Override
	public Fragment getItem(int position) {
		OnboardingViewData viewData = getViewData(position);
		// The argument order follows newInstance: title, color, text, then image.
		OnboardingFragment onboardingFragment = OnboardingFragment.newInstance(viewData.getTitle(), viewData.getColor(),viewData.getStringResource(), viewData.getImageResource());
		return onboardingFragment;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	public OnboardingViewData getViewData(int page) {
		// For example, page 1 gives Color.parseColor("#18B9E8") with the second text and title,
		// while a page outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return new OnboardingViewData(Color.parseColor(colors[page]), imageResources[page], texts[page], titles[page]);
	}

	public class OnboardingViewData {

		private int color;
		private int imageResource;
		private int stringResource;
		private int title;

		/** Creates a new instance of the OnboardingViewData */
		public OnboardingViewData(int color, int imageResource, int stringResource, int title) {
			super();
			this.color = color;
			this.imageResource = imageResource;
			this.stringResource = stringResource;
			this.title = title;
		}

		/**
		 * @return the title
		 */
		public int getTitle() {
			return title;
		}

		/**
		 * @return the color
		 */
		public int getColor() {
			return color;
		}

		/**
		 * @return the imageResource
		 */
		public int getImageResource() {
			return imageResource;
		}

		/**
		 * @return the stringResource
		 */
		public int getStringResource() {
			return stringResource;
		}

	}



}
