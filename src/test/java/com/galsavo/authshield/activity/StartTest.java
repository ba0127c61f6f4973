/*
 * Each test starts a StandIn server in setUp and stops it, together with any address recording, in
 * tearDown, so no two tests share a server. The tests follow three paths: a camera scan after
 * accepting the EULA, a relaunch with a credential already activated that must go straight to
 * NotifyScreen and check the Play Store, and activation from a gallery picture served by the
 * nested Gallery provider. assertStored is the shared check that the activated credential matches
 * what StandIn issued for the licence key. Waits on work that finishes later go through
 * Devices.until with the condition to reach.
 */
package com.galsavo.authshield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import app.license.LicenseFragment;
import auth.store.AuthDatabaseHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ril.rilpass.R;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.List;
import model.AccountItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import testutil.Devices;
import testutil.Screens;
import testutil.StandIn;

/**
 * The start, as README's "Start" runs it: the stand-in serves, MainActivity goes through the EULA,
 * registration and activation with a QR the stand-in printed, and each screen reached is saved as
 * a picture under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        Screens.phone();
        // Clearing the agree flag makes MainActivity open on the EULA; commit writes it before the
        // activity is built.
        context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putBoolean("agree", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Recording begun by recordAddresses is stopped before the server goes.
        Devices.stopRecording();
        standIn.stop();
    }

    /**
     * Draws the whole window into an ARGB bitmap and writes it as a lossless PNG under
     * target/screens, creating the folder if needed. It relies on the NATIVE graphics mode for
     * real pixels, and the window must already be laid out, since a zero width or height makes
     * createBitmap throw.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Compares the credential stored by activation with what StandIn issued: account, app id,
     * seed, the step as both text and number, the loopback host with the server's own port, the
     * mail field, and a public key longer than 200 characters.
     */
    private static void assertStored(AccountItem stored, StandIn standIn) {
        assertEquals("alice", stored.getUsrName());
        assertEquals("7", stored.getAppId());
        assertEquals("MTIzNDU2Nzg5MDEyMzQ1Njc4OTA=", stored.getSeed());
        assertEquals("30", stored.getC());
        assertEquals(30, stored.getCounter());
        assertEquals("127.0.0.1", stored.getAppIp());
        assertEquals(String.valueOf(standIn.port), stored.getAppPort());
        assertEquals("alice@example.org", stored.getUserXml());
        assertTrue(stored.getPublicKey().length() > 200);
    }

    @Test
    public void eulaRegistrationAndActivationFromTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA); // asked on the first scan
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            screenshot(activity, "1-eula");
            activity.findViewById(R.id.but_accept).performClick();
            // Accepting the EULA swaps in the registration fragment and saves agree as true.
            Devices.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof LicenseFragment);
            assertTrue(context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("agree", false));
            // Registration needs a push token, so the wait ends only when LicenseFragment's static
            // token is set and not empty.
            Devices.until(() -> LicenseFragment.fcmToken != null && !LicenseFragment.fcmToken.isEmpty());
            screenshot(activity, "2-registration");
            activity.findViewById(R.id.but_regd).performClick();
            screenshot(activity, "3-registered");

            // Addresses requested from here on are collected into asked, which the checks after
            // activation read.
            List<URI> asked = Devices.recordAddresses();
            // The scan receives the QR text StandIn builds for the licence key, and activation
            // then runs until NotifyScreen is started.
            Screens.scan(activity, standIn.activationQr("LIC-1001-ALICE"));
            Devices.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(NotifyScreen.class.getName(), next.getComponent().getClassName());
            assertStored(AuthDatabaseHelper.getInstance(context).getCurrentCredential(), standIn);
            assertTrue(ShadowLog.getLogsForTag("params").isEmpty()); // the licence key and private key are not logged
            // the activation's fields go in the body of its plain-HTTP post, not in the address
            assertTrue(asked.stream().anyMatch(uri -> uri.getPath().endsWith("requestSession_activatePushTokenNew.action")));
            assertTrue(asked.stream().noneMatch(uri -> uri.getQuery() != null && uri.getQuery().contains("acti_code")));
            // The started intent is replayed into NotifyScreen only to capture the list screen.
            try (ActivityController<NotifyScreen> notify = Robolectric.buildActivity(NotifyScreen.class, next).setup()) {
                    screenshot(notify.get(), "4-otp-list");
            }
        }
    }

    @Test
    public void aLaunchWithAStoredCredentialOpensTheListAndChecksForAnUpdate() throws Exception {
        // Activating beforehand stores a credential, so the launch below must skip the EULA and
        // registration.
        standIn.activate(context, "LIC-1001-ALICE");
        List<URI> asked = Devices.recordAddresses();
        try (ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup()) {
            // MainActivity finishes at once and hands over to NotifyScreen.
            assertTrue(launch.get().isFinishing());
            Intent next = shadowOf(launch.get()).getNextStartedActivity();
            assertEquals(NotifyScreen.class.getName(), next.getComponent().getClassName());
            try (ActivityController<NotifyScreen> notify = Robolectric.buildActivity(NotifyScreen.class, next).setup()) {
                // The update check shows up as a recorded request to the Play Store host.
                Devices.until(() -> asked.stream().anyMatch(uri -> "play.google.com".equals(uri.getHost())));
            }
        }
    }

    /** The gallery answers with a content Uri whose "_data" is the picture's file. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the pick result is delivered; query reads it on each call.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report no rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void activationFromAPictureOfTheQrInTheGallery() throws Exception {
        // Agreed in advance, so MainActivity opens straight on registration.
        context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
        // The same activation text the camera test scans, encoded as a 600 × 600 QR matrix and
        // painted pixel by pixel, black for set modules and white otherwise.
        BitMatrix matrix = new QRCodeWriter().encode(standIn.activationQr("LIC-1001-ALICE"), BarcodeFormat.QR_CODE, 600, 600);
        Bitmap qr = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 600; x++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Saved as a PNG in the cache folder; Gallery hands out this path as the picture's data.
        Gallery.picture = new File(context.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers Gallery under the authority that the pick result's Uri uses below.
        Robolectric.setupContentProvider(Gallery.class, "com.ril.rilpass.test.gallery");

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Devices.until(() -> LicenseFragment.fcmToken != null && !LicenseFragment.fcmToken.isEmpty());
            activity.findViewById(R.id.but_regd).performClick();
            // Denying READ_MEDIA_IMAGES makes the gallery tap ask first; Screens.allow then grants
            // it, and the pick intent follows.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            activity.findViewById(R.id.tv_uploadfromgallery).performClick();
            Screens.allow(activity);
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // Answering the pick with a content Uri under that authority sends the app to Gallery
            // for the file holding the QR.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.ril.rilpass.test.gallery/images/1")));
            // The wait ends once a current credential exists, and only then are its fields
            // checked.
            Devices.until(() -> AuthDatabaseHelper.getInstance(context).getCurrentCredential() != null);
            assertStored(AuthDatabaseHelper.getInstance(context).getCurrentCredential(), standIn);
        }
    }
}
