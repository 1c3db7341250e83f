/*
 * Holds whether onboarding is enabled, read from App at construction and changeable with
 * setEnabled, together with a page count. The count starts at 5 and becomes the adapter's count
 * each time getPagerAdapter builds an OnBoardingAdapter.
 */
package com.evvaria.android.ui.service.onboarding;

import android.support.v4.app.FragmentManager;

import com.evvaria.android.App;
import com.evvaria.android.ui.onboarding.OnBoardingAdapter;

public class OnboardingService {

    public static final String HAS_SEEN_ONBOARDING_KEY = "hasSeenOnBoarding";

    private int pageCount = 5;

    private boolean enabled;

    public OnboardingService() {
        enabled = App.getInstance().isOnboardingEnabled();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public OnBoardingAdapter getPagerAdapter(FragmentManager fragmentManager) {
        OnBoardingAdapter pagerAdapter = new OnBoardingAdapter(fragmentManager, this);
        // After this call getPageCount reports the adapter's real count instead of the default.
        pageCount = pagerAdapter.getCount();
        return pagerAdapter;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
