package net.garvevia;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class implements a {@link Comparator} contract for {@link Cookie}s.
 * Cookie A matches cookie B if they have the same name, and their domain and
 * path match.
 * <br><br>
 * Cookies are compared as follows:
 * <ol>
 * <li>Compare names, and if they are different, return.</li>
 * <li>Compare domain names, and if they are different, return.</li>
 * <li>Compare paths, return result.</li>
 * </ol>
 */
public class CookieIdentityComparator
    implements Serializable, Comparator<Cookie> {

    /**
     * Default Constructor
     *
     */
    public CookieIdentityComparator() {
        super();
    }

    /**
     * Compares two {@link Cookie}s using their name, domain and path attributes.
     *
     * @param c1 First cookie
     * @param c2 Second cookie
     *
     * @return A negative value, 0, or a positive value depending
     * on whether the first cookie has a name that is (lexicographically)
     * smaller, equal or greater.
     */
    @Override
    public int compare(final Cookie c1, final Cookie c2) {
        // Names are compared case-sensitively first. Domain and path are only consulted when names
        // are equal, so two cookies tie only if all three agree.
        int res = c1.getName().compareTo(c2.getName());
        if (res == 0) {
            String d1 = c1.getDomain();
            // A null domain becomes "", so it sorts before any real domain instead of throwing. A
            // dotless host such as "localhost" is compared as "localhost.local".
            if (d1 == null) {
                d1 = "";
            } else if (d1.indexOf('.') == -1) {
                // a domain without any dot is treated as a local host name
                d1 = d1 + ".local";
            }
            String d2 = c2.getDomain();
            if (d2 == null) {
                d2 = "";
            } else if (d2.indexOf('.') == -1) {
                // a domain without any dot is treated as a local host name
                d2 = d2 + ".local";
            }
            // Domains compare ignoring case, but paths below do not.
            res = d1.compareToIgnoreCase(d2);
        }
        if (res == 0) {
            String p1 = c1.getPath();
            // A null path counts as "/", so it equals an explicit "/".
            if (p1 == null) {
                p1 = "/";
            }
            String p2 = c2.getPath();
            if (p2 == null) {
                p2 = "/";
            }
            res = p1.compareTo(p2);
        }
        return res;
    }

}
