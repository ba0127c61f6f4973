/*
 * Robolectric tests of the MyFirebase messaging service. A RemoteMessage with one data entry is
 * passed straight to onMessageReceived. The receive helper then reads the notification posted
 * under id 1 and the intent its tap would start. A sign-in request needs a stored credential,
 * which signedIn inserts, before any notification appears. Plain requests open NotifyScreen and
 * are written to the log, extra-security requests open ExtraLayerSecurity and deny requests open
 * UpdateMail. On a mobile network an extra-security request gives a toast and no notification. A
 * "showmsg" entry becomes an ordinary notification whose tap shows the text in a dialog, and
 * onNewToken stores the registration token.
 */
package com.galsavo.authshield.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.renmevel.AppUtils;
import auth.store.AuthDatabaseHelper;
import com.galsavo.authshield.activity.ExtraLayerSecurity;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.UpdateMail;
import com.google.firebase.messaging.RemoteMessage;
import com.ril.rilpass.R;
import java.util.ArrayList;
import model.LogEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testutil.Devices;
import testutil.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test-class instance for each test, so every test gets its own created
     * service.
     */
    private final MyFirebase service = Robolectric.buildService(MyFirebase.class).create().get();

    /**
     * Returns the intent saved in the content PendingIntent of notification 1, or null when none
     * is posted. An earlier notification under id 1 stays until it is replaced or cancelled.
     */
    private Intent receive(String key, String value) {
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData(key, value).build());
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return posted == null ? null : shadowOf(posted.contentIntent).getSavedIntent();
    }

    /**
     * Stores one credential for user alice with appId "7", the same values Fixtures.request
     * pushes.
     */
    private void signedIn() {
        AuthDatabaseHelper.getInstance(context).insertCredential(context, Fixtures.credential("10.1.1.1", "80", "alice", "7", Fixtures.RFC_SEED, "k"));
    }

    @Test
    public void aPlainRequestIsLoggedAndOpensNotifyScreen() throws Exception {
        assertNull(receive("message", Fixtures.request(null))); // no credential: dropped
        signedIn();
        Intent target = receive("message", Fixtures.request(null));
        assertEquals(NotifyScreen.class.getName(), target.getComponent().getClassName());
        // The "from" extra carries the notificationservice string resource.
        assertEquals(context.getString(R.string.notificationservice), target.getStringExtra("from"));
        // Notification_Details carries the pushed JSON, so its IP field can be read back.
        assertEquals("203.0.113.9", new JSONObject(target.getStringExtra("Notification_Details")).getString("IP"));
        // The raw request text is also kept by AppUtils.
        assertEquals(Fixtures.request(null), AppUtils.getSavedNotification(context));
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("my_channel_01", posted.getChannelId());
        // Android refuses, from target 31 on, a PendingIntent neither mutable nor immutable
        assertTrue(context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S
                || (shadowOf(posted.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        // The channel's sound is the raw notification_sound resource, addressed as an
        // android.resource URI under the package name.
        assertEquals("android.resource://com.ril.rilpass/" + R.raw.notification_sound,
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotificationChannel("my_channel_01").getSound().toString());

        // Empty date bounds and the "all" type return every entry; the plain request wrote exactly
        // one.
        ArrayList<LogEntry> log = AuthDatabaseHelper.getInstance(context).getLogs("", "", "all");
        assertEquals(1, log.size());
        // The pushed Date text is stored in year-month-day form for formatDate, and unchanged for
        // getDateTime.
        assertEquals("2026-12-17", log.get(0).getFormatDate());
        assertEquals("Dec 17, 2026", log.get(0).getDateTime());
        // The Key field is "key-" joined to a null extraSecurity, hence "key-null".
        assertEquals("key-null", log.get(0).getRanKey());
        // Location is the city and the country joined by a comma.
        assertEquals("Pune,India", log.get(0).getLocation());
        assertEquals(-1, log.get(0).getResult());

        // A second request with a changed Date is found by a range over its month, which shows the
        // stored form is the converted one.
        receive("message", new JSONObject(Fixtures.request(null)).put("Date", "Sep 5, 2026").toString());
        assertEquals("2026-09-05", AuthDatabaseHelper.getInstance(context).getLogs("2026-09-01", "2026-09-30", "").get(0).getFormatDate());
    }

    @Test
    public void extraSecurityAndDenyOpenTheirScreens() throws Exception {
        signedIn();
        // Wi-Fi is required for an extra-security request to be shown; the mobile case below gives
        // none.
        Devices.onWifi(context, "192.168.1.20");
        Intent target = receive("message", Fixtures.request("true"));
        assertEquals(ExtraLayerSecurity.class.getName(), target.getComponent().getClassName());
        // For these two screens the extra holds the request text unchanged.
        assertEquals(Fixtures.request("true"), target.getStringExtra("Notification_Details"));

        target = receive("message", Fixtures.request("deny"));
        assertEquals(UpdateMail.class.getName(), target.getComponent().getClassName());
        assertEquals(Fixtures.request("deny"), target.getStringExtra("Notification_Details"));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Devices.network(context, ConnectivityManager.TYPE_MOBILE);
        assertNull(receive("message", Fixtures.request("true")));
        shadowOf(Looper.getMainLooper()).idle(); // the toast is shown on the main thread
        assertEquals("You are moved to a secure location", ShadowToast.getTextOfLatestToast());
        // None of the three requests in this test wrote a log entry, unlike the plain request
        // above.
        assertTrue(AuthDatabaseHelper.getInstance(context).getLogs("", "", "all").isEmpty());
    }

    @Test
    public void aShownMessageIsAPlainNotificationWhoseTapShowsIt() throws Exception {
        signedIn();
        // The "showmsg" data entry carries a JSON object with the notification's title and body.
        Intent target = receive("showmsg", "{\"title\":\"Maintenance\",\"body\":\"Tonight 22:00\"}");
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Maintenance", shadowOf(posted).getContentTitle().toString());
        assertEquals("Tonight 22:00", shadowOf(posted).getContentText().toString());
        // Opens NotifyScreen with the tap's intent; try-with-resources closes the controller
        // afterwards.
        try (ActivityController<NotifyScreen> c = Robolectric.buildActivity(NotifyScreen.class, target).setup()) {
            // Lets the dialog that the activity posts to the main looper appear.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Tonight 22:00", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Maintenance", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void aNewTokenIsSavedAsTheRegistration() {
        // onNewToken stores the token as the registration id that AppUtils returns.
        service.onNewToken("token-2");
        assertEquals("token-2", AppUtils.getInstance().getRegId(context));
    }
}
