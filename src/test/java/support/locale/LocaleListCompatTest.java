/*
 * Robolectric tests of LocaleListCompat and LegacyLocaleList. LocaleListCompat.of and wrap of an
 * equal platform LocaleList must be equal and hash alike. A list must print in a bracketed,
 * comma-separated form. LegacyLocaleList returns null past its end. parseLanguageTag accepts '-'
 * or '_' as separator and keeps at most language, country and variant.
 */
package support.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.LocaleList;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleListCompatTest {

    @Test
    public void wrapsThePlatformList() {
        LocaleListCompat list = LocaleListCompat.of(Locale.FRANCE, Locale.US);
        assertEquals(Locale.US, list.get(1));
        assertEquals(list, LocaleListCompat.wrap(new LocaleList(Locale.FRANCE, Locale.US)));
        assertEquals(list.hashCode(), LocaleListCompat.wrap(new LocaleList(Locale.FRANCE, Locale.US)).hashCode());
        assertFalse(list.equals(LocaleListCompat.of(Locale.US)));
        // The locales' own strings joined by commas without spaces, inside brackets.
        assertEquals("[fr_FR,en_US]", list.toString());
        // An index past the end gives null rather than an exception.
        assertNull(new LegacyLocaleList(Locale.US).get(1));
    }

    @Test
    public void parsesTagsWithDashOrUnderscoreAndDropsTheRest() {
        // "x" becomes the variant and the fourth part "y" is dropped.
        assertEquals(new Locale("en", "US", "x"), LocaleListCompat.parseLanguageTag("en-US-x-y"));
        assertEquals(new Locale("de", "CH"), LocaleListCompat.parseLanguageTag("de_CH"));
        // A trailing separator yields an empty country.
        assertEquals(new Locale("en", ""), LocaleListCompat.parseLanguageTag("en-"));
        assertEquals(new Locale("pt"), LocaleListCompat.parseLanguageTag("pt"));
        // Returning from the catch ends the test; reaching the throw means the null tag was
        // accepted.
        try {
            LocaleListCompat.parseLanguageTag(null);
        } catch (NullPointerException expected) {
            return;
        }
        throw new AssertionError("a null tag is not parsed");
    }
}
