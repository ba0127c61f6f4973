package net.garvevia;

import java.util.Date;

/**
 * This interface represents a cookie returned by the server to the user
 * agent.
 */
public interface Cookie {

    /**
     * Returns the name.
     *
     * @return String name The name
     */
    public String getName();

    /**
     * Returns the value.
     *
     * @return String value The current value.
     */
    public String getValue();

    /**
     * Returns the version of the cookie specification to which this
     * cookie conforms.
     *
     */
    public int getVersion();

    /**
     * Returns domain attribute of the cookie.
     *
     * @return the value of the domain attribute.
     */
    public String getDomain();

    /**
     * Returns the path attribute of the cookie.
     *
     * @return The value of the path attribute.
     */
    public String getPath();

    /**
     * Returns the ports attribute of the cookie.
     *
     * @return the value of the port attribute.
     */
    public int[] getPorts();

    /**
     * Returns the expiration {@link Date} of the cookie.
     * @return Expiration {@link Date}.
     */
    public Date getExpiryDate();

    /**
     * Tests whether the cookie is expired at the given date.
     *
     * @param date the date to check against
     * @return <code>true</code> if the cookie has expired
     */
    public boolean isExpired(Date date);

    /**
     * Returns true if this cookie should be sent only to &quot;secure&quot;
     * channels.
     *
     * @return <code>true</code> if this cookie should be sent only
     * to &quot;secure&quot; channels; <code>false</code> otherwise.
     */
    public boolean isSecure();

}
