/*
 * Marks a cookie that breaks a validation rule, as a MalformedCookieException carrying a message.
 */
package net.garvevia;

/**
 * Signals cookie validation error.
 *
 */
public class CookieRestrictionViolationException
            extends MalformedCookieException {

    public CookieRestrictionViolationException(final String message) {
        super(message);
    }

}
