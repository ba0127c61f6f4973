package net.garvevia;

import java.util.Date;

/**
 * This interface represents a {@link Cookie} whose attributes can be set.
 */
public interface SetCookie extends Cookie {

    /**
     * If a user agent (web browser) presents this cookie to a user, the
     * cookie's purpose will be described using this comment.
     *
     * @param comment
     */
    void setComment(final String comment);

    /**
     * @param expiryDate the {@link java.util.Date} after which this cookie is no longer valid.
     *
     *
     */
    void setExpiryDate(final Date expiryDate);

    /**
     * Sets the value of the domain attribute of the cookie.
     *
     * @param domain The domain this cookie can be send to.
     */
    void setDomain(final String domain);

    /**
     * Sets the path attribute.
     *
     * @param path The value of the path attribute
     */
    void setPath(final String path);

    /**
     *
     * @param secure <CODE>true</CODE> if the cookie should only be sent over
     * secure protocols, <CODE>false</CODE> otherwise.
     */
    void setSecure (final boolean secure);

    /**
     *  Sets the version of the cookie specification to which this
     * cookie conforms.
     *
     * @param version the version of the cookie.
     */
    void setVersion(final int version);

}
