/*
 * Plain JUnit tests of CookieSpecRegistry and of two cookie comparators. Cookies and specs are
 * java.lang.reflect.Proxy objects, so only the methods the code calls need answers. Registry names
 * match regardless of case. A provider from lookup takes the request's params from the
 * "http.request" context attribute and resolves its name only on create. The identity comparator
 * orders by name, then domain, then path. The path comparator ranks a path that extends another
 * before it.
 */
package net.garvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.msebera.android.httpclient.client.methods.HttpRequestWrapper;
import cz.msebera.android.httpclient.message.BasicHttpRequest;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import java.lang.reflect.Proxy;
import org.junit.Test;

public class CookieSpecRegistryTest {

    /**
     * Answers getName, getDomain and getPath with the given values, and null for any other method.
     */
    static Cookie cookie(String name, String domain, String path) {
        return (Cookie) Proxy.newProxyInstance(Cookie.class.getClassLoader(), new Class<?>[]{Cookie.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName": return name;
                        case "getDomain": return domain;
                        case "getPath": return path;
                        default: return null;
                    }
                });
    }

    @Test
    public void registeredSpecIsFoundInAnyCaseAndThroughLookup() {
        // Every method of this spec returns null; the tests only check that the same instance
        // comes back.
        CookieSpec spec = (CookieSpec) Proxy.newProxyInstance(CookieSpec.class.getClassLoader(),
                new Class<?>[]{CookieSpec.class}, (p, m, a) -> null);
        // A one-element array lets the factory lambda record the params it was given.
        HttpParams[] seen = new HttpParams[1];
        CookieSpecRegistry registry = new CookieSpecRegistry();
        registry.register("Best-Match", params -> {
            seen[0] = params;
            return spec;
        });

        // Registered as "Best-Match" and found as "BEST-match"; the null params go straight to the
        // factory.
        assertSame(spec, registry.getCookieSpec("BEST-match", null));

        HttpRequestWrapper request = HttpRequestWrapper.wrap(new BasicHttpRequest("GET", "/"));
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute("http.request", request);
        assertSame(spec, registry.lookup("best-match").create(context));
        // The factory received the params of the request stored in the context.
        assertSame(request.getParams(), seen[0]);
    }

    @Test
    public void unknownSpecAndMissingArgumentsFail() {
        CookieSpecRegistry registry = new CookieSpecRegistry();
        CookieSpecProvider provider = registry.lookup("netscape"); // resolved only on create
        HttpRequestWrapper request = HttpRequestWrapper.wrap(new BasicHttpRequest("GET", "/"));
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute("http.request", request);
        try {
            provider.create(context);
            fail();
        } catch (IllegalStateException e) {
            // The message ends with the looked-up name.
            assertEquals("Unsupported cookie spec: netscape", e.getMessage());
        }
        try {
            // A null name is refused with IllegalArgumentException.
            registry.register(null, params -> null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void identityComparatorComparesNameThenDomainThenPath() {
        CookieIdentityComparator c = new CookieIdentityComparator();
        // A domain without a dot equals its ".local" form regardless of case, and a null path
        // equals "/".
        assertEquals(0, c.compare(cookie("a", "localhost", null), cookie("a", "LOCALHOST.local", "/")));
        assertEquals(0, c.compare(cookie("a", "Example.com", "/x"), cookie("a", "example.com", "/x")));
        // A null domain sorts before any non-null domain.
        assertTrue(c.compare(cookie("a", null, "/"), cookie("a", "example.com", "/")) < 0);
        // Paths compare case-sensitively: 'X' (88) sorts before 'x' (120).
        assertTrue(c.compare(cookie("a", "example.com", "/X"), cookie("a", "example.com", "/x")) < 0);
        // The name decides first: "b" sorts after "a" even though "a.com" precedes "z.com".
        assertTrue(c.compare(cookie("b", "a.com", "/"), cookie("a", "z.com", "/")) > 0);
    }

    @Test
    public void pathComparatorPutsMoreSpecificPathsFirst() {
        CookiePathComparator c = new CookiePathComparator();
        // "/a/b" extends "/a" at a segment, so it ranks first with -1.
        assertEquals(-1, c.compare(cookie("a", null, "/a/b"), cookie("a", null, "/a")));
        assertEquals(1, c.compare(cookie("a", null, "/"), cookie("a", null, "/a")));
        // A null path counts as "/".
        assertEquals(0, c.compare(cookie("a", null, null), cookie("a", null, "/")));
        assertEquals(0, c.compare(cookie("a", null, "/a"), cookie("a", null, "/ab"))); // segment boundary
        // Paths where neither extends the other compare as 0, not in alphabetical order.
        assertEquals(0, c.compare(cookie("a", null, "/a"), cookie("a", null, "/b")));
    }
}
