/*
 * Adapts an android.os.LocaleList to LocaleListInterface by forwarding each call to the wrapped
 * list. unwrap exposes that list so equals can compare two wrappers by their underlying lists.
 */
package support.locale;

import android.os.LocaleList;

import java.util.Locale;

final class LocaleListPlatform implements LocaleListInterface {

    private final LocaleList list;

    LocaleListPlatform(LocaleList locales) {
        this.list = locales;
    }

    @Override
    public Object unwrap() {
        return this.list;
    }

    @Override
    public boolean equals(final Object obj) {
        // The argument must be a LocaleListInterface, or the cast throws.
        return this.list.equals(((LocaleListInterface) obj).unwrap());
    }

    @Override
    public Locale get(final int index) {
        return this.list.get(index);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String toString() {
        return this.list.toString();
    }

}
