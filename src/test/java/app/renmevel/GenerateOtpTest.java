/*
 * Checks AppUtils.generateOtp at fixed times, using a credential that is stored and read back
 * through AuthDatabaseHelper. The clock is moved by writing an offset. Each result holds the last
 * six digits of the code, the seconds left in the current step and a unit.
 */
package app.renmevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import auth.store.AuthDatabaseHelper;
import model.AccountItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class GenerateOtpTest {

    /** generateOtp at the given Unix time, through the stored clock offset. */
    private static String[] otpAt(Context context, AccountItem item, String step, long time) {
        // Retries until the second read before the call equals the second read after it. If the
        // clock ticked over in between, the offset would put generateOtp one second away from the
        // wanted time.
        while (true) {
            long now = System.currentTimeMillis() / 1000;
            AppUtils.setOffset(context, now - time);
            String[] otp = AppUtils.generateOtp(context, item.getSeed(), step);
            if (System.currentTimeMillis() / 1000 == now) {
                return otp;
            }
        }
    }

    @Test
    public void storedCredentialGivesTheRfc6238Codes() {
        Context context = RuntimeEnvironment.getApplication();
        AuthDatabaseHelper db = AuthDatabaseHelper.getInstance(context);
        db.insertCredential(context, Fixtures.credential("127.0.0.1", "8080", "alice", "7", Fixtures.RFC_SEED, "key"));
        AccountItem stored = db.getAllCredentials().get(0);
        // The stored counter, 30 here, becomes the step string.
        String step = String.valueOf(stored.getCounter()); // as AccountAdapter passes it

        // RFC 6238 appendix B, SHA-1: 94287082 at 59 s, 07081804 at 1111111109 s, 14050471 at 1111111111 s
        assertArrayEquals(new String[]{"287082", "1", "secs"}, otpAt(context, stored, step, 59));
        assertArrayEquals(new String[]{"081804", "1", "secs"}, otpAt(context, stored, step, 1111111109));
        // The middle value is the step minus the time modulo the step. For 1111111111, the
        // remainder mod 30 is 1, leaving 29. At 59 and at 1111111109 the remainder is 29, leaving
        // 1.
        assertArrayEquals(new String[]{"050471", "29", "secs"}, otpAt(context, stored, step, 1111111111));
        // Only the code is checked here, and its leading zeros are kept.
        assertEquals("005924", otpAt(context, stored, step, 1234567890)[0]);
    }

    @Test
    public void badStepGivesThreeEmptyStrings() {
        Context context = RuntimeEnvironment.getApplication();
        // An unparseable step and a zero step both give three empty strings instead of throwing.
        assertArrayEquals(new String[]{"", "", ""}, AppUtils.generateOtp(context, Fixtures.RFC_SEED, "abc"));
        assertArrayEquals(new String[]{"", "", ""}, AppUtils.generateOtp(context, Fixtures.RFC_SEED, "0"));
    }
}
