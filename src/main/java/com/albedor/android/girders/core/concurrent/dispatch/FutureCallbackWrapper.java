/*
 * Fans one future's outcome out to any number of callbacks, each posted through a HandlerWrapper,
 * including callbacks added after completion. Two Protectors guard the finished flag and the
 * callback list, and each runs one function at a time on its own thread. addCallback and both
 * completion methods go through the flag protector. A callback is therefore either listed before
 * completion or sees the stored outcome, and listed callbacks are notified after the flag is set.
 */
package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.FutureCallback;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FutureCallbackWrapper<V> implements FutureCallback<V>, ThreadSafe {

    /**
     * Volatile because they are written on the flag protector's thread and read by whichever
     * thread calls addCallback.
     */
    private volatile V result;
    private volatile Throwable throwable;

    private final Protector<List<FutureCallback<V>>> callbackProtector = new Protector<List<FutureCallback<V>>>() {

        private final List<FutureCallback<V>> callbackList = new LinkedList<FutureCallback<V>>();

        @Override
        protected List<FutureCallback<V>> getProtectee() {
            return callbackList;
        }
    };

    private final Protector<AtomicBoolean> booleanProtector = new Protector<AtomicBoolean>() {

        private final AtomicBoolean futureFinished = new AtomicBoolean(false);

        @Override
        protected AtomicBoolean getProtectee() {
            return futureFinished;
        }
    };

    private final HandlerWrapper handler;

    public FutureCallbackWrapper(FutureCallback<V> futureCallback, HandlerWrapper handler) {
        this.handler = handler;
        addCallback(futureCallback);
    }


    /**
     * Posts onFailure for every listed callback; if the protector call itself fails, that failure
     * is wrapped and rethrown.
     */
    private void callOnFailure(final Throwable t) {
        try {
            callbackProtector.call(new Function<List<FutureCallback<V>>, Void>() {
                @Override
                public Void call(List<FutureCallback<V>> input) {
                    for (final FutureCallback<V> futureCallback : input) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() { futureCallback.onFailure(t); }
                        });
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // rethrow error
            throw new RuntimeException(e);
        }
    }

    private void callOnFailure(final Throwable t, final FutureCallback<V> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(t);
            }
        });
    }


    private void callOnSuccess(final V result) {
        try {
            callbackProtector.call(new Function<List<FutureCallback<V>>, Void>() {

                @Override
                public Void call(List<FutureCallback<V>> input) {
                    for (final FutureCallback<V> futureCallback : input) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() { futureCallback.onSuccess(result); }
                        });
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // rethrow error
            throw new RuntimeException(e);
        }
    }


    private void callOnSuccess(final V result, final FutureCallback<V> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Runs nested inside a flag-protector function; it cannot wait forever, because callback-list
     * functions never wait on the flag protector.
     */
    private void doAddCallback(final FutureCallback<V> callback) {
        try {
            callbackProtector.call(new Function<List<FutureCallback<V>>, Void>() {

                @Override
                public Void call(List<FutureCallback<V>> input) throws Exception {
                    input.add(callback);
                    return null;
                }
            });
        } catch (Exception e) {
            // Only the callback being added is told about the failure.
            callOnFailure(e, callback);
        }

    }

    public void addCallback(final FutureCallback<V> callback) {
        try {
            boolean futureFinished = booleanProtector.call(new Function<AtomicBoolean, Boolean>() {
                @Override
                public Boolean call(AtomicBoolean futureFinished) {
                    // The check and the add happen in one function on the flag's single thread, so
                    // completion cannot be marked between them.
                    if (!futureFinished.get()) {
                        doAddCallback(callback);
                    }
                    return futureFinished.get();
                }
            });
            // Already finished means the callback missed the fan-out, so it is notified directly;
            // a null throwable means the future succeeded.
            if (futureFinished) {
                if (throwable != null) {
                    callOnFailure(throwable, callback);
                } else {
                    callOnSuccess(result, callback);
                }
            }
        } catch (Exception e) {
            callOnFailure(e, callback);
        }
    }


    @Override
    public void onSuccess(final V result) {

        try {
            // Flag and result are set in the same function, so an addCallback that sees finished
            // also sees the result.
            booleanProtector.call(new Function<AtomicBoolean, Void>() {
                @Override
                public Void call(AtomicBoolean futureFinished) {
                    futureFinished.set(true);
                    FutureCallbackWrapper.this.result = result;
                    return null;
                }
            });
            // Runs after the flag is set, so callbacks registered from now on are no longer added
            // to the list this iterates.
            callOnSuccess(result);
        } catch (Exception e) {
            // A failure while recording success reaches the callbacks as onFailure.
            callOnFailure(e);
        }

    }

    @Override
    public void onFailure(final Throwable t) {

        try {
            booleanProtector.call(new Function<AtomicBoolean, Void>() {
                @Override
                public Void call(AtomicBoolean futureFinished) {
                    futureFinished.set(true);
                    FutureCallbackWrapper.this.throwable = t;
                    return null;
                }
            });
            // Reads the field just written, which now holds t.
            callOnFailure(throwable);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

}
