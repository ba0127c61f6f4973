/*
 * Opens UpdateMail for a request while a credential is already activated against a StandIn server
 * and the device is on Wi-Fi with a local address. It checks the location and IP fields filled
 * from the request JSON, then reuses the screen for a second request through newIntent. Finally it
 * presses update and expects the screen to finish with the success toast.
 */
package com.galsavo.authshield.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.ril.rilpass.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import testutil.Devices;
import testutil.Fixtures;
import testutil.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateMailTest {

    @Test
    public void updateSendsTheAddressAndShowsTheAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn standIn = StandIn.start();
        // The server is stopped in finally, so a failed assertion does not leave it running.
        try {
            standIn.activate(context, "LIC-1001-ALICE");
            Devices.onWifi(context, "192.168.1.20");
            String details = Fixtures.request("deny");
            try (ActivityController<UpdateMail> c = Robolectric.buildActivity(UpdateMail.class,
                    new Intent(context, UpdateMail.class).putExtra("Notification_Details", details)).setup()) {
                UpdateMail screen = c.get();
                assertEquals("Pune,India", ((TextView) screen.findViewById(R.id.updatemail_location)).getText().toString());
                assertEquals("203.0.113.9", ((TextView) screen.findViewById(R.id.updatemail_ip)).getText().toString());
                c.newIntent(new Intent(context, UpdateMail.class).putExtra("Notification_Details",
                        new JSONObject(details).put("city", "").put("country", "").toString())); // the next request, reusing the screen
                // With city and country empty the location field is empty as well, which shows
                // that the new intent rewrites the fields instead of keeping the first request's.
                assertEquals("", ((TextView) screen.findViewById(R.id.updatemail_location)).getText().toString());
                screen.findViewById(R.id.updatemail_updatebtn).performClick();
                // The update answer comes later, so the test waits for the screen to finish before
                // reading the toast.
                Devices.until(screen::isFinishing);
                assertEquals(context.getString(R.string.ip_update_success), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            standIn.stop();
        }
    }
}
