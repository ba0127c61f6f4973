/*
 * Drives the ExtraLayerSecurity screen, opened with a push request in its intent, against a local
 * StandIn server with an activated licence on Wi-Fi. Each decision passes through one or two
 * confirmation dialogs. The server then records it as user, app id, decision and request address,
 * and the screen finishes. Other tests cover the fingerprint step before accepting, a request
 * without its city, trusting the current network and the help icons.
 */
package com.galsavo.authshield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import testutil.Devices;
import testutil.Fixtures;
import testutil.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ExtraLayerSecurityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        standIn.activate(context, "LIC-1001-ALICE");
        Devices.onWifi(context, "192.168.1.20");
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are filled from
     * the request before any tap.
     */
    private ActivityController<ExtraLayerSecurity> open(String details) {
        return Robolectric.buildActivity(ExtraLayerSecurity.class,
                new Intent(context, ExtraLayerSecurity.class).putExtra("Notification_Details", details)).setup();
    }

    /** Taps a view of the latest dialog (the confirmation dialogs are plain Dialogs). */
    private static void tapInDialog(int id) {
        // Takes whichever dialog was shown last, so taps must follow the order in which the screen
        // opens dialogs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
    }

    @Test
    public void denyIsConfirmedThenSentAndTheScreenCloses() throws Exception {
        try (ActivityController<ExtraLayerSecurity> c = open(Fixtures.request("true"))) {
            ExtraLayerSecurity screen = c.get();
            // The location line is built from the request's place fields.
            assertEquals("Pune,India", ((TextView) screen.findViewById(R.id.tv_extralayer_locAdd)).getText().toString());
            screen.findViewById(R.id.ll_action_taken_no).performClick();
            assertEquals("Are you sure you dont want to access  your email?",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_middlesection)).getText().toString());
            tapInDialog(R.id.img_tick);
            // Sending has not finished when the click returns, so the test waits for the screen to
            // close.
            Devices.until(screen::isFinishing);
            assertEquals(List.of("alice 7 deny 203.0.113.9"), standIn.server.decisions);
        }
    }

    @Test
    public void acceptGoesThroughBothDialogsThenIsSent() throws Exception {
        try (ActivityController<ExtraLayerSecurity> c = open(Fixtures.request("true"))) {
            ExtraLayerSecurity screen = c.get();
            screen.findViewById(R.id.ll_action_taken_yes).performClick();
            tapInDialog(R.id.img_tick);
            tapInDialog(R.id.ll_action_taken_no); // the layout that sends "accept"
            Devices.until(screen::isFinishing);
            assertEquals(List.of("alice 7 accept 203.0.113.9"), standIn.server.decisions);
            // The toast shows the success string once the server has taken the decision.
            assertEquals(context.getString(R.string.updatedec_success), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withFingerProtectAcceptWaitsForTheFinger() throws Exception {
        ShadowFingerprintManager sensor = Devices.fingerSensor(RuntimeEnvironment.getApplication());
        // Turning this preference on puts a fingerprint scan between the confirmation and the
        // decision dialog.
        MyApplication.getInstance().putBooleanPref(context.getString(R.string.show_scanner_popup), true, context);
        try (ActivityController<ExtraLayerSecurity> c = open(Fixtures.request("true"))) {
            ExtraLayerSecurity screen = c.get();
            screen.findViewById(R.id.ll_action_taken_yes).performClick();
            tapInDialog(R.id.img_tick);
            // Runs pending main-thread work so that the scanner dialog is showing before its
            // button is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing()); // a cancelled scan resumes nothing
            // A cancelled scan sends no decision.
            assertTrue(standIn.server.decisions.isEmpty());

            screen.findViewById(R.id.ll_action_taken_yes).performClick();
            tapInDialog(R.id.img_tick);
            shadowOf(Looper.getMainLooper()).idle();
            // A recognised finger moves the flow on to the decision dialog.
            sensor.authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idle();
            tapInDialog(R.id.ll_action_taken_yes); // the layout that sends "prompt"
            Devices.until(screen::isFinishing);
            assertEquals(List.of("alice 7 prompt 203.0.113.9"), standIn.server.decisions);
        }
    }

    @Test
    public void aRequestMissingAFieldIsRefused() throws Exception {
        JSONObject noPlace = new JSONObject(Fixtures.request("true"));
        noPlace.remove("city");
        try (ActivityController<ExtraLayerSecurity> c = open(noPlace.toString())) {
            c.get().findViewById(R.id.ll_action_taken_no).performClick();
            // Without a city, the screen refuses the answer with a toast and stays open.
            assertEquals("No Location", ShadowToast.getTextOfLatestToast());
            assertFalse(c.get().isFinishing());
        }
    }

    @Test
    public void trustingThisWifiReachesTheServer() throws Exception {
        try (ActivityController<ExtraLayerSecurity> c = open(Fixtures.request("true"))) {
            ExtraLayerSecurity screen = c.get();
            ((CheckBox) screen.findViewById(R.id.chk_trustnetwork)).setChecked(true);
            // Checking the box opens an androidx AlertDialog whose message names the current Wi-Fi
            // network.
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("HomeNet"));
            // Confirming sends the network to the server and closes the screen.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Devices.until(screen::isFinishing);
            assertTrue(standIn.server.trustedNetworks.get(0).contains("HomeNet"));
        }
    }

    @Test
    public void helpIconsOpenTheHelpScreen() throws Exception {
        try (ActivityController<ExtraLayerSecurity> c = open(Fixtures.request("true"))) {
            c.get().findViewById(R.id.img_help_trustnet).performClick();
            // The help icon starts Help with title and content extras, and the title is the
            // trusted-network one.
            Intent help = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Help.class.getName(), help.getComponent().getClassName());
            assertEquals(context.getString(R.string.extrasecurity_trustnetwork_title), help.getStringExtra("title"));
            // Building Help from that same intent shows the passed content and title in its text
            // views.
            try (ActivityController<Help> h = Robolectric.buildActivity(Help.class, help).setup()) {
                assertEquals(help.getStringExtra("content"), ((TextView) h.get().findViewById(R.id.tv_content)).getText().toString());
                assertEquals(help.getStringExtra("title"), ((TextView) h.get().findViewById(R.id.tv_title)).getText().toString());
            }
        }
    }
}
