package com.albedor.android.girders.core.network.http;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.auth.AuthScope;
import ch.boye.httpclientandroidlib.auth.Credentials;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.params.HttpClientParams;
import ch.boye.httpclientandroidlib.client.protocol.RequestAcceptEncoding;
import ch.boye.httpclientandroidlib.client.protocol.ResponseContentEncoding;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.impl.conn.SchemeRegistryFactory;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.BasicHttpContext;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.HttpModelUtil;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Http} implementation that uses Apache client under the hood.
 */
public class ApacheClientHTTP implements Http, ThreadSafe {

    /**
     * Also used to log auth usernames; passwords are never passed to it.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApacheClientHTTP.class);

    /**
     * Supported/default encoding.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Apache HTTP client.
     */
    private HttpClient httpClient;

    /**
     * Apache local context (with storage of cookies for the current session)
     */
    private HttpContext localContext;

    /**
     * Basic constructor that creates default configuration.
     */
    public ApacheClientHTTP() {
        this(HttpConfiguration.from(null));
    }

    /**
     * Constructor that creates ApacheClientHTTP with custom configuration.
     *
     * @param configuration HTTP configuration to be applied
     */
    public ApacheClientHTTP(HttpConfiguration configuration) {
        this(configuration, null, null, null);
    }

    /**
     * Runs the overridable factory methods and getDefaultHttpContext() before any subclass
     * constructor body, so overrides must not rely on subclass instance fields. The keystore
     * arguments only reach createSchemeRegistry().
     */
    protected ApacheClientHTTP(HttpConfiguration configuration, KeyStore keystore, String keystorePassword, KeyStore truststore) {
        super();

        httpClient = new DefaultHttpClient(createClientConnectionManager(configuration, keystore, keystorePassword, truststore), createHttpParams(configuration));
        localContext = getDefaultHttpContext();

        // The casts hold because the client was just built as a DefaultHttpClient. The two
        // interceptors add Accept-Encoding to requests and decode compressed response bodies.
        if (configuration.getSupportEncodedStreams()) {
            ((DefaultHttpClient) httpClient).addRequestInterceptor(new RequestAcceptEncoding());
            ((DefaultHttpClient) httpClient).addResponseInterceptor(new ResponseContentEncoding());
        }

        if (configuration.getEnableHttpAuthentication()) {
            for (HttpConfiguration.AuthCredentials authCredentials : configuration.getAuthCredentials()) {
                Credentials creds = new UsernamePasswordCredentials(authCredentials.getUsername(), authCredentials.getPassword());
                String url = authCredentials.getUrl();
                // "ANY" is the only wildcard for host and port. A port such as "8080" becomes
                // 8080. A non-numeric or null port makes parseInt throw and the constructor fail.
                if ("ANY".equals(url)) {
                    url = AuthScope.ANY_HOST;
                }
                int port;
                if ("ANY".equals(authCredentials.getPort())) {
                    port = AuthScope.ANY_PORT;
                } else {
                    port = Integer.parseInt(authCredentials.getPort());
                }
                logger.info("Authentication for url: " + url + " " + authCredentials.getUsername());
                ((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(url, port), creds);
            }
        }
    }

    /**
     * Creates manager for the {@link ClientConnectionManager} that is used by HTTP client. Clients can override this method.
     *
     * @param configuration configuration based on which manager is created
     * @param keystore
     *            {@link KeyStore} to be used for client authentication or null if not used
     * @param keystorePassword
     *            password for the {@link KeyStore}, or null if not used
     * @param truststore
     *            {@link KeyStore} where the trusted certificates (CA certificates) are stored, or null if not used
     * @return created manager
     */
    protected ClientConnectionManager createClientConnectionManager(HttpConfiguration configuration, KeyStore keystore,
                                                                    String keystorePassword, KeyStore truststore) {
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager(
                createSchemeRegistry(configuration, keystore, keystorePassword, truststore));
        // Per-route and total pool limits together cap concurrent requests across threads sharing
        // this instance.
        cm.setDefaultMaxPerRoute(configuration.getMaxConnectionsPerRoute());
        cm.setMaxTotal(configuration.getMaxConnectionsTotal());

        return cm;
    }

    /**
     * Creates {@link SchemeRegistry} for the {@link ClientConnectionManager}. Clients can override this method.
     *
     * @param configuration configuration based on which scheme registry is created
     * @param keystore
     *            {@link KeyStore} to be used for client authentication or null if not used
     * @param keystorePassword
     *            password for the {@link KeyStore}, or null if not used
     * @param truststore
     *            {@link KeyStore} where the trusted certificates (CA certificates) are stored, or null if not used
     * @return created scheme registry
     */
    protected SchemeRegistry createSchemeRegistry(HttpConfiguration configuration, KeyStore keystore,
                                                  String keystorePassword, KeyStore truststore) {
        // The base class ignores the keystores; the default registry serves http on 80 and https
        // on 443.
        return SchemeRegistryFactory.createDefault();
    }

    /**
     * Returns params for the {@link HttpClient}. Clients can override this method.
     *
     * @param configuration configuration based on which HTTP params are created
     * @return created parameters for the HTTP client
     */
    protected HttpParams createHttpParams(HttpConfiguration configuration) {
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setRedirecting(params, configuration.getHandleRedirections());
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, configuration.getCharset());
        // POSTs send their headers first and wait for a 100 Continue before sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        // Checks a pooled connection before reuse, so a server-closed socket fails early instead
        // of mid-request.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        // Both timeouts are in milliseconds; 0 means wait indefinitely.
        HttpConnectionParams.setConnectionTimeout(params, configuration.getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(params, configuration.getSocketTimeout());

        return params;
    }

    @Override
    public Response get(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, IOException {
        // Throws ServiceInitializationException for a null request or URI before any network work.
        validateRequest(request);
        HttpGet httpGet = new HttpGet(request.getUri());

        addHeadersToRequest(httpGet, request.getHeaders());

        Response response = executeRequest(httpGet);
        // The response may be null when its body could not be read.
        return HttpModelUtil.createResponseWithRequestId(request.getId(), response);
    }

    @Override
    public Response post(Request request) throws HttpTimeoutException, HttpCommunicationException,
            ServiceInitializationException, IOException {
        validateRequest(request);
        HttpPost httpPost = new HttpPost(request.getUri());

        addHeadersToRequest(httpPost, request.getHeaders());

        // Without post data the POST is sent with no entity.
        if (request.getPostData() != null) {

            ContentType contentType = null;
            if (request.getContentType() != null) {
                // A charset applies only when a content type is given; e.g. "application/json"
                // with no charset becomes "application/json; charset=UTF-8".
                String charset = request.getCharset() != null ? request.getCharset() : DEFAULT_ENCODING;
                contentType = ContentType.create(request.getContentType(), charset);
            }

            if (contentType != null) {
                httpPost.setEntity(new ByteArrayEntity(request.getPostData(), contentType));
            } else {
                httpPost.setEntity(new ByteArrayEntity(request.getPostData()));
            }
        }
        Response response = executeRequest(httpPost);
        return HttpModelUtil.createResponseWithRequestId(request.getId(), response);
    }

    private void validateRequest(Request request) throws ServiceInitializationException {
        if (request == null) {
            throw new ServiceInitializationException("The request can't be null");
        } else if (request.getUri() == null) {
            throw new ServiceInitializationException("The URL must not be null");
        }
    }

    /**
     * Adds headers to request.
     * 
     * @param request
     *            the request
     * @param headers
     *            the headers
     */
    private void addHeadersToRequest(HttpRequest request, Map<String, String> headers) {

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * Executes {@link HttpUriRequest} and creates {@link Response} object.
     * 
     * @param request
     *            the request to execute
     * @return the response result
     * @throws HttpTimeoutException if there is a time out during the connection
     * @throws HttpCommunicationException if there is some communication issue on HTTP level
     * @throws IOException if there is a communication issue
     */
    private Response executeRequest(HttpUriRequest request) throws HttpTimeoutException, HttpCommunicationException,
            IOException {
        boolean post = false;

        HttpEntity entity = null;
        // Only a POST entity is logged; GET has none.
        if (request instanceof HttpPost) {
            post = true;
            HttpPost httpPostRequest = (HttpPost) request;

            entity = httpPostRequest.getEntity();

        }

        logger.debug("========= HTTP " + (post ? "POST" : "GET") + " REQUEST =======");
        logger.debug(request.getURI().toString());
        logger.debug("Headers: " + Arrays.toString(request.getAllHeaders()));

        if (post && null != entity) {

            String postData = null;
            try {
                // Reading the entity for the log doesn't consume it, because a ByteArrayEntity is
                // repeatable. Only RuntimeException is caught here; an IOException leaves this
                // method.
                postData = EntityUtils.toString(entity);
            } catch (RuntimeException e) {
                logger.error("Error reading post data.", e);
            }

            logger.debug("POST DATA: " + entity.getContentEncoding() + ", " + entity.getContentType());

            logger.debug(postData != null ? postData : "null");
        }

        logger.debug("=========================");

        HttpResponse httpResponse;

        try {
            // Null only when an override of getDefaultHttpContext() returns null; then no shared
            // context carries cookies between calls. Each request writes its own attributes into a
            // child context, reading the shared one as its parent.
            if (null != localContext) {
                httpResponse = httpClient.execute(request, new BasicHttpContext(localContext));
            } else {
                httpResponse = httpClient.execute(request);
            }
        } catch (SocketTimeoutException e) {
            logger.error("Error sending request: socket time out");
            logger.debug("", e);
            throw new HttpTimeoutException(e);
        } catch (ConnectTimeoutException e) {
            logger.error("Error sending request: connection time out");
            logger.debug("", e);
            throw new HttpTimeoutException(e);
        } catch (RuntimeException e) {
            logger.error("Error sending request");
            logger.debug("Error sending request", e);
            throw new HttpCommunicationException(e);
        }

        return loadResponseFromHttpResponse(httpResponse);
    }

    /**
     * The new client is used as given: the interceptors and credentials from the constructor
     * stayed on the old one. A fresh context is built, so the previous context's cookie binding is
     * dropped.
     */
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        localContext = getDefaultHttpContext();
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public Http getSubStack(Class<? extends HttpDecorator> decoratorClass) {
        // Matches only the exact runtime class; a superclass or subclass argument yields null.
        return getClass().equals(decoratorClass) ? this : null;
    }

    @Override
    public void cleanUp() {
        // no clean up needed
    }

    /**
     * Reads the whole body into memory, which also releases the pooled connection. Returns null if
     * that read fails.
     */
    private Response loadResponseFromHttpResponse(HttpResponse httpResponse) {
        Response response = new Response();

        if (httpResponse != null) {

            if (httpResponse.getEntity() != null) {
                if (httpResponse.getEntity().getContentType() != null) {
                    response.setContentType(httpResponse.getEntity().getContentType().getValue());
                }

                try {
                    response.setResponseData(EntityUtils.toByteArray(httpResponse.getEntity()));
                } catch (IOException e) {
                    logger.warn("Exception while reading HTTP response content", e);
                    return null;
                }
            }

            if (httpResponse.getStatusLine() != null) {
                response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
            } else {
                // 0 marks a response without a status line.
                response.setStatusCode(0);
            }

            if (httpResponse.getStatusLine() != null) {
                response.setStatusReasonPhrase(httpResponse.getStatusLine().getReasonPhrase());
            }

            if (httpResponse.getAllHeaders() != null) {
                // Keys are the header names as sent. A name that occurs more than once, such as
                // Set-Cookie, keeps only its last value.
                Map<String, String> headers = new HashMap<String, String>();
                for (Header header : httpResponse.getAllHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }
                response.setHeaders(headers);
            }
        }

        return response;
    }

    /**
     * Returns the default HttpContext to use for each call the Http client.
     * 
     * @return the local context (acts as cookie store, for keeping sessions)
     */
    protected HttpContext getDefaultHttpContext() {

        CookieStore cookieStore = getCookieStore();

        // Create local HTTP context
        HttpContext localContext = new BasicHttpContext();
        // Bind custom cookie store to the local context
        if (cookieStore != null) {
            // "http.cookie-store" is the context attribute the client reads cookies from. Without
            // it, the client falls back to its own store.
            localContext.setAttribute("http.cookie-store", cookieStore);
        }
        return localContext;
    }

    /**
     * This method can be overridden to provide a custom {@link CookieStore}. This default implementation does
     * not use any {@link CookieStore} (i.e. it returns {@code null}).
     *
     * @return the android cookie store that is used as local context
     */
    protected CookieStore getCookieStore() {
        // Returning null leaves the context without a cookie store.
        return null;
    }
}
