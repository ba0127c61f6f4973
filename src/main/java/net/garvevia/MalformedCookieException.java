package net.garvevia;

import cz.msebera.android.httpclient.ProtocolException;

/**
 * Signals cookie specification violation.
 *
 *
 */
public class MalformedCookieException extends ProtocolException {

    /**
     * Creates a new MalformedCookieException with a specified detail message.
     *
     * @param message The exception detail message
     **/
    public MalformedCookieException(final String message) {
        // Extends ProtocolException, so cookie errors can be handled along with other protocol
        // errors.
        super(message);
    }

}
