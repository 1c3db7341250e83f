/*
 * Runs a Callable on an executor and wraps the resulting Guava future in a GirdersFuture that
 * carries that executor and a handler factory. The instance overloads fill in the stored service
 * and handler factory and delegate down to the static method, which does the actual submission.
 */
package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;

public abstract class Dispatch {

    private final ListeningExecutorService service;
    private final HandlerFactory handlerFactory;

    public Dispatch(ListeningExecutorService service, HandlerFactory handlerFactory) {
        this.service = service;
        this.handlerFactory = handlerFactory;
    }

    protected ListeningExecutorService getService() {
        return service;
    }

    protected HandlerFactory getHandlerFactory() {
        return handlerFactory;
    }

    public <O> GirdersFuture<O> execute(Callable<O> callable) {
        return execute(callable, getService());
    }

    public <O> GirdersFuture<O> execute(Callable<O> callable, ListeningExecutorService executor) {
        return execute(callable, executor, getHandlerFactory());
    }

    /**
     * Static so that code holding no instance, such as Protector, can submit with its own executor
     * and a null handler factory.
     */
    public static <O> GirdersFuture<O> execute(Callable<O> callable, ListeningExecutorService executor, HandlerFactory handlerFactory) {

        ListenableFuture<O> future = executor.submit(callable);
        return new GirdersFuture<O>(future, executor, handlerFactory);
    }

}
