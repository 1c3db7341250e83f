package com.albedor.android.girders;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.albedor.android.girders.core.ui.app.ContextApp;
import com.albedor.android.girders.core.ui.app.StateHandlingApp;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

/**
 * The application of the girders tests. Robolectric makes a new Application for every test, while
 * ContextApp keeps the first one it saw (a device has one per process): this one takes its place.
 */
public class TestGirdersApp extends StateHandlingApp {

    @Override
    public void onCreate() {
        try {
            Field instance = ContextApp.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Runs the main looper until the condition holds (work posted from other threads), at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(2000000);
        }
    }
}
