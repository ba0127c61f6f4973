package net.garvevia;

import cz.msebera.android.httpclient.params.HttpParams;

/**
 * A factory for {@link CookieSpec cookie specification} handler.
 */
@Deprecated
public interface CookieSpecFactory {

    /**
     * Create an instance of {@link CookieSpec cookie specification} handler
     * based on the given set of parameters.
     *
     * @param params HTTP parameters
     *
     * @return new instance of {@link CookieSpec cookie specification} handler
     */
    CookieSpec create(HttpParams params);

}
