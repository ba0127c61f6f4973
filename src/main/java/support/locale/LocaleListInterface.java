package support.locale;

import java.util.Locale;

/**
 * The locale list that LocaleListCompat wraps: the platform LocaleList or LegacyLocaleList.
 */
interface LocaleListInterface {

    Object unwrap();

    Locale get(int index);
}
