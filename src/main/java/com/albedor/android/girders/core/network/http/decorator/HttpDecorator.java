package com.albedor.android.girders.core.network.http.decorator;

import com.albedor.android.girders.core.network.http.Http;

/**
 * Base type of the decorators of an {@link Http} stack.
 */
public abstract class HttpDecorator implements Http {
}
