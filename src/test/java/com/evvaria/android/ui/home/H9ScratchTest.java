package com.evvaria.android.ui.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H9ScratchTest {
    @Test
    public void scratch() throws Exception {
        TestNetwork.useCurrentApp();
        TestNetwork.installBundledNetwork();
        App.getInstance().getSharedPreferencesStorage().storeBoolean("hasSeenOnBoarding", true);
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("startScreen", "favorites").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem search = home.getMenu().findItem(R.id.action_search);
        System.out.println("H9 expand");
        search.expandActionView();
        int i = 0;
        for (; i < 300 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        System.out.println("H9 tasks run: " + i + " content " + home.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }
}
