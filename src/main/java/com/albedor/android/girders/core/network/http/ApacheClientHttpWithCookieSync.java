/*
 * Gives the parent client a cookie store that keeps session cookies for its requests. Every add,
 * clear and expiry removal on that store is also applied to the Android WebView cookie manager and
 * flushed with a sync, so WebViews see the same cookies. The parent calls getDefaultHttpContext
 * from its constructor and from setHttpClient.
 */
package com.albedor.android.girders.core.network.http;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;
import ch.boye.httpclientandroidlib.protocol.BasicHttpContext;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import com.albedor.android.girders.core.GirdersApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ApacheClientHttpWithCookieSync extends ApacheClientHTTP {

    @Override
    protected HttpContext getDefaultHttpContext() {

        // Each call builds a new, empty store, so replacing the client through setHttpClient also
        // starts a fresh cookie session.
        CookieStore cookieStore = getCookieStore();

        // Create local HTTP context
        HttpContext localContext = new BasicHttpContext();
        // Bind custom cookie store to the local context
        localContext.setAttribute("http.cookie-store", cookieStore);
        return localContext;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected CookieStore getCookieStore() {

        // we need to initialize cookie manager, the default behaviour might
        // interfere with our own storing if some WebViews are used in the
        // app.
        CookieSyncManager.createInstance(GirdersApp.getInstance());

        // The overrides below call CookieSyncManager.getInstance, which depends on createInstance
        // having already run just above.
        return new BasicCookieStore() {

            /**
             * Generated serial version.
             */
            private static final long serialVersionUID = 2385288246234633335L;

            /*
             * (non-Javadoc)
             * @see ch.boye.httpclientandroidlib.impl.client.BasicCookieStore#clearExpired(java.util.Date)
             */
            @Override
            public boolean clearExpired(Date date) {

                // Expired cookies are dropped from the WebView store first. The return value
                // reflects only this store's own removals.
                CookieManager.getInstance().removeExpiredCookie();
                CookieSyncManager.getInstance().sync();

                return super.clearExpired(date);
            }

            /*
             * (non-Javadoc)
             * @see ch.boye.httpclientandroidlib.impl.client.BasicCookieStore#clear()
             */
            @Override
            public void clear() {

                // Wipes every WebView cookie, not only those this client added, then empties this
                // store.
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();

                super.clear();
            }

            /*
             * (non-Javadoc)
             * @see ch.boye.httpclientandroidlib.impl.client.BasicCookieStore#addCookie(ch.boye.httpclientandroidlib.cookie.Cookie)
             */
            @Override
            public void addCookie(Cookie cookie) {

                // Construct cookie string for webview
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                // For name sid, value abc, domain d and path / with no expiry, the string becomes
                // "sid=abc; domain=d; path=/".
                cookieString += addExpiryDate(cookie.getExpiryDate());
                cookieString += addToCookieString("path", cookie.getPath());
                // The cookie's domain serves as the URL key for the WebView cookie manager.
                CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
                CookieSyncManager.getInstance().sync();

                // Keeps the cookie in this store as well, since requests read cookies from here
                // and not from the WebView.
                super.addCookie(cookie);
            }

            private String addExpiryDate(Date date) {

                // Locale.US keeps day and month names in English on every device. A new formatter
                // is made on each call, so none is shared between threads.
                DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

                return date != null ? addToCookieString("expires", df.format(date)) : "";
            }

            private String addToCookieString(String name, String value) {

                // A null or empty value leaves the attribute out entirely.
                return (value != null && value.length() > 0) ? "; " + name + "=" + value : "";
            }

        };
    }
}
