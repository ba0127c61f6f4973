/*
 * Exercises IpUpdater against a local StandIn server that holds an activated licence, with the
 * device's network state set through Devices. Results arrive asynchronously through a callback, so
 * they are collected in a list and the test waits for the first one. The outcomes checked are a
 * new or unchanged address, HTTPS, a missing address that schedules a retry alarm, a missing
 * network or credential, an unreadable challenge and trusting a network.
 */
package app.renmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import auth.store.AuthDatabaseHelper;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import model.AccountItem;
import model.NotificationItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import testutil.Devices;
import testutil.StandIn;

@RunWith(RobolectricTestRunner.class)
public class IpUpdaterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private StandIn standIn;

    @Before
    public void startServer() throws Exception {
        standIn = StandIn.start();
    }

    @After
    public void stopServer() throws Exception {
        standIn.stop();
    }

    /**
     * Earlier results are cleared first, so the wait below ends on this check's own outcome and
     * not on a leftover from a previous call.
     */
    private String runCheck() throws InterruptedException {
        results.clear();
        new IpUpdater(context).runCheck(results::add);
        Devices.until(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Reads the next pending alarm from the shadow AlarmManager; null means that no retry is
     * scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void onWifiTheAddressReachesTheServerWhichDecides() throws Exception {
        standIn.activate(context, "LIC-1001-ALICE");
        Devices.onWifi(context, "192.168.1.20");
        assertEquals("success_1", runCheck()); // a new address (the lookup saw 127.0.0.1)
        assertEquals("success_0", runCheck()); // the same address again
        // The stored public IP is the one the lookup returned, not the Wi-Fi address set above.
        assertEquals("127.0.0.1", context.getSharedPreferences("sp", Context.MODE_PRIVATE)
                .getString(context.getString(com.ril.rilpass.R.string.publicip), ""));
        assertNull(alarm());
    }

    @Test
    public void overHttpsTheLookupAndTheUpdateUseTheServersCertificate() throws Exception {
        StandIn https = StandIn.startHttps();
        try {
            https.activate(context, "LIC-1001-ALICE");
            Devices.onWifi(context, "192.168.1.20");
            assertEquals("success_1", runCheck());
        } finally {
            https.stop();
        }
    }

    @Test
    public void withoutAnAddressTheAlarmRetriesLater() throws Exception {
        standIn.activate(context, "LIC-1001-ALICE");
        Devices.onWifi(context, "0.0.0.0");
        // An unusable Wi-Fi address makes the check schedule a retry instead of reporting a result
        // from the server.
        assertEquals("starting_alarm", runCheck());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertNotNull(alarm);

        Devices.onWifi(context, "192.168.1.20");
        alarm.operation.send(); // the alarm goes off: its receiver checks again
        Devices.until(() -> alarm() == null); // the success cancels it
    }

    @Test
    public void noNetworkOrNoCredential() throws Exception {
        Devices.network(context, -1);
        assertEquals("no_internet", runCheck());
        Devices.onWifi(context, "192.168.1.20");
        assertEquals("no_credentials", runCheck());
    }

    @Test
    public void aChallengeTheServerCannotReadIsRefused() throws Exception {
        AccountItem item = standIn.activate(context, "LIC-1001-ALICE");
        item.setPublicKey(new RsaCipher().generateKeyPair()[0]); // not the key the device registered
        AuthDatabaseHelper.getInstance(context).updateCredential(item, item.getAutoId());
        Devices.onWifi(context, "192.168.1.20");
        // With a public key the server does not hold, the challenge cannot be read, and the retry
        // alarm stays scheduled.
        assertEquals("Decryption failed", runCheck());
        assertNotNull(alarm());
    }

    @Test
    public void trustingTheNetworkSendsTheRequestsApp() throws Exception {
        standIn.activate(context, "LIC-1001-ALICE");
        Devices.onWifi(context, "192.168.1.20");
        NotificationItem request = new Gson().fromJson("{\"User\":\"alice\",\"appId\":\"7\",\"IP\":\"203.0.113.9\"}", NotificationItem.class);
        // The user and app id come from the notification JSON. The update succeeds and the server
        // records the current network as trusted.
        new IpUpdater(context).sendIpUpdate("203.0.113.9", 1, 0, results::add, request);
        Devices.until(() -> !results.isEmpty());
        assertEquals("success_1", results.get(0));
        // The first argument is the failure message, showing every network the server recorded.
        assertTrue(standIn.server.trustedNetworks.toString(), standIn.server.trustedNetworks.get(0).contains("HomeNet"));

        Devices.network(context, ConnectivityManager.TYPE_MOBILE);
        results.clear();
        new IpUpdater(context).sendIpUpdate("203.0.113.9", 1, 0, results::add, request);
        // No wait is needed here, because on mobile data the nowifi result is delivered before
        // sendIpUpdate returns.
        assertEquals(List.of("nowifi"), results);
    }
}
