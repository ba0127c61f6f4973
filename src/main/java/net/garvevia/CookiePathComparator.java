package net.garvevia;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class implements a {@link Comparator} for {@link Cookie}s. Cookies are compared
 * based on their path. A cookie whose path is more specific is deemed to
 * be &quot;less&quot; than one with a less specific path.
 */
public class CookiePathComparator
    implements Serializable, Comparator<Cookie> {

    /**
     * Default Constructor
     *
     */
    public CookiePathComparator() {
        super();
    }

    /**
     * A null path becomes "/". A trailing slash is appended so prefix tests stop at segment
     * boundaries: "/a" becomes "/a/" and no longer counts as a prefix of "/ab/".
     */
    private String normalizePath(final Cookie cookie) {
        String path = cookie.getPath();
        if (path == null) {
            path = "/";
        }
        if (!path.endsWith("/")) {
            path = path + '/';
        }
        return path;
    }

    /**
     * Compares its two {@link Cookie} arguments for order.
     * <p>
     * The order between two cookies is defined by comparing their paths.
     * A cookie path is deemed to be less than another path when it is
     * more specific. Equal paths and paths where neither contains the
     * other compare as 0.
     * @param c1 Cookie
     * @param c2 Cookie
     * @return a negative integer, zero, or a positive integer
     */
    @Override
    public int compare(final Cookie c1, final Cookie c2) {
        String path1 = normalizePath(c1);
        String path2 = normalizePath(c2);

        if (path1.equals(path2)) {
            return 0;
        } else if (path1.startsWith(path2)) {
            return -1; // path1 is more specific, so it sorts first
        } else if (path2.startsWith(path1)) {
            return 1;
        } else {
            // Unrelated paths such as "/a/" and "/b/" tie, so this is not a total order.
            return 0;  // uncomparable paths
        }
    }

}
