/*
 * Exercises NotifyScreen against the real credential database and preferences: the one-time-code
 * list and its once-a-second refresh, copy and delete on a row, the add-account overlay, pending
 * push requests opened from an intent or from MyFirebase notifications, and the log tab's date
 * filter. Each test first seeds state such as credentials, a saved request, log rows or the app
 * clock offset. It then opens the screen through open(), drives views by clicking, and idles the
 * main looper so posted work runs before it asserts. Rows are read back through the RecyclerView's
 * view holders, so they must already be bound and laid out when read.
 */
package com.galsavo.authshield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.license.LicenseFragment;
import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import auth.store.AuthDatabaseHelper;
import com.galsavo.authshield.app.MyApplication;
import com.galsavo.authshield.services.MyFirebase;
import com.google.firebase.messaging.RemoteMessage;
import com.ril.rilpass.R;
import java.time.Duration;
import model.LogEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testutil.Fixtures;
import testutil.Screens;

@RunWith(RobolectricTestRunner.class)
public class NotifyScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen from the given intent and runs it to resumed, then idles the main looper
     * so work posted during start-up, such as list binding, is done before the caller inspects
     * views.
     */
    private ActivityController<NotifyScreen> open(Intent intent) {
        ActivityController<NotifyScreen> c = Robolectric.buildActivity(NotifyScreen.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Stores two credentials on the same host and port, each with its own seed, so the rows at
     * positions 0 and 1 give different codes; the tests expect the first one inserted at position
     * 0.
     */
    private void twoAccounts() {
        AuthDatabaseHelper db = AuthDatabaseHelper.getInstance(context);
        db.insertCredential(context, Fixtures.credential("10.1.1.1", "80", "alice", "7", Fixtures.RFC_SEED, "k"));
        db.insertCredential(context, Fixtures.credential("10.1.1.1", "80", "bob", "8", "b3WsMGDol5YmNU0zl2PyOs9c", "k"));
    }

    /** The clock as the app reads it: this many seconds since 1970. */
    private void clockAt(long seconds) {
        // The offset is the real time now minus the wanted time, taken at the moment of the call,
        // so the app's clock keeps running on from there with real time.
        AppUtils.setOffset(context, System.currentTimeMillis() / 1000 - seconds);
    }

    private static View row(NotifyScreen screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this helper only works once the list has been bound and measured.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachAccountShowsItsCodeAndSecondsLeftRefreshedEachSecond() {
        twoAccounts();
        clockAt(1111111085); // 25 s into the step of RFC 6238's 07081804
        try (ActivityController<NotifyScreen> c = open(new Intent(context, NotifyScreen.class))) {
            NotifyScreen screen = c.get();
            assertEquals("081804", text(row(screen, 0), R.id.otpText));
            int left = Integer.parseInt(text(row(screen, 0), R.id.otpTimer));
            // The lower bound leaves room for real seconds that pass between clockAt and this
            // read, since the offset does not freeze the clock.
            assertTrue(left <= 25 && left >= 20);
            assertEquals("alice", text(row(screen, 0), R.id.accId));
            // The second seed's code is not known here, so only its six-digit shape is checked,
            // and the value is kept to show later that it changes.
            String bob = text(row(screen, 1), R.id.otpText);
            assertTrue(bob.matches("\\d{6}"));

            clockAt(1234567895); // 5 s into the step of RFC 6238's 89005924
            // Advancing the paused main looper by one second lets the screen's per-second refresh
            // run against the moved clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("005924", text(row(screen, 0), R.id.otpText));
            assertTrue(Integer.parseInt(text(row(screen, 0), R.id.otpTimer)) >= 20);
            // A different time step also changes the second account's code, which shows the
            // refresh reaches every bound row and not only the first.
            assertNotEquals(bob, text(row(screen, 1), R.id.otpText));

            c.pause(); // no refresh while the list is not shown, and again once it is
            clockAt(1111111085);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("005924", text(row(screen, 0), R.id.otpText));
            c.resume();
            // A plain idle after resume, with no time advanced, is enough for the new code to
            // appear, so resuming refreshes at once rather than waiting for the next tick.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("081804", text(row(screen, 0), R.id.otpText));
        }
    }

    @Test
    public void anExpiredSyncedTokenShowsNoCode() {
        twoAccounts();
        // Lists the second credential's appId in the synced token list under TOKENS_KEY; with this
        // entry that row shows dashes and no timer, while the unlisted first credential keeps a
        // code.
        MyApplication.getInstance().putStringPref(AppConfig.TOKENS_KEY, "[{\"appId\":\"8\",\"username\":\"bob\","
                + "\"accountName\":\"Example Org\",\"activeFlag\":\"true\",\"attempts\":0}]", context);
        try (ActivityController<NotifyScreen> c = open(new Intent(context, NotifyScreen.class))) {
            assertTrue(text(row(c.get(), 0), R.id.otpText).matches("\\d{6}"));
            assertEquals("------", text(row(c.get(), 1), R.id.otpText));
            assertEquals(View.GONE, row(c.get(), 1).findViewById(R.id.otpTimer).getVisibility());

            RecyclerView list = c.get().findViewById(R.id.recyclerview);
            RecyclerView.ViewHolder expired = list.findViewHolderForAdapterPosition(1);
            ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(expired, 0); // recycled for alice, who has no synced seed
            assertEquals(View.VISIBLE, expired.itemView.findViewById(R.id.otpTimer).getVisibility());
        }
    }

    @Test
    public void copyPutsTheCodeOnTheClipboard() {
        twoAccounts();
        clockAt(1111111085);
        try (ActivityController<NotifyScreen> c = open(new Intent(context, NotifyScreen.class))) {
            // The clipboard icon copies that row's current code, here the code for the pinned
            // clock.
            row(c.get(), 0).findViewById(R.id.clipBoard).performClick();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("081804", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void deleteRemovesTheRowAndTheCredentialAfterTheDialog() {
        twoAccounts();
        try (ActivityController<NotifyScreen> c = open(new Intent(context, NotifyScreen.class))) {
            NotifyScreen screen = c.get();
            assertEquals(View.GONE, row(screen, 0).findViewById(R.id.rel_delSeed).getVisibility()); // the first stays
            row(screen, 1).findViewById(R.id.rel_delSeed).performClick();
            // The delete click only asks; nothing is removed until the positive button of this
            // confirmation dialog is pressed.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the removal and the list update that follow the dialog finish before
            // counting.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
            // Both the adapter and the database lose the row, and the remaining credential becomes
            // the current one.
            assertEquals(1, AuthDatabaseHelper.getInstance(context).getAllCredentials().size());
            assertEquals("alice", AuthDatabaseHelper.getInstance(context).getCurrentCredential().getUsrName());
        }
    }

    @Test
    public void addAccountShowsTheActivationOverTheListUntilBack() {
        twoAccounts();
        try (ActivityController<NotifyScreen> c = open(new Intent(context, NotifyScreen.class))) {
            NotifyScreen screen = c.get();
            // The add-account button shows the overlay frame above the list with a LicenseFragment
            // in it, while the list stays underneath.
            screen.findViewById(R.id.btn_addaccount).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, screen.getFrameLayout().getVisibility());
            Fragment overlay = screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            assertTrue(overlay instanceof LicenseFragment);
            // Declaring a camera lets the scan path go on to the permission request.
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            overlay.getView().findViewById(R.id.qrImg).performClick(); // the camera is asked for, then allowed
            // The permission is granted here; only after that is the scanner activity started.
            Screens.allow(screen);
            assertEquals(SimpleScannerActivityZxing.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            overlay.getView().findViewById(R.id.nav).performClick(); // its back arrow
            shadowOf(Looper.getMainLooper()).idle();
            // Back hides the overlay and leaves both rows in the list.
            assertEquals(View.GONE, screen.getFrameLayout().getVisibility());
            assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        }
    }

    @Test
    public void aPendingRequestOpensItsScreenAndLeavesTheList() throws Exception {
        // One request is saved as pending beforehand and another arrives in the intent together
        // with the gotopull flag, so the list opens on pending requests and holds both.
        AppUtils.saveNotification(context, new JSONObject(Fixtures.request("deny")));
        Intent intent = new Intent(context, NotifyScreen.class).putExtra("Notification_Details", Fixtures.request("true"))
                .putExtra(context.getString(R.string.gotopull), true);
        try (ActivityController<NotifyScreen> c = open(intent)) {
            NotifyScreen screen = c.get();
            RecyclerView list = screen.findViewById(R.id.recyclerview);
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("Pune,India", text(row(screen, 0), R.id.txt_location_value));
            // Tapping the request whose extraSecurity is "true" opens ExtraLayerSecurity and
            // passes that request's JSON along.
            row(screen, 0).performClick();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(ExtraLayerSecurity.class.getName(), opened.getComponent().getClassName());
            assertEquals("true", new JSONObject(opened.getStringExtra("Notification_Details")).getString("extraSecurity"));
            shadowOf(Looper.getMainLooper()).idle();
            // Once posted work has run, the opened request has left the pending list.
            assertEquals(1, list.getAdapter().getItemCount());
            // The remaining request, with extraSecurity "deny", opens UpdateMail instead.
            row(screen, 0).performClick();
            assertEquals(UpdateMail.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Switches to the log tab and returns its ListView; the last filter test shows that clicking
     * the tab brings back every log row.
     */
    private static ListView logList(NotifyScreen screen) {
        screen.findViewById(R.id.tab_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.listView);
    }

    /** A plain request pushed to MyFirebase; the intent of the notification it posts. */
    private Intent push(MyFirebase service, String key, String ip) throws Exception {
        // Key and IP are overwritten on the plain request so the two pushes can be told apart on
        // screen and in the log.
        String request = new JSONObject(Fixtures.request(null)).put("Key", key).put("IP", ip).toString();
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("message", request).build());
        // Reads the notification with id 1 and unwraps the Intent saved in its PendingIntent,
        // which is what tapping it would start.
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    /**
     * Switches to the requests tab, which reloads the list, and counts the pending rows.
     */
    private static int pendingCount(NotifyScreen screen) {
        screen.findViewById(R.id.tab_requests).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void twoPlainRequestsAnsweredFromTheNotificationAndTheListMarkTheirOwnRows() throws Exception {
        // One credential is enough, since each push carries its own key and IP.
        AuthDatabaseHelper.getInstance(context).insertCredential(context, Fixtures.credential("10.1.1.1", "80", "alice", "7", Fixtures.RFC_SEED, "k"));
        // Creating the messaging service directly lets the test hand it messages with no Firebase
        // connection.
        MyFirebase service = Robolectric.buildService(MyFirebase.class).create().get();
        Intent first = push(service, "key-first", "203.0.113.9");
        push(service, "key-second", "198.51.100.7");
        // Opening the screen with the first notification's intent shows a dialog for that request,
        // naming its IP; the positive button accepts it.
        try (ActivityController<NotifyScreen> c = open(first)) {
            NotifyScreen screen = c.get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("203.0.113.9"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertEquals(1, pendingCount(screen)); // the answered one has left, the other stays
            assertEquals("198.51.100.7", text(row(screen, 0), R.id.txt_ip_value));
            // A tap on the remaining row starts NotifyScreen again with from set to the pull
            // string; passing that intent back through newIntent reuses this instance.
            row(screen, 0).performClick();
            Intent fromList = shadowOf(screen).getNextStartedActivity();
            assertEquals(context.getString(R.string.pull), fromList.getStringExtra("from"));
            c.newIntent(fromList);
            // After idling, the negative button of the dialog that newIntent brought up denies the
            // second request.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(0, pendingCount(screen));

            ListView log = logList(screen);
            assertEquals(2, log.getAdapter().getCount()); // no row inserted beside the request's own
            // Each request has one log row whose icon gives the answer, naccept for the accepted
            // IP and ndeny for the other; rows are matched by IP because their order is not
            // asserted.
            for (int i = 0; i < 2; i++) {
                View logRow = log.getAdapter().getView(i, null, log);
                ImageView icon = logRow.findViewById(R.id.usrSelect);
                boolean accepted = "203.0.113.9".equals(((TextView) logRow.findViewById(R.id.ipAdd)).getText().toString());
                assertEquals(accepted ? R.drawable.naccept : R.drawable.ndeny, shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
        }
    }

    /**
     * Opens the date dialog behind the given button, sets the date and confirms it; month is
     * 1-based here, while DatePicker months are 0-based, hence month - 1.
     */
    private static void pick(int button, int year, int month, int day, NotifyScreen screen) {
        screen.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the message of the latest framework AlertDialog and closes it with its positive
     * button, so a later alert cannot be mistaken for this one.
     */
    private static String alert() {
        android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    @Test
    public void theLogFiltersByDatesAndAlertsOnAReversedOrEmptyRange() {
        try (ActivityController<NotifyScreen> c = open(new Intent(context, NotifyScreen.class))) {
            NotifyScreen screen = c.get();
            ListView log = logList(screen); // opened empty; the requests come in while it shows
            assertEquals(0, log.getAdapter().getCount());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.noResult).getVisibility());
            // Three log rows, one per month, each using its date both as its key and as its
            // formatted date.
            for (String date : new String[]{"2026-01-05", "2026-02-10", "2026-03-15"}) {
                LogEntry entry = new LogEntry();
                entry.setUserName("alice");
                entry.setRanKey(date);
                entry.setFormatDate(date);
                entry.setPushQuery("");
                AuthDatabaseHelper.getInstance(context).insertLog(entry);
            }

            pick(R.id.but_startdt, 2026, 2, 1, screen);
            pick(R.id.but_enddt, 2026, 3, 31, screen);
            // 1 Feb to 31 Mar 2026 keeps the 10 February and 15 March rows and drops 5 January,
            // giving 2.
            assertEquals(2, log.getAdapter().getCount());

            pick(R.id.but_startdt, 2026, 3, 1, screen);
            // A start date after the end date raises an alert instead of filtering.
            pick(R.id.but_enddt, 2026, 2, 1, screen);
            assertEquals("Start date should be less than End date.", alert());
            // A second reversed end date, after the alert has been closed, must not open another,
            // so the latest dialog is still the closed picker.
            pick(R.id.but_enddt, 2026, 1, 1, screen);
            assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // once only

            pick(R.id.but_startdt, 2025, 1, 1, screen);
            // No row falls in 2025, so the screen raises an alert and leaves the earlier result in
            // place instead of emptying the list.
            pick(R.id.but_enddt, 2025, 12, 31, screen);
            assertEquals("Sorry,no result found.", alert());
            assertEquals(2, log.getAdapter().getCount()); // the last result stays
            assertEquals(3, logList(screen).getAdapter().getCount()); // opened again: every row
        }
    }
}
