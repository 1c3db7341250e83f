package com.albedor.android.girders.core.concurrent.dispatch;

import java.util.concurrent.Callable;

/**
 * A function that is also a {@link Callable}: the input is set first, then {@link #call()} applies
 * the function to it, so it can be submitted to an executor.
 */
public abstract class Function<I, O> implements Callable<O> {

    private I input;

    public void setInput(I input) {
        this.input = input;
    }

    public abstract O call(I input) throws Exception;

    @Override
    public O call() throws Exception {
        return call(input);
    }
}
