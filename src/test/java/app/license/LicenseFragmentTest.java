/*
 * Runs MainActivity's registration and QR activation flows under Robolectric against StandIn, a
 * local server that each test starts in setUp and stops in tearDown. Screens.phone sets up the
 * screen before each test. Server work is asynchronous, so results are awaited with Devices.until
 * and not read right after a click. The tests check tokens, stored accounts, toasts and dialogs,
 * not the content of the server's replies.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.renmevel.AppUtils;
import app.renmevel.ProgressDialogHelper;
import auth.store.AuthDatabaseHelper;
import com.galsavo.authshield.activity.MainActivity;
import com.ril.rilpass.R;
import java.util.ArrayList;
import model.AccountItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testutil.Devices;
import testutil.Screens;
import testutil.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LicenseFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    /**
     * Kept as a field so tearDown can close the activity. It stays null if a test never built one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        Screens.phone();
    }

    @After
    public void tearDown() throws Exception {
        // Closed before the server stops, so the activity is finished while the server is still
        // running.
        if (controller != null) controller.close();
        standIn.stop();
    }

    /** MainActivity after the EULA, registered for push. */
    private MainActivity registered() throws Exception {
        // The register button is clicked only after the static LicenseFragment.fcmToken has become
        // non-empty.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Devices.until(() -> LicenseFragment.fcmToken != null && !LicenseFragment.fcmToken.isEmpty());
        activity.findViewById(R.id.but_regd).performClick();
        return activity;
    }

    private void toast(String text) throws InterruptedException {
        // Toasts appear only after a server round trip, so this waits for the text to become the
        // latest toast.
        Devices.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registeringEnablesTheQrCode() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // QR scanning is disabled until the device has registered.
        assertFalse(activity.findViewById(R.id.qrImg).isEnabled());
        // no Play services here: the token is the app's own random fallback
        Devices.until(() -> AppUtils.getInstance().getRegId(context).length() == 163);
        // After the token is in place, a single click registers. The click must show the thank-you
        // toast, enable both QR sources and hide the registration layout.
        activity.findViewById(R.id.but_regd).performClick();
        assertEquals("Thank you for Registration with us.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.qrImg).isEnabled());
        assertTrue(activity.findViewById(R.id.tv_uploadfromgallery).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.regLayout).getVisibility());
    }

    @Test
    public void aRestartWithAStoredRegistrationActivatesWithIt() throws Exception {
        // A token saved by an earlier run. The fragment must take this token over instead of
        // getting a new one.
        AppUtils.getInstance().saveRegId(context, "token-registered-before");
        LicenseFragment.fcmToken = ""; // as a freshly started app holds it
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // On start the fragment copies the stored regId into the static fcmToken.
        Devices.until(() -> "token-registered-before".equals(LicenseFragment.fcmToken));
        // The activation QR is scanned without clicking register. The account must still be
        // stored, and the saved regId must stay unchanged.
        Screens.scan(controller.get(), standIn.activationQr("LIC-1001-ALICE"));
        Devices.until(() -> AuthDatabaseHelper.getInstance(context).getCurrentCredential() != null);
        assertEquals("token-registered-before", AppUtils.getInstance().getRegId(context));
    }

    @Test
    public void launchCodeQrActivatesThroughTheEncryptedExchange() throws Exception {
        MainActivity activity = registered();
        // The launch XML carries only a launch code and the StandIn URL. The stored account is
        // still bob with appId "8" and the seed of licence LIC-1002-BOB, so the server maps
        // LAUNCH-BOB to that licence.
        Screens.scan(activity, "<launch><data><LaunchCode>LAUNCH-BOB</LaunchCode><ServerUrl>http://127.0.0.1:"
                + standIn.port + "</ServerUrl><Version>1</Version></data></launch>");
        Devices.until(() -> AuthDatabaseHelper.getInstance(context).getCurrentCredential() != null);
        AccountItem stored = AuthDatabaseHelper.getInstance(context).getCurrentCredential();
        assertEquals("bob", stored.getUsrName());
        assertEquals("8", stored.getAppId());
        assertEquals(standIn.server.licence("LIC-1002-BOB").seed, stored.getSeed());
        // A successful activation also starts the next activity.
        Devices.until(() -> shadowOf(activity).getNextStartedActivity() != null);
    }

    @Test
    public void otpOnlyQrAddsAnAccountOnceAndOnlyBesideAnActivatedOne() throws Exception {
        MainActivity activity = registered();
        // Built from bob's activation QR with the licence key removed and the auth host written as
        // localhost instead of 127.0.0.1.
        String otpOnly = standIn.activationQr("LIC-1002-BOB").replace("LIC-1002-BOB", "")
                .replace("<AuthIp>127.0.0.1", "<AuthIp>localhost");
        // With no account on the device yet, a code without a licence key is refused and nothing
        // is stored.
        Screens.scan(activity, otpOnly);
        toast("Not authorised to scan this code!");
        assertTrue(AuthDatabaseHelper.getInstance(context).getAllCredentials().isEmpty());

        // Alice is activated first, so bob's code is now accepted as a second account at index 1,
        // with an empty licence key.
        standIn.activate(context, "LIC-1001-ALICE");
        Screens.scan(activity, otpOnly);
        toast("Token activated successfully");
        ArrayList<AccountItem> all = AuthDatabaseHelper.getInstance(context).getAllCredentials();
        assertEquals(2, all.size());
        assertEquals("bob", all.get(1).getUsrName());
        assertEquals("", all.get(1).getLicenseKey());

        // Scanning the same code a third time is detected as a duplicate, and the account count
        // stays at 2.
        Screens.scan(activity, otpOnly);
        toast("QR code already existed!");
        assertEquals(2, AuthDatabaseHelper.getInstance(context).getAllCredentials().size());
    }

    @Test
    public void refusalsOfTheQrAndOfTheServerAreShown() throws Exception {
        MainActivity activity = registered();
        // Text that does not parse as the expected XML is rejected before any request is made.
        Screens.scan(activity, "<otpauth>not xml");
        toast("Invalid QR-Code!");

        // An auth host that cannot be resolved must end with the errorDomain alert. No progress
        // dialog may still be showing, so the error path has to close it.
        Screens.scan(activity, standIn.activationQr("LIC-1001-ALICE").replace("<AuthIp>127.0.0.1", "<AuthIp>not a host"));
        Devices.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(context.getString(R.string.errorDomain), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialogHelper && d.isShowing()));
        ShadowDialog.getLatestDialog().dismiss();

        AccountItem earlier = standIn.activate(context, "LIC-1001-ALICE"); // activated before, then removed here
        // The account is removed only on the device. The server still has the licence as used, so
        // a fresh scan of the same code is refused and nothing is stored.
        AuthDatabaseHelper.getInstance(context).deleteCredential(earlier);
        Screens.scan(activity, standIn.activationQr("LIC-1001-ALICE"));
        toast("This licence key is already used");
        assertTrue(AuthDatabaseHelper.getInstance(context).getAllCredentials().isEmpty());
    }

    @Test
    public void noQrCodeShowsTheHelpPages() throws Exception {
        MainActivity activity = registered();
        // The help pager has 3 pages. Back hides it again and does not leave the activity.
        activity.findViewById(R.id.noqrCode).performClick();
        ViewPager pager = activity.findViewById(R.id.helpPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
    }
}
