package com.albedor.android.girders.core.concurrent.dispatch;

/**
 * Creates the handlers through which {@link GirdersFuture} delivers its callbacks.
 */
public interface HandlerFactory {

    HandlerWrapper newHandler();
}
