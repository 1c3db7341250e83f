/*
 * Wraps a Guava future together with the executor and handler factory it was created with, so
 * chained steps default to the same executor and callbacks get a handler. whenDone chains a
 * function that runs on an executor once this future succeeds, resultTo delivers the outcome
 * through a FutureCallbackWrapper, and getResult blocks. Each of these marks the future as
 * consumed, and finalize uses that mark to rethrow failures that nothing observed.
 */
package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class GirdersFuture<V> {

    private final ListenableFuture<V> future;
    private final ListeningExecutorService service;
    private final HandlerFactory handlerFactory;
    /**
     * Set by every consumer; whenDone counts as one because a failure here passes on to the
     * derived future.
     */
    private final AtomicBoolean exceptionPropagated = new AtomicBoolean(false);

    GirdersFuture(ListenableFuture<V> future, ListeningExecutorService service, HandlerFactory handlerFactory) {
        this.future = future;
        this.service = service;
        this.handlerFactory = handlerFactory;
    }

    public <O> GirdersFuture<O> whenDone(Function<V, O> function) {
        return whenDone(function, service);
    }

    public <O> GirdersFuture<O> whenDone(Function<V, O> function, ListeningExecutorService executor) {
        // The transform step runs on the completing thread and only submits; the function itself
        // runs on executor.
        ListenableFuture<O> listenableFuture = Futures.transformAsync(future, new Transformer<V, O>(function, executor), MoreExecutors.directExecutor());
        exceptionPropagated.set(true);
        return new GirdersFuture<O>(listenableFuture, executor, handlerFactory);
    }

    public FutureCallbackWrapper<V> resultTo(FutureCallback<V> callback) {
        FutureCallbackWrapper<V> futureCallback = new FutureCallbackWrapper<V>(callback, handlerFactory.newHandler());
        Futures.addCallback(future, futureCallback, MoreExecutors.directExecutor());
        exceptionPropagated.set(true);
        return futureCallback;
    }

    public V getResult() throws ExecutionException, InterruptedException {
        exceptionPropagated.set(true);
        return future.get();
    }

    private final class Transformer<I, O> implements AsyncFunction<I, O> {

        private Function<I, O> function;
        private ListeningExecutorService executor;

        private Transformer(Function<I, O> function) {
            this.function = function;
        }

        private Transformer(Function<I, O> function, ListeningExecutorService executor) {
            this(function);
            this.executor = executor;
        }

        /**
         * Stores the upstream value in the function and submits it, so the derived future
         * completes with whatever that run returns.
         */
        @Override
        public ListenableFuture<O> apply(I input) throws RejectedExecutionException {
            function.setInput(input);
            return executor.submit(function);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        /*
            Rethrow failures nobody handled, force developers to handle exceptions
         */
        if (!exceptionPropagated.get()) {
            // Reached only when nothing consumed this future; the empty success branch ignores
            // results, while a failure is rethrown from the posted onFailure.
            resultTo(new FutureCallback<V>() {
                @Override
                public void onSuccess(V result) {
                }

                @Override
                public void onFailure(Throwable t) {
                    throw new RuntimeException("Rethrowing unhandled exception.", t);
                }
            });
        }
        super.finalize();
    }

}
