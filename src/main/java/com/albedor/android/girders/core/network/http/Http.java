package com.albedor.android.girders.core.network.http;

import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;

import java.io.IOException;

/**
 * An HTTP stack: a client, possibly wrapped by decorators.
 */
public interface Http {

    Response get(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, IOException;

    Response post(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, IOException;

    /**
     * @return the part of the stack of the given decorator class, or null if there is none
     */
    Http getSubStack(Class<? extends HttpDecorator> decoratorClass);

    void cleanUp();
}
