package net.garvevia;

import cz.msebera.android.httpclient.cookie.CookieOrigin;

/**
 * This interface represents a cookie attribute handler responsible for
 * parsing, validating and matching the corresponding attribute
 * associated with a cookie.
 */
public interface CookieAttributeHandler {

    /**
     * Parse the given value producing the attribute value.
     *
     * @param cookie the cookie instance the produced attribute value
     *               to be assigned to
     * @param value the attribute value to parse
     *
     * @throws MalformedCookieException if value violates cookie specification
     */
    void parse(final SetCookie cookie, final String value)
        throws MalformedCookieException;

    /**
     * Performs cookie validation for the given attribute value.
     *
     * @param cookie the cookie to validate
     * @param origin the cookie source to validate against
     * @throws CookieRestrictionViolationException if cookie validation fails for
     *   this attribute
     */
    void validate(final Cookie cookie, final CookieOrigin origin)
        throws CookieRestrictionViolationException;

    /**
     * Matches the given value (property of the {@link Cookie}) with the given
     * {@link CookieOrigin cookie origin}.
     *
     * @param cookie the cookie to match
     * @param origin the cookie source to match against
     * @return true if the match is successful; false otherwise
     */
    boolean match(final Cookie cookie, final CookieOrigin origin);

}
