/*
 * Binds Dispatch to a fixed pool of ten threads, decorated by Guava so that submissions return
 * listenable futures.
 */
package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

public class DefaultDispatch extends Dispatch {

    public DefaultDispatch(HandlerFactory handlerFactory) {
        super(MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(10)), handlerFactory);
    }

}
