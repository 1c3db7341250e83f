package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 *
 * Class used to dispatch state modifications or state reading through this protector.
 * 
 */
public abstract class Protector<P> {

    /**
     * One thread per Protector instance. Functions run on it one at a time in submission order, so
     * the protectee is only touched from that thread.
     */
    private ListeningExecutorService singleThreadExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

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
