package com.albedor.android.girders.core.concurrent.dispatch;

/**
 * Marks a class whose instances may be used from several threads at once.
 */
public interface ThreadSafe {
}
