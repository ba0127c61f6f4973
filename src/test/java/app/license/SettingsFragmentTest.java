/*
 * Runs SettingsFragment inside NotifyScreen under Robolectric. setUp stores one credential for
 * alice, places the device on Wi-Fi, grants camera and storage permissions, attaches a
 * controllable fingerprint sensor, sets AppConfig.showScanner and starts the activity. The main
 * looper is paused, so idle() must run after each action before its effects are checked. Each test
 * opens settings through the OTP list's floating button. The fingerprint tests drive Dialog2: a
 * recognised finger reaches NotifyScreen's scanner helper, and a failed touch reports nothing.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import auth.store.AuthDatabaseHelper;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.SetPin;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;
import java.io.OutputStream;
import model.LogEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import testutil.Devices;
import testutil.Fixtures;

/**
 * NATIVE graphics mode lets Bitmap, Canvas and JPEG compression produce real pixels, which the
 * photo test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Used by touch() to make the sensor report either a recognised or an unrecognised finger to
     * Dialog2.
     */
    private ShadowFingerprintManager sensor;
    private ActivityController<NotifyScreen> controller;
    private NotifyScreen screen;

    @Before
    public void setUp() throws Exception {
        // Settings is reached from NotifyScreen, so one stored credential is set up before the
        // activity starts.
        AuthDatabaseHelper.getInstance(context).insertCredential(context,
                Fixtures.credential("10.1.1.1", "80", "alice", "7", Fixtures.RFC_SEED, "k"));
        Devices.onWifi(context, "192.168.1.20");
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sensor = Devices.fingerSensor(context);
        AppConfig.showScanner = true; // as in a freshly started app
        controller = Robolectric.buildActivity(NotifyScreen.class).setup();
        screen = controller.get();
        // Runs the work the activity posted during setup, so each test begins with the screen laid
        // out.
        idle();
    }

    @After
    public void tearDown() {
        controller.close();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Without this call, clicks that post work
        // would appear to do nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings, opened with the settings button of the OTP list. */
    private View settings() {
        // The button replaces the content of frameLayout. The check makes sure the helper returns
        // SettingsFragment's view and not some other screen.
        screen.getFloatingButton().performClick();
        idle();
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(shown instanceof SettingsFragment);
        return shown.getView();
    }

    private boolean pref(int key) {
        // Looks up the preference under the string resource's text, which is the key MyApplication
        // stores it under.
        return MyApplication.getInstance().getBooleanPref(context.getString(key), context);
    }

    private static int iconOf(ImageView view) {
        // Returns the drawable's resource id, so the icon checks compare resources rather than
        // bitmaps.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void vibrateTogglesThePreferenceAndItsIcon() {
        View settings = settings();
        ImageView icon = settings.findViewById(R.id.muteImg);
        assertEquals(R.drawable.ic_novibrate_gray, iconOf(icon));
        // Each click flips "vibrate" in My_Pref and swaps the icon. The check after the second
        // click reads with a default of true, so it passes only if false was actually written.
        settings.findViewById(R.id.muteLayout).performClick();
        assertTrue(context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("vibrate", false));
        assertEquals(R.drawable.ic_vibrate_gray, iconOf(icon));
        settings.findViewById(R.id.muteLayout).performClick();
        assertFalse(context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("vibrate", true));
        assertEquals(R.drawable.ic_novibrate_gray, iconOf(icon));
    }

    @Test
    public void clockSyncStoresTheOffset() throws Exception {
        // The offset is set to 500 first, so a reset to about 0 shows that the sync ran.
        AppUtils.setOffset(context, 500);
        settings().findViewById(R.id.otpLayout).performClick();
        // no time server here: the device's own clock is the fallback, so the offset goes to 0
        Devices.until(() -> "Clock Synced Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A difference of 1 is allowed rather than requiring exactly 0.
        assertTrue(Math.abs(AppUtils.getOffset(context)) <= 1);
    }

    @Test
    public void aPictureTakenBecomesTheRoundUserIconHereAndInTheLog() throws Exception {
        View settings = settings();
        settings.findViewById(R.id.takePicLayout).performClick();
        // The camera is started for a result, with an output Uri chosen by the app in
        // EXTRA_OUTPUT.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme()); // from Android 7 a file Uri may not leave the app
        Robolectric.buildContentProvider(FileProvider.class).create( // installed from the manifest, as the phone would
                context.getPackageManager().resolveContentProvider(output.getAuthority(), PackageManager.GET_META_DATA));
        // A solid 400×300 picture with red 200. After JPEG compression the red is checked with a
        // tolerance of 10.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(200, 30, 30));
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out); // what the camera app writes
        }
        // The result intent is null, so the app has to load the photo from the output Uri it chose
        // and not from the returned data.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        Bitmap icon = ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.usrIconImg)).getDrawable()).getBitmap();
        // The icon is 240 pixels wide. Its corner pixel is transparent, and its centre (120, 120)
        // keeps the photo's red.
        assertEquals(240, icon.getWidth());
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0)); // outside the circle
        assertEquals(200, Color.red(icon.getPixel(120, 120)), 10);

        // A log row for alice, so the log tab has a row that shows the user icon.
        LogEntry entry = new LogEntry();
        entry.setUserName("alice");
        entry.setPushQuery("");
        AuthDatabaseHelper.getInstance(context).insertLog(entry);
        // Back leaves settings before the log tab is opened.
        screen.onBackPressed();
        screen.findViewById(R.id.tab_log).performClick();
        idle();
        ListView log = screen.findViewById(R.id.listView);
        // The log row uses the same 240-pixel-wide icon, so the new picture is picked up outside
        // settings as well.
        ImageView rowIcon = log.getAdapter().getView(0, null, log).findViewById(R.id.usrIcon);
        assertEquals(240, ((BitmapDrawable) rowIcon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aboutShowsTheVersionAndTheDeviceId() {
        settings().findViewById(R.id.ll_about).performClick();
        idle();
        // The About texts are the version line and the device id that MyApplication reports for
        // this context.
        assertEquals("Security\n v 1.0", ((TextView) screen.findViewById(R.id.textview1)).getText().toString());
        assertEquals("Registered Device ID:\n" + MyApplication.getInstance().getDeviceId(context),
                ((TextView) screen.findViewById(R.id.textview2)).getText().toString());
    }

    /** The fingerprint dialog is on screen. */
    private void scanAsked() {
        idle();
        // Dialog2 is a platform DialogFragment, so it is found on getFragmentManager(), not on the
        // support manager, under the tag "myFragment".
        assertNotNull(screen.getFragmentManager().findFragmentByTag("myFragment"));
    }

    /**
     * Success goes through Dialog2's report to NotifyScreen's scanner helper. Failure only
     * rewrites the dialog message. idle() then runs the callbacks.
     */
    private void touch(boolean recognised) {
        if (recognised) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        idle();
    }

    @Test
    public void fingerProtectLocksTheOtpListUntilAScanSucceeds() {
        View settings = settings();
        // Turning Finger Protect on first asks for a scan. Only after a recognised finger are the
        // preference and the label changed.
        settings.findViewById(R.id.fingerProtectLayout).performClick();
        scanAsked();
        touch(true);
        assertTrue(pref(R.string.show_scanner_popup));
        assertEquals("Turn off Finger Protect", ((TextView) settings.findViewById(R.id.fingerProtect)).getText().toString());

        // the app started again: the list stays hidden behind the lock until a finger is recognised
        AppConfig.showScanner = true;
        // Opening the OTP tab while showScanner is true asks for a scan. Until then the list stays
        // hidden and the lock image is shown.
        screen.findViewById(R.id.tab_otp).performClick();
        scanAsked();
        assertEquals(View.GONE, screen.findViewById(R.id.ll_otplayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_lock_otp).getVisibility());
        // An unrecognised finger reports nothing, so the list stays hidden and the dialog keeps
        // listening for the next touch.
        touch(false);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_otplayout).getVisibility());
        touch(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_otplayout).getVisibility());

        // on a phone with no fingerprint sensor at all the lock says so
        ((ShadowContextImpl) Shadow.extract(screen.getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        // Set again because the successful scan above changed the lock state.
        AppConfig.showScanner = true;
        screen.findViewById(R.id.tab_otp).performClick();
        idle();
        assertEquals("Finger Scanner hardware not supported!", ShadowToast.getTextOfLatestToast());
    }

    private void enterPin(Intent intent, String pin, boolean accepted) {
        // SetPin runs in its own controller with the intent settings built. try-with-resources
        // closes it before the next call.
        try (ActivityController<SetPin> c = Robolectric.buildActivity(SetPin.class, intent).setup()) {
            ((EditText) c.get().findViewById(R.id.et_pin)).setText(pin);
            c.get().findViewById(R.id.but_pin_ok).performClick();
            // An accepted PIN finishes SetPin with RESULT_OK. A wrong PIN keeps it open and shows
            // "Wrong PIN".
            assertEquals(accepted, c.get().isFinishing());
            if (accepted) {
                assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
            } else {
                assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static String alert() {
        // The latest dialog is an AppCompat AlertDialog. Its positive button is clicked, so the
        // next alert this helper reads is a new one.
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    @Test
    public void aPinIsSetThenOnlyTheRightOneRemovesIt() {
        View settings = settings();
        // The first click starts SetPin in set mode, with SET_PIN_KEY true in the intent.
        settings.findViewById(R.id.ll_pin).performClick();
        ShadowActivity.IntentForResult set = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(set.intent.getBooleanExtra(SetPin.SET_PIN_KEY, false));
        enterPin(set.intent, "4821", true);
        // SetPin ran outside this activity, so its OK result is delivered to the screen by hand.
        shadowOf(screen).receiveResult(set.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Pin set successfully", alert());
        assertTrue(MyApplication.getInstance().getBooleanPref(SetPin.SET_PIN_KEY, context));

        // Finger Protect is turned on here so the test can check that removing the PIN also turns
        // it off.
        MyApplication.getInstance().putBooleanPref(context.getString(R.string.show_scanner_popup), true, context);
        settings.findViewById(R.id.ll_pin).performClick();
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        // This is read with a default of true, so the check passes only if check mode explicitly
        // sets false.
        assertFalse(check.intent.getBooleanExtra(SetPin.SET_PIN_KEY, true));
        // A wrong PIN is refused first. Only the PIN set earlier, 4821, removes the lock. Both the
        // PIN flag and the Finger Protect preference end up false.
        enterPin(check.intent, "1111", false);
        enterPin(check.intent, "4821", true);
        shadowOf(screen).receiveResult(check.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Pin removed successfully!", alert());
        assertFalse(MyApplication.getInstance().getBooleanPref(SetPin.SET_PIN_KEY, context));
        assertFalse(pref(R.string.show_scanner_popup));
    }
}
