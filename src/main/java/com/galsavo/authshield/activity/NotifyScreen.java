/*
 * Main screen. The tab buttons swap OtpFragment, NotificationFragment or LogFragment into
 * R.id.content, and frameLayout holds an overlay that back or a new intent closes. Each intent,
 * first or new, runs through handleIntent, which picks the tab, shows a sign-in dialog for
 * notification details and shows an optional message. Answering the dialog writes the result to
 * the log and drops the request from the pending list. getPendingNotifications caches its list
 * until a new intent or an answer resets it. handleFingerResult receives fingerprint outcomes and,
 * through SetPin, PIN outcomes, and then acts on flags that SettingsFragment or ScanFragment set.
 */
package com.galsavo.authshield.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsavo.authshield.app.MyApplication;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.ril.rilpass.R;

import org.json.JSONObject;

import java.util.ArrayList;

import app.license.LogFragment;
import app.license.NotificationFragment;
import app.license.OtpFragment;
import app.license.ScanFragment;
import app.license.SettingsFragment;
import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import app.renmevel.FingerprintAuthenticator;
import auth.store.AuthDatabaseHelper;
import model.AccountItem;
import model.LogEntry;
import model.NotificationItem;

/**
 * The main screen: the OTP list, the pending requests and the log history, with settings, an
 * added account or about shown over them in frameLayout. It also answers a plain sign-in request
 * opened from a notification (the answer is only recorded in the log).
 */
public class NotifyScreen extends AppCompatActivity {

    /**
     * Request code for the PIN check that stands in for a fingerprint; onActivityResult matches
     * it.
     */
    private static final int PIN_FOR_FINGER = 30;

    public FrameLayout frameLayout;
    FloatingActionButton floatingButton;
    FingerprintAuthenticator scannerHelper;
    /**
     * null means the list has not been built for the current intent yet.
     */
    ArrayList<NotificationItem> pendingNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_screen);
        frameLayout = findViewById(R.id.frameLayout);
        floatingButton = findViewById(R.id.fab);
        scannerHelper = new FingerprintAuthenticator(this);
        // Each tap builds a new fragment; the requests tab also closes any overlay.
        findViewById(R.id.tab_otp).setOnClickListener(v -> showTab(new OtpFragment()));
        findViewById(R.id.tab_requests).setOnClickListener(v -> pullNotifications());
        findViewById(R.id.tab_log).setOnClickListener(v -> showTab(new LogFragment()));
        // The first intent goes through the same path as later ones from onNewIntent.
        handleIntent();
        // The update check runs only on first creation, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            MyApplication.getInstance().checkForUpdate(this, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes getIntent here and in getPendingNotifications read the new
        // extras rather than the old ones.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Drops the cached pending list so it is rebuilt from the new intent.
        pendingNotifications = null;
        closeOverlay();
        // The gotopull extra opens the requests tab; without it the OTP tab is shown.
        if (intent.getBooleanExtra(getString(R.string.gotopull), false)) {
            pullNotifications();
        } else {
            showTab(new OtpFragment());
        }
        String from = intent.getStringExtra("from");
        String details = intent.getStringExtra("Notification_Details");
        // The dialog shows only for details from the notification service or a pull, and it
        // appears on top of whichever tab was chosen.
        if (details != null && (getString(R.string.notificationservice).equals(from) || getString(R.string.pull).equals(from))) {
            showRequest(details);
        }
        if (intent.hasExtra("showmsg")) {
            try {
                // showmsg must be JSON with title and body; text that does not parse shows
                // nothing.
                JSONObject message = new JSONObject(intent.getStringExtra("showmsg"));
                MyApplication.getInstance().showDialog(this, message.optString("title"), message.optString("body"), true);
            } catch (Exception e) {
                if (AppConfig.debug) e.printStackTrace();
            }
        }
    }

    private void showTab(Fragment fragment) {
        // Every tab shows the button again, whatever an overlay did to it.
        floatingButton.show();
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private void closeOverlay() {
        Fragment overlay = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (overlay != null) {
            getSupportFragmentManager().beginTransaction().remove(overlay).commit();
        }
        // The frame is hidden even when no overlay fragment was present.
        frameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // With an overlay open, back closes it and returns to the OTP tab instead of leaving the
        // screen.
        if (frameLayout.getVisibility() == View.VISIBLE) {
            closeOverlay();
            showTab(new OtpFragment());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A plain request: accept or deny, recorded on its log row (by its Key).
     */
    private void showRequest(final String details) {
        try {
            final JSONObject json = new JSONObject(details);
            String message = "User: " + json.optString("User") + "\nApplication: " + json.optString("AppName")
                    + "\nOrganization: " + json.optString("Organization") + "\nIP: " + json.optString("IP")
                    + "\nLocation: " + json.optString("city") + " " + json.optString("country")
                    + "\nDate: " + json.optString("Date");
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACCEPT records 1 and DENY records 0; closing the dialog without a button
                    // records nothing.
                    recordAnswer(json, which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
                }
            };
            new AlertDialog.Builder(this, R.style.Dialog_MyTheme).setTitle("Sign-in request").setMessage(message)
                    .setPositiveButton("ACCEPT", answer).setNegativeButton("DENY", answer).create().show();
        } catch (Exception e) {
            if (AppConfig.debug) e.printStackTrace();
        }
    }

    private void recordAnswer(JSONObject json, int result) {
        LogEntry entry = new LogEntry();
        entry.setUserName(json.optString("User"));
        entry.setApplicationName(json.optString("AppName"));
        entry.setOrganization(json.optString("Organization"));
        entry.setDateTime(json.optString("Date"));
        entry.setIpAddress(json.optString("IP"));
        entry.setAppId(json.optString("appId"));
        entry.setLocation(json.optString("city"));
        entry.setPushQuery(json.optString("PushQuery"));
        entry.setRanKey(json.optString("Key"));
        // The row is found by the request's Key; the entry carries the request's fields as given.
        AuthDatabaseHelper.getInstance(this).updateLogResult(entry, json.optString("Key"), result);
        // The answered request is no longer pending; a saved one not yet answered stays.
        getIntent().removeExtra("Notification_Details");
        NotificationItem saved = new Gson().fromJson(AppUtils.getSavedNotification(this), NotificationItem.class);
        // The saved request is cleared only if its key matches the answered one; for example,
        // answering key "k1" leaves a saved "k2" pending.
        if (saved != null && json.optString("Key").equals(saved.getKey())) {
            AppUtils.saveNotification(this, null);
        }
        // Resets the cache so the next read leaves out the answered request.
        pendingNotifications = null;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public FloatingActionButton getFloatingButton() {
        return floatingButton;
    }

    /**
     * The request of this screen's intent until it is answered and the last saved one, each once.
     */
    public ArrayList<NotificationItem> getPendingNotifications() {
        // Built once per intent and then returned as is until handleIntent or recordAnswer resets
        // it.
        if (pendingNotifications == null) {
            pendingNotifications = new ArrayList<>();
            Gson gson = new Gson();
            String details = getIntent().getStringExtra("Notification_Details");
            String saved = AppUtils.getSavedNotification(this);
            // The intent's request comes first in the list.
            if (details != null && !details.isEmpty()) {
                pendingNotifications.add(gson.fromJson(details, NotificationItem.class));
            }
            // Text identical to the intent's details is added only once: intent "{A}" with saved
            // "{A}" gives one item, and saved "{B}" gives two.
            if (!saved.isEmpty() && !saved.equals(details)) {
                pendingNotifications.add(gson.fromJson(saved, NotificationItem.class));
            }
        }
        return pendingNotifications;
    }

    /**
     * Shows the pending requests.
     */
    public void pullNotifications() {
        closeOverlay();
        showTab(new NotificationFragment());
    }

    /**
     * The credential requests are made for.
     */
    public AccountItem getSession() {
        return AuthDatabaseHelper.getInstance(this).getCurrentCredential();
    }

    public FingerprintAuthenticator getScannerHelper() {
        return scannerHelper;
    }

    /**
     * The outcome of a fingerprint scan: the encrypted check value, or null when it failed. With a
     * PIN set, FingerprintAuthenticator skips the scan (useFingerprint off) and the PIN is asked
     * instead. A success turns finger protect on (57) or off (56, 58), leads to setting a PIN
     * (55), or unlocks the OTP list.
     */
    public void handleFingerResult(byte[] result) {
        // A failed result with the fingerprint off asks for the PIN instead; useFingerprint is set
        // back on before SetPin opens.
        if (result == null && !AppConfig.useFingerprint) {
            AppConfig.useFingerprint = true;
            Intent pin = new Intent(this, SetPin.class);
            pin.putExtra(SetPin.SET_PIN_KEY, false);
            startActivityForResult(pin, PIN_FOR_FINGER);
            return;
        }
        // A plain failure does nothing.
        if (result == null) {
            return;
        }
        MyApplication app = MyApplication.getInstance();
        // Settings waits first: its flag is cleared so the same navigation is not repeated.
        if (SettingsFragment.pendingNavigation) {
            SettingsFragment.pendingNavigation = false;
            // Code 55 opens SetPin to choose a PIN; any other code stores the popup preference, so
            // 57 gives true and 56 or 58 gives false.
            if (SettingsFragment.pendingNavigationCode == 55) {
                Intent pin = new Intent(this, SetPin.class);
                pin.putExtra(SetPin.SET_PIN_KEY, true);
                startActivity(pin);
            } else {
                app.putBooleanPref(getString(R.string.show_scanner_popup), SettingsFragment.pendingNavigationCode == 57, this);
            }
            // Sent after either settings branch.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("custom-event-name"));
        } else if (ScanFragment.scannerPending) {
            ScanFragment.scannerPending = false;
            // The scan pending from ScanFragment is cleared and reported by this broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OTPFILTER"));
        }
    }

    /** LicenseFragment asks for its permissions through this activity: the answer is handed on. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (shown != null) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PIN_FOR_FINGER && resultCode == RESULT_OK) {
            // An empty, non-null array counts as a success, so a correct PIN continues as a
            // fingerprint success would.
            handleFingerResult(new byte[0]);
        }
    }
}
