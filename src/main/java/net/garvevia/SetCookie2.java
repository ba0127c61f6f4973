package net.garvevia;

/**
 * This interface represents a {@link SetCookie} that also provides
 * setters for the Port, CommentURL and Discard attributes.
 *
 */
public interface SetCookie2 extends SetCookie{

    /**
     * Sets the comment URL attribute of this cookie.
     *
     * @param commentUrl the value to set the comment URL to.
     */
    void setCommentUrl(final String commentUrl);

    /**
     * Set the value for the ports attribute of this cookie.
     *
     * @param ports the value to set ports to.
     */
    void setPorts(final int[] ports);

    /**
     * Sets the discard attribute of the cookie
     *
     * @param discard Set to <code>true</code> to discard the cookie.
     *
     */
    void setDiscard(boolean discard);

}
