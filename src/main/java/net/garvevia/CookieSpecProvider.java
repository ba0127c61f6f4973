package net.garvevia;

import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Factory for {@link CookieSpec} instances.
 *
 */
public interface CookieSpecProvider {

    /**
     * Creates an instance of {@link CookieSpec} based on the given
     * {@link HttpContext execution context}.
     *
     * @param context the actual execution context.
     */
    CookieSpec create(HttpContext context);

}
