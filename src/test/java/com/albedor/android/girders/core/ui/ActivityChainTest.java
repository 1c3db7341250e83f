/*
 * Robolectric tests for the activity base classes and the application state they report.
 * Activities run registered delegates at lifecycle hooks, and their annotated broadcast receivers
 * get PING only while resumed, after the pre-create method has run. The app tracks the current
 * activity and state, and shutDownApp finishes activities. Errors from hooks and missing
 * annotations go to the activity's error handler instead of being thrown. The last test checks
 * that ApplicationStateService runs its foreground or background callback according to app state
 * and screen interactivity.
 */
package com.albedor.android.girders.core.ui;

import static com.albedor.android.girders.TestGirdersApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.albedor.android.girders.core.ApplicationStateService;
import com.albedor.android.girders.core.ui.activity.ApplicationStateSupportActivity;
import com.albedor.android.girders.core.ui.activity.BroadcastSupportActivity;
import com.albedor.android.girders.core.ui.activity.DelegatesSupportActivity;
import com.albedor.android.girders.core.ui.activity.IErrorHandling;
import com.albedor.android.girders.core.ui.app.ApplicationState;
import com.albedor.android.girders.core.ui.app.StateHandlingApp;
import com.albedor.android.girders.core.ui.common.BroadcastPreCreateAction;
import com.albedor.android.girders.core.ui.common.BroadcastReceiver;
import com.albedor.android.girders.core.ui.common.BroadcastingController;
import com.albedor.android.girders.core.ui.delegate.BaseActivityDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityChainTest {

    private static final String PING = "girders.test.PING";
    private final StateHandlingApp app = StateHandlingApp.getInstance();
    private final List<String> events = new ArrayList<>();

    /**
     * The pre-create method must run before the receiver gets its first PING, which gives the
     * "prepared", PING order asserted below.
     */
    public static class ScreenActivity extends DelegatesSupportActivity {
        final List<String> received = new ArrayList<>();

        @BroadcastPreCreateAction(action = PING)
        public void preparePing() {
            received.add("prepared");
        }

        @BroadcastReceiver(action = PING)
        public void onPing(Intent intent) {
            received.add(intent.getAction());
        }
    }

    /** A receiver without its pre-create action; its errors are collected, not thrown. */
    public static class BrokenActivity extends BroadcastSupportActivity {
        final List<Exception> errors = new ArrayList<>();

        @BroadcastReceiver(action = PING)
        public void onPing(Intent intent) {
        }

        @Override
        protected IErrorHandling errorHandler() {
            // The handler keeps only the exception, ignoring level and description, so the test
            // can check order and messages.
            return (level, description, ex) -> errors.add(ex);
        }

        @Override
        public void activityStart() {
            // Throwing here checks that a failing lifecycle hook is reported to errorHandler
            // instead of crashing setup.
            throw new IllegalStateException("start failed");
        }
    }

    /** Controllers need no pre-create action. */
    public static class Listener extends BroadcastingController {
        /**
         * Collects actions on the test thread; the looper idles before each read, so delivery is
         * done by then.
         */
        final List<String> heard = new ArrayList<>();

        @BroadcastReceiver(action = PING)
        public void onPing(Intent intent) {
            heard.add(intent.getAction());
        }

        @BroadcastReceiver(action = ApplicationStateSupportActivity.APPLICATION_STARTED_ACTION)
        public void onStarted(Intent intent) {
            heard.add(intent.getAction());
        }
    }

    /**
     * Local broadcasts are delivered through the main looper, so it must be idled before the test
     * asserts on receivers.
     */
    private void ping() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PING));
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void delegatesReceiversAndStateFollowTheLifecycle() {
        Listener listener = new Listener();
        // On resume the activity broadcasts the action given under this key, so PING arrives once
        // without an explicit send.
        Intent intent = new Intent(app, ScreenActivity.class).putExtra(BroadcastSupportActivity.BROADCAST_RESUME_INTENT_KEY, PING);
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class, intent);
        ScreenActivity activity = controller.get();
        // The delegate is registered before setup, so it sees the create call as well.
        activity.registerDelegate(new BaseActivityDelegate() {
            @Override
            public void activityCreate(Bundle savedInstanceState) {
                events.add("create");
            }

            @Override
            public void activityPostResume() {
                events.add("postResume");
            }

            @Override
            public void activityDestroy() {
                events.add("destroy");
            }
        });
        // setup drives create, start, resume and post-resume, and the looper idle delivers the
        // resume broadcast.
        controller.setup();
        shadowOf(app.getMainLooper()).idle();

        assertEquals(List.of("prepared", PING), activity.received);
        // The extra is removed once used, so a later resume does not send PING again.
        assertFalse(activity.getIntent().hasExtra(BroadcastSupportActivity.BROADCAST_RESUME_INTENT_KEY));
        assertEquals(ApplicationState.RUNNING, app.getApplicationState());
        assertSame(activity, app.getCurrentActiveActivity());
        // The listener hears the started action before PING, as the activity sends it before its
        // resume broadcast.
        assertEquals(List.of(ApplicationStateSupportActivity.APPLICATION_STARTED_ACTION, PING), listener.heard);

        controller.pause();
        // The paused activity has unregistered its receivers, so its count stays at 2.
        ping();
        assertEquals(2, activity.received.size());
        controller.stop().destroy();
        // Only the three overridden hooks record events; pause and stop fall to the delegate's
        // inherited methods.
        assertEquals(List.of("create", "postResume", "destroy"), events);

        controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        // Shutting down must finish the activity that is currently active.
        app.shutDownApp();
        assertTrue(controller.get().isFinishing());
        // An activity created after shutdown finishes itself during setup.
        assertTrue(Robolectric.buildActivity(ScreenActivity.class).setup().get().isFinishing());
        assertEquals(3, listener.heard.size());
    }

    @Test
    public void hookAndAnnotationErrorsGoToTheErrorHandler() {
        BrokenActivity activity = Robolectric.buildActivity(BrokenActivity.class).setup().get();
        // The start failure is reported first, then the missing pre-create annotation error.
        assertEquals("start failed", activity.errors.get(0).getMessage());
        assertTrue(activity.errors.get(1).getMessage().startsWith("Annotation BroadcastPreCreateAction is missing"));
    }

    @Test
    public void stateServiceTellsForegroundFromBackground() throws Exception {
        ApplicationStateService service = Robolectric.buildService(ApplicationStateService.class).create().get();
        AtomicReference<String> seen = new AtomicReference<>();
        app.setApplicationState(ApplicationState.RUNNING);
        // The last argument is the delay; with state RUNNING and an interactive screen, the
        // foreground callback runs.
        service.executeDelayed(() -> seen.set("background"), () -> seen.set("foreground"), 10);
        await(() -> seen.get() != null);
        assertEquals("foreground", seen.get());
        assertEquals(ApplicationState.RUNNING, app.getApplicationState());

        // Once the screen is not interactive, the background callback runs and the app state must
        // end up TERMINATED.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        seen.set(null);
        service.executeDelayed(() -> seen.set("background"), () -> seen.set("foreground"), 10);
        await(() -> seen.get() != null);
        assertEquals("background", seen.get());
        await(() -> app.getApplicationState() == ApplicationState.TERMINATED);
    }
}
