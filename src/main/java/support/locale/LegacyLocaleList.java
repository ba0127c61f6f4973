package support.locale;

import java.util.Arrays;
import java.util.Locale;

/**
 * Locale list for devices below API 24, which have no platform LocaleList.
 */
final class LegacyLocaleList implements LocaleListInterface {

    private final Locale[] list;

    LegacyLocaleList(Locale... locales) {
        this.list = locales.clone();
    }

    @Override
    public Object unwrap() {
        return this.list;
    }

    @Override
    public Locale get(final int index) {
        // as the platform list: null outside the list
        return (index >= 0 && index < this.list.length) ? this.list[index] : null;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof LegacyLocaleList && Arrays.equals(this.list, ((LegacyLocaleList) obj).list);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.list);
    }

    @Override
    public String toString() {
        return Arrays.toString(this.list);
    }
}
