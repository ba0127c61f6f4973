package net.garvevia;

/**
 * A cookie that also gives access to its attributes by name.
 */
public interface ClientCookie extends Cookie {

    /**
     * Returns the value of the specified attribute.
     *
     * @param name attribute name
     *
     * @return the value of the attribute
     *
     * @see Cookie
     *
     */
    String getAttribute(final String name);

    /**
     * Tests if the specified attribute is set.
     *
     * @param name attribute name
     *
     */
    boolean containsAttribute(final String name);

}
