package net.garvevia;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.CookieOrigin;

import java.util.List;

/**
 * A handler for one cookie specification. It parses Set-Cookie headers, validates and matches
 * cookies against their origin, and formats cookies into request headers.
 * CookieRestrictionViolationException is a MalformedCookieException, so a caller of both parse and
 * validate can catch the one type.
 */
public interface CookieSpec {

    /**
     * Returns <tt>true</tt> if the cookie should be submitted with a
     * request with given attributes, <tt>false</tt> otherwise.
     * @param cookie Cookie to be matched
     * @param origin Cookie origin
     * @return true if the cookie should be submitted with a request
     *         with given attributes, false otherwise.
     */
    boolean match(Cookie cookie, CookieOrigin origin);

    /**
     * Performs {@link Cookie cookie} validation
     *
     *
     * @param cookie Cookie to validate
     * @param origin Cookie origin
     * @throws CookieRestrictionViolationException if cookie validation fails
     */
    void validate(Cookie cookie, CookieOrigin origin)
        throws CookieRestrictionViolationException;

    /**
     * Parse the <tt>"Set-Cookie"</tt> Header into a list of Cookies.
     *
     * @see #validate
     *
     * @param header the <tt>Set-Cookie</tt> received from the server
     * @param origin details of the cookie origin
     * @return a list of <tt>Cookie</tt>s parsed from the Set-Cookie header
     * @throws MalformedCookieException if an exception occurs during parsing
     */
    List<Cookie> parse(Header header, CookieOrigin origin)
        throws MalformedCookieException;

    /**
     * Returns a request header identifying what version of the state management
     * specification is understood.
     * @return version header
     */
    Header getVersionHeader();

    /**
     * Formats the given list of Cookies into headers suitable for
     * submitting in a request.
     *
     * @param cookies List of Cookies to be formatted.
     * @return a list of Headers.
     */
    List<Header> formatCookies(List<Cookie> cookies);

    /**
     * Returns the version of the state management specification supported by
     * this specification handler.
     * @return version of state management
     */
    int getVersion();

}
