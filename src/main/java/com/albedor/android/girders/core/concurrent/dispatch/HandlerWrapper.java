package com.albedor.android.girders.core.concurrent.dispatch;

import android.os.Handler;

/**
 * Posts callbacks to the looper of the wrapped {@link Handler}.
 */
public class HandlerWrapper {

    private final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
