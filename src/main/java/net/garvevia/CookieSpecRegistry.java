package net.garvevia;

import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.client.methods.HttpRequestWrapper;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.config.Lookup;
import cz.msebera.android.httpclient.util.Args;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cookie specification registry that can be used to obtain the corresponding
 * cookie specification implementation by name.
 *
 * @see CookieSpec
 */
@Deprecated
public final class CookieSpecRegistry implements Lookup<CookieSpecProvider> {

    /**
     * Keys are stored lower-cased, so registration and lookup ignore letter case. The concurrent
     * map allows both to run from different threads without extra locking.
     */
    private final ConcurrentHashMap<String, CookieSpecFactory> cookieSpecFactories;

    public CookieSpecRegistry() {
        super();
        this.cookieSpecFactories = new ConcurrentHashMap<String, CookieSpecFactory>();
    }

    /**
     * Registers a {@link CookieSpecFactory} with the given identifier.
     * If a factory with the given name already exists it will be overridden.
     * This name is the same one used to retrieve the {@link CookieSpec cookie
     * specification} from {@link #getCookieSpec(String, HttpParams)}.
     *
     * @param id the identifier of this {@link CookieSpec cookie specification}.
     * @param factory the {@link CookieSpecFactory} class to register
     *
     */
    public void register(final String id, final CookieSpecFactory factory) {
        Args.notNull(id, "Name");
        Args.notNull(factory, "Cookie spec factory");
        // A later registration under the same name, in any letter case, replaces the earlier one.
        this.cookieSpecFactories.put(id.toLowerCase(Locale.ENGLISH), factory);
    }

    /**
     * Gets the {@link CookieSpec cookie specification} with the given name.
     *
     * @param name the {@link CookieSpec cookie specification} name
     * @param params the {@link HttpParams HTTP parameters} for the
     *   {@link CookieSpec cookie specification}.
     *
     * @return {@link CookieSpec cookie specification}
     *
     * @throws IllegalStateException if a policy with the given name cannot be found
     */
    public CookieSpec getCookieSpec(final String name, final HttpParams params) {
        Args.notNull(name, "Name");
        // Locale.ENGLISH keeps lower-casing independent of the default locale. Under Turkish, for
        // example, "I" would otherwise become a dotless i and miss the key.
        CookieSpecFactory factory = this.cookieSpecFactories.get(name.toLowerCase(Locale.ENGLISH));
        if (factory != null) {
            return factory.create(params);
        } else {
            // An unknown name fails here instead of returning null.
            throw new IllegalStateException("Unsupported cookie spec: " + name);
        }
    }

    @Override
    public CookieSpecProvider lookup(final String name) {
        // The factory is resolved on each create call, not at lookup. A name registered later
        // still works, and an unknown name throws only when create runs.
        return new CookieSpecProvider() {

            @Override
            public CookieSpec create(final HttpContext context) {
                // Requires the context to hold an HttpRequestWrapper under "http.request";
                // otherwise the cast or the following call throws.
                HttpRequest request = (HttpRequestWrapper) context.getAttribute("http.request");
                HttpParams params = request.getParams();
                return getCookieSpec(name, params);
            }

        };
    }

}
