/*
 * Checks ThrowableSuppressor under Robolectric. addSuppressed(cause, other) must leave exactly one
 * suppressed entry on cause, and passing null as the throwable to add must raise
 * IllegalArgumentException.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThrowableSuppressorTest {

    @Test
    public void addsTheSuppressedExceptionAndRefusesNull() {
        Exception cause = new Exception("cause");
        Exception other = new IllegalStateException("other");
        new ThrowableSuppressor().addSuppressed(cause, other);
        // Checks both the count and the identity: the array must hold exactly the one exception
        // that was passed in.
        assertArrayEquals(new Throwable[]{other}, cause.getSuppressed());
        try {
            // fail() is reached only if the null argument is accepted without an
            // IllegalArgumentException.
            new ThrowableSuppressor().addSuppressed(cause, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
