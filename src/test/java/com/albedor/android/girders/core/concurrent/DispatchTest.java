/*
 * Tests the app's dispatcher. Work given to execute produces a result, steps added with whenDone
 * transform it, and resultTo delivers the outcome to callbacks on the main thread. Because those
 * callbacks are posted to the main looper, each test waits with await, which idles that looper.
 * Protector is checked to run calls one at a time and to pass exceptions on.
 */
package com.albedor.android.girders.core.concurrent;

import static com.albedor.android.girders.TestGirdersApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.os.Looper;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.Function;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.concurrent.dispatch.GirdersFuture;
import com.albedor.android.girders.core.concurrent.dispatch.Protector;
import com.google.common.util.concurrent.FutureCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    /** Records each outcome and whether it arrived on the main thread. */
    static class Recorder<V> implements FutureCallback<V> {
        final List<Object> outcomes = new ArrayList<>();
        boolean onMainThread = true;

        @Override
        public void onSuccess(V result) {
            record(result);
        }

        @Override
        public void onFailure(Throwable t) {
            record(t);
        }

        private void record(Object outcome) {
            // The &= keeps the flag false once any outcome has arrived off the main thread.
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            outcomes.add(outcome);
        }
    }

    private final Dispatch dispatch = GirdersApp.getInstance().getDispatcher();

    /**
     * Builds a step that multiplies by factor and flags that it ran, so a test can tell whether
     * the step was skipped.
     */
    private static Function<Integer, Integer> times(final int factor, final AtomicBoolean ran) {
        return new Function<Integer, Integer>() {
            @Override
            public Integer call(Integer input) {
                ran.set(true);
                return input * factor;
            }
        };
    }

    @Test
    public void resultOfChainedStepsReachesTheMainThread() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        Recorder<Integer> recorder = new Recorder<>();
        // The task's 7 times 6 in the next step gives 42.
        FutureCallbackWrapper<Integer> wrapper = dispatch.execute(() -> 7).whenDone(times(6, ran)).resultTo(recorder);
        await(() -> !recorder.outcomes.isEmpty());
        assertEquals(List.of(42), recorder.outcomes);
        assertTrue(recorder.onMainThread);

        // a callback added after completion gets the stored result; the first one is not called again
        Recorder<Integer> late = new Recorder<>();
        wrapper.addCallback(late);
        await(() -> !late.outcomes.isEmpty());
        assertEquals(List.of(42), late.outcomes);
        assertEquals(1, recorder.outcomes.size());
    }

    @Test
    public void failureSkipsLaterStepsAndReachesTheMainThread() throws Exception {
        final IllegalStateException error = new IllegalStateException("boom");
        AtomicBoolean ran = new AtomicBoolean();
        Recorder<Integer> recorder = new Recorder<>();
        // The task throws, so the times step must never run, and the recorder must get this very
        // exception object.
        GirdersFuture<Integer> failed = dispatch.execute(() -> {
            throw error;
        });
        failed.whenDone(times(2, ran)).resultTo(recorder);
        await(() -> !recorder.outcomes.isEmpty());
        assertSame(error, recorder.outcomes.get(0));
        assertTrue(recorder.onMainThread);
        assertFalse(ran.get());
        // getResult wraps the failure in an ExecutionException whose cause is the original.
        assertSame(error, assertThrows(ExecutionException.class, failed::getResult).getCause());
    }

    @Test
    public void protectorSerializesAccessAndPassesErrorsOn() throws Exception {
        final int[] counter = new int[1];
        final Protector<int[]> protector = new Protector<int[]>() {
            @Override
            protected int[] getProtectee() {
                return counter;
            }
        };
        List<GirdersFuture<Void>> increments = new ArrayList<>();
        // Each of 200 tasks reads, yields and then writes the counter. The yield between read and
        // write invites lost updates, so a final count of exactly 200 shows the protector ran only
        // one call at a time.
        for (int i = 0; i < 200; i++) {
            increments.add(dispatch.execute(() -> protector.call(new Function<int[], Void>() {
                @Override
                public Void call(int[] c) {
                    int read = c[0];
                    Thread.yield();
                    c[0] = read + 1;
                    return null;
                }
            })));
        }
        // getResult is called on every task before the count is checked, so all increments are in.
        for (GirdersFuture<Void> increment : increments) {
            increment.getResult();
        }
        assertEquals(200, counter[0]);

        // A checked exception thrown inside the function comes out of call as an
        // ExecutionException, and its cause keeps the message.
        assertEquals("denied", assertThrows(ExecutionException.class, () -> protector.call(new Function<int[], Void>() {
            @Override
            public Void call(int[] c) throws Exception {
                throw new java.io.IOException("denied");
            }
        })).getCause().getMessage());

        // the protector's thread ends once it has no more work
        Thread worker = protector.call(new Function<int[], Thread>() {
            @Override
            public Thread call(int[] c) {
                return Thread.currentThread();
            }
        });
        // await is needed because the thread may still be finishing just after call returns.
        await(() -> !worker.isAlive());
    }
}
