package com.evvaria.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that aapt built are the ones Robolectric loads, under the ids of both R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void resourcesOfTheAppAreLoaded() {
        assertEquals("Timetable", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals(com.evvaria.android.core.ui.R.layout.list_item_pearl_chain, R.layout.list_item_pearl_chain);
        assertEquals(ch.blt.mobile.android.App.class, RuntimeEnvironment.getApplication().getClass());
    }
}
