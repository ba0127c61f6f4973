/*
 * Wraps a list of locales behind LocaleListInterface, choosing the platform LocaleList on Android
 * N and later and LegacyLocaleList below that. get, equals, hashCode and toString all forward to
 * the chosen delegate, so two instances are equal exactly when their delegates are.
 */
package support.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {

    private LocaleListInterface delegate;

    /**
     * A shared empty list, built once at class load by calling of() with no locales.
     */
    private static final LocaleListCompat EMPTY = of();

    private LocaleListCompat(LocaleListInterface delegate) {
        this.delegate = delegate;
    }

    public static LocaleListCompat of(Locale... locales) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return wrap(new LocaleList(locales));
        } else
            return new LocaleListCompat(new LegacyLocaleList(locales));
    }

    static Locale parseLanguageTag(String language) {
        String[] bits;
        if (language.contains("-")) {
            // The limit of -1 keeps trailing empty parts, so "en-" gives ["en", ""] and a Locale
            // with an empty country.
            bits = language.split("-", -1);
            // Parts past the third are ignored, and language, country and variant come from the
            // first three in order.
            if (bits.length > 2)
                return new Locale(bits[0], bits[1], bits[2]);
            if (bits.length > 1)
                return new Locale(bits[0], bits[1]);
            if (bits.length == 1)
                return new Locale(bits[0]);
        } else {
            // A tag with neither separator becomes a language-only Locale, e.g. "fr".
            if (!language.contains("_"))
                return new Locale(language);
            // Underscore tags follow the same rules, so "en_US" gives language "en" and country
            // "US".
            bits = language.split("_", -1);

            if (bits.length > 2)
                return new Locale(bits[0], bits[1], bits[2]);
            if (bits.length > 1)
                return new Locale(bits[0], bits[1]);
            if (bits.length == 1)
                return new Locale(bits[0]);
        }

        throw new IllegalArgumentException("Can not parse language tag: [" + language + "]");
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListPlatform(locales));
    }

    public Locale get(int index) {
        return delegate.get(index);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LocaleListCompat)
                && delegate.equals(((LocaleListCompat) other).delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
