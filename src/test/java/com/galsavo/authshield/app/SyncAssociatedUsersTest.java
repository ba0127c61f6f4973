/*
 * Robolectric tests of MyApplication.syncAssociatedUsers against the server that StandIn.start
 * runs on a local port. Each test activates credentials through StandIn and puts the device on
 * Wi-Fi with Devices.onWifi. It then starts the sync with a callback that collects result strings,
 * and runs the main looper with Devices.until until the callback has answered. The assertions then
 * read the preferences, the credential database and the local broadcasts. StandIn is stopped in a
 * finally block, so a failed assertion does not leave its server running for the next test.
 */
package com.galsavo.authshield.app;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import auth.store.AuthDatabaseHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import model.AccountItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.Devices;
import testutil.Fixtures;
import testutil.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncAssociatedUsersTest {

    @Test
    public void seedsAreSavedExpiredTokensDeletedAndChangedSeedsMarked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn standIn = StandIn.start();
        try {
            // activate returns the AccountItem it stored, so alice's seed can be changed below.
            AccountItem alice = standIn.activate(context, "LIC-1001-ALICE");
            standIn.activate(context, "LIC-1003-CAROL"); // 0 days left
            alice.setSeed("Y2hhbmdlZA=="); // no longer the server's seed
            // The changed seed must also be written to the database, because the sync reads the
            // stored credential and not this object.
            AuthDatabaseHelper.getInstance(context).updateCredential(alice, alice.getAutoId());
            // The stage starts at -1 so that the final assertion, which expects 0, shows the sync
            // reset it.
            AppUtils.getInstance().setDeleteExpiredTokenStage(context, -1);
            List<String> broadcasts = new ArrayList<>();
            // Records the action of each local broadcast matching the filter; the test expects
            // exactly one.
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    broadcasts.add(intent.getAction());
                }
            }, new IntentFilter("OTPFILTER"));
            Devices.onWifi(context, "192.168.1.20");
            List<String> results = new ArrayList<>();

            // The sync answers asynchronously through the callback; results::add keeps every
            // string it passes.
            MyApplication.getInstance().syncAssociatedUsers(context, results::add);
            // until idles the main looper every 10 ms for up to 60 s, so answers posted to the
            // main thread get delivered.
            Devices.until(() -> !results.isEmpty());

            assertEquals(List.of("success"), results);
            assertEquals(List.of("OTPFILTER"), broadcasts);
            // The sync stores the seeds as a JSON array string under TOKENS_KEY.
            JSONArray seeds = new JSONArray(MyApplication.getInstance().getStringPref(AppConfig.TOKENS_KEY, context));
            assertEquals(2, seeds.length());
            for (int i = 0; i < seeds.length(); i++) {
                JSONObject seed = seeds.getJSONObject(i);
                // The username is the failure message. Status 0 is expected for alice, whose seed
                // no longer matches, and 1 for the other entry.
                assertEquals(seed.getString("username"), seed.getString("username").equals("alice") ? 0 : 1, seed.getInt("status"));
            }
            // Only alice is left, because the credential with no days left was deleted.
            ArrayList<AccountItem> left = AuthDatabaseHelper.getInstance(context).getAllCredentials();
            assertEquals(1, left.size());
            assertEquals("alice", left.get(0).getUsrName());
            assertEquals(0, AppUtils.getInstance().getDeleteExpiredTokenStage(context));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void theSeedsOfTheServersThatAnsweredAreSavedWhenTheLastOneFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn standIn = StandIn.start();
        try {
            standIn.activate(context, "LIC-1001-ALICE");
            // the servers are asked in the HashMap order of their addresses: the one that answers
            // nothing (no server on this loopback address) is picked to come last
            String path = ":" + standIn.port + "/mfid/requestSession_getAssociatedUser.action";
            String silent = IntStream.rangeClosed(2, 99).mapToObj(i -> "127.0.0." + i).filter(host -> {
                Map<String, String> order = new HashMap<>();
                order.put("http://127.0.0.1" + path, "answers");
                order.put("http://" + host + path, "silent");
                return order.values().iterator().next().equals("answers");
            }).findFirst().get();
            // bob's credential uses the chosen host with StandIn's port, so his request gets no
            // answer.
            AuthDatabaseHelper.getInstance(context).insertCredential(context,
                    Fixtures.credential(silent, String.valueOf(standIn.port), "bob", "8", Fixtures.RFC_SEED, "k"));
            Devices.onWifi(context, "192.168.1.20");
            List<String> results = new ArrayList<>();

            MyApplication.getInstance().syncAssociatedUsers(context, results::add);
            // Waits for "success" to be among the results, not just for the first result.
            Devices.until(() -> results.contains("success"));

            JSONArray seeds = new JSONArray(MyApplication.getInstance().getStringPref(AppConfig.TOKENS_KEY, context));
            // alice's seed leads the saved array, so the answer received before the silent server
            // was kept.
            assertEquals("alice", seeds.getJSONObject(0).getString("username"));
        } finally {
            standIn.stop();
        }
    }
}
