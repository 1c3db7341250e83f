/*
 * The @Before step builds a home screen, takes the first started intent that names a component,
 * checks that it is onboarding, and runs OnboardingActivity with it. The tests then move its
 * ViewPager by the button, by a touch swipe and by back. Whether onboarding was seen is read from
 * the shared preferences flag "hasSeenOnBoarding", and startedByHome shows whether a new home
 * screen would start onboarding again.
 */
package com.evvaria.android.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Onboarding: the home screen shows it until it has been seen, five pages with next and finish,
 * swiping past the end, back.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private OnboardingActivity onboarding;
    private ViewPager pager;

    @Before
    public void openFromHome() throws Exception {
        TestNetwork.useCurrentApp();
        Intent started = startedByHome();
        // A fresh app whose flag is unset must have home start onboarding first.
        assertEquals(OnboardingActivity.class.getName(), started.getComponent().getClassName());
        onboarding = Robolectric.buildActivity(OnboardingActivity.class, started).setup().get();
        pager = (ViewPager) onboarding.findViewById(R.id.onboardingPager);
    }

    @Test
    public void fivePagesThenFinishAndHomeShowsItNoMore() {
        // The pager and the indicator holder must both count five pages.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((LinearLayout) onboarding.findViewById(R.id.pagesIndicatorHolder)).getChildCount());
        View button = onboarding.findViewById(R.id.finishButton);
        // Clicks one to four move the pager to pages 1 to 4, so the button acts as next until the
        // last page.
        for (int page = 1; page < 5; page++) {
            button.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        assertFalse(onboarding.isFinishing());
        // The fifth click, on the last page, finishes the activity and stores the flag, after
        // which a new home screen starts no component intent.
        button.performClick();
        assertTrue(onboarding.isFinishing());
        assertTrue(seen());
        assertNull(startedByHome());
    }

    @Test
    public void swipingPastTheLastPageFinishesAsSeen() {
        // From the last page, index 4, a leftward drag from x 600 to x 100 asks for a page that
        // does not exist.
        pager.setCurrentItem(4);
        swipe(600, 100);
        assertTrue(onboarding.isFinishing());
        assertTrue(seen());
    }

    @Test
    public void backStepsBackAndLeavesFromTheFirstPageUnseen() {
        // Back from page 2 only steps to page 1 without finishing.
        pager.setCurrentItem(2);
        onboarding.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        onboarding.onBackPressed();
        // Back on page 0 starts a home-category intent and finishes, while the flag stays false,
        // so a new home screen starts onboarding once more.
        assertTrue(shadowOf(onboarding).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(onboarding.isFinishing());
        assertFalse(seen());
        assertEquals(OnboardingActivity.class.getName(), startedByHome().getComponent().getClassName());
    }

    /** -1 keeps what the page's layout has: here, no image. */
    @Test
    public void aPageMadeWithoutImageKeepsTheLayouts() {
        // The page is built with the title of the first page and -1 for its other three arguments.
        OnboardingFragment page = OnboardingFragment.newInstance(R.string.onboarding_1_title, -1, -1, -1);
        // commitNow adds the fragment at once, so its view exists for the check below.
        onboarding.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        assertNull(page.getView().findViewById(R.id.imageView).getBackground());
    }

    @Test
    public void notShownWhenDisabled() {
        // Disabling the service must stop home from starting onboarding even though the flag is
        // unset.
        App.getInstance().getOnboardingService().setEnabled(false);
        assertNull(startedByHome());
    }

    private void swipe(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // A DOWN at fromX and an UP at toX 50 ms later, both at y 100, with no MOVE events between
        // them.
        pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        pager.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
        // Idling runs the work the pager posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean seen() {
        // False is the default when the flag was never stored.
        return App.getInstance().getSharedPreferencesStorage().readBoolean("hasSeenOnBoarding", false);
    }

    /** What a new home screen starts, beside the locate-me screen's permission request. */
    private static Intent startedByHome() {
        // The loop drains the started intents, skips any that name no component, and returns the
        // first that does, or null when the queue runs dry.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }
}
