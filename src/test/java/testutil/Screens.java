package testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.galsavo.authshield.activity.SimpleScannerActivityZxing;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ril.rilpass.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Driving the app's screens as a user would. */
public final class Screens {

    private Screens() {
    }

    /**
     * A phone with a camera, the permissions granted, on Wi-Fi, the EULA accepted. Robolectric
     * does not install the manifest's content providers: the one that initialises Firebase is
     * installed here, as the phone would.
     */
    public static void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ril.rilpass.firebaseinitprovider");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Devices.onWifi(app, "192.168.1.20");
        app.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
    }

    /** The phone's permission dialog, which Activity.requestPermissions starts. */
    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** Allows what the activity asked for last, as the phone's dialog does, and answers the activity. */
    public static void allow(Activity activity) {
        assertEquals(PERMISSION_DIALOG, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity).getNextStartedActivity(); // the same start, in the plain list
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]); // each PERMISSION_GRANTED
    }

    /**
     * Taps the QR image, allows the camera where it is asked for, and returns this text as the
     * camera scanner's result.
     */
    public static void scan(Activity activity, String text) {
        activity.findViewById(R.id.qrImg).performClick();
        if (PERMISSION_DIALOG.equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getAction())) {
            allow(activity);
        }
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same start, in the plain list
        assertEquals(SimpleScannerActivityZxing.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }
}
