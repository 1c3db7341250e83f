package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * Class used to dispatch state modifications or state reading through this protector.
 * 
 */
public abstract class Protector<P> {

    /**
     * At most one thread per Protector instance. Functions run on it one at a time in submission
     * order, so the protectee is only touched from one thread at a time. The thread ends after a
     * second without work and the next function starts a new one.
     */
    private ListeningExecutorService singleThreadExecutor = MoreExecutors.listeningDecorator(
            new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));

    protected abstract P getProtectee();

    /**
     * Blocks the caller until f has run. An exception thrown by f arrives wrapped in an
     * ExecutionException.
     */
    public <R> R call(Function<P, R> f) throws Exception {
        return execute(f).getResult();
    }

    public <R> GirdersFuture<R> execute(final Function<P, R> f) {
        Callable<R> functionDispatch = new Callable<R>() {
            @Override
            public R call() throws Exception {
                return f.call(getProtectee());
            }
        };
        // No handler factory is passed; call only waits through getResult.
        return Dispatch.execute(functionDispatch, singleThreadExecutor, null);
    }
}
