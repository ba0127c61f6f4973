/*
 * Checks AuthDatabaseHelper's credential and log tables. Stored seeds are encrypted at rest but
 * read back in plain form, and logs are filtered by date and updated by key. Databases left at
 * schema version one or two are upgraded when the helper first opens them. The upgrade tests build
 * the old database by hand, set its version and close it, so the helper sees an older version and
 * migrates it.
 */
package auth.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import model.AccountItem;
import model.LogEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class AuthDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the seed column with raw SQL, bypassing the helper's decryption, so that the stored
     * value can be compared. The id must exist, because the result of moveToFirst is not checked.
     */
    private String rawSeed(int autoId) {
        SQLiteDatabase db = AuthDatabaseHelper.getInstance(context).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT seed FROM credentials WHERE autoid = ?", new String[]{String.valueOf(autoId)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void credentialsAreStoredWithTheSeedEncrypted() {
        AuthDatabaseHelper db = AuthDatabaseHelper.getInstance(context);
        assertNull(db.getCurrentCredential());
        assertTrue(db.insertCredential(context, Fixtures.credential("10.0.0.5", "8443", "alice", "7", "c2VlZDE=", "pub1")));
        assertTrue(db.insertCredential(context, Fixtures.credential("10.0.0.5", "8443", "bob", "8", "c2VlZDI=", "pub2")));

        ArrayList<AccountItem> all = db.getAllCredentials();
        assertEquals(2, all.size());
        AccountItem alice = all.get(0);
        assertEquals("c2VlZDE=", alice.getSeed());
        // The stored column differs from the seed that was passed in while getSeed returns the
        // original, so seeds are encrypted on write and decrypted on read.
        assertNotEquals("c2VlZDE=", rawSeed(alice.getAutoId()));
        assertEquals("10.0.0.5", alice.getAppIp());
        assertEquals("8443", alice.getAppPort());
        assertEquals("alice", alice.getUsrName());
        assertEquals("7", alice.getAppId());
        // The period, pi URL and user XML are not among the arguments above, yet come back filled
        // in. The pi URL joins the app IP and port.
        assertEquals("30", alice.getC());
        assertEquals(30, alice.getCounter());
        assertEquals("pub1", alice.getPublicKey());
        assertEquals("http://10.0.0.5:8443/ip", alice.getPi());
        assertEquals("alice@example.org", alice.getUserXml());
        assertEquals("alice", db.getCurrentCredential().getUsrName());

        alice.setAppPort("9443");
        assertTrue(db.updateCredential(alice, alice.getAutoId()));
        // An id with no row makes the update return false.
        assertFalse(db.updateCredential(alice, 999));
        assertEquals("9443", db.getCurrentCredential().getAppPort());
        // After the update the seed still decrypts to the original, so updating does not encrypt
        // an already encrypted value again.
        assertEquals("c2VlZDE=", db.getCurrentCredential().getSeed());

        db.deleteCredential(alice);
        // Deleting the first credential makes the remaining one current.
        assertEquals("bob", db.getCurrentCredential().getUsrName());
        assertEquals(1, db.getAllCredentials().size());
    }

    /**
     * Builds an unanswered entry with result -1, whose date-time is its format date plus a fixed
     * time of day.
     */
    private static LogEntry log(String key, String formatDate) {
        LogEntry entry = new LogEntry();
        entry.setUserName("alice");
        entry.setApplicationName("Mail");
        entry.setDateTime(formatDate + " 10:00");
        entry.setRanKey(key);
        entry.setResult(-1);
        entry.setFormatDate(formatDate);
        entry.setPushQuery("");
        return entry;
    }

    @Test
    public void logsAreListedFilteredAndAnswered() {
        AuthDatabaseHelper db = AuthDatabaseHelper.getInstance(context);
        assertTrue(db.insertLog(log("k1", "2026-01-05")));
        assertTrue(db.insertLog(log("k2", "2026-02-10")));
        assertTrue(db.insertLog(log("k3", "2026-03-15")));

        assertEquals(3, db.getLogs("", "", "all").size());
        ArrayList<LogEntry> range = db.getLogs("2026-02-01", "2026-03-15", "");
        // The range's upper bound equals the third entry's date and that entry is returned, so the
        // end is inclusive. The first entry falls before the range.
        assertEquals(2, range.size());
        assertEquals("k3", range.get(0).getRanKey()); // newest first
        assertEquals(0, db.getLogs("2025-01-01", "2025-12-31", "").size());

        // Answering an existing key changes its result in place, so the row count stays at three.
        db.updateLogResult(log("k2", "2026-02-10"), "k2", 1);
        assertEquals(1, db.getLogs("2026-02-10", "2026-02-10", "").get(0).getResult());
        assertEquals(3, db.getLogs("", "", "all").size());

        db.updateLogResult(log("k4", "2026-04-01"), "k4", 0); // no row with this key: inserted
        ArrayList<LogEntry> april = db.getLogs("2026-04-01", "2026-04-01", "");
        assertEquals(1, april.size());
        assertEquals(0, april.get(0).getResult());
    }

    @Test
    public void upgradeFromVersionOneMigratesTheCredentialAndLogs() {
        // Version one kept the user, app id and pi URL in these shared-preference keys.
        context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit()
                .putString("usrName", "carol").putString("AppId", "9").putString("org_name", "Org")
                .putString("app_name", "VPN").putString("li", "lic").putString("pi", "http://x/ip").commit();
        // The file is opened under the name the helper uses, so the helper finds it and upgrades
        // it.
        SQLiteDatabase old = context.openOrCreateDatabase("AuthPush", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE credentials(pass TEXT, key TEXT, app_ip TEXT, app_port TEXT, push_ip TEXT,"
                + " push_port TEXT, secure_flag INTEGER, seed TEXT, counter INTEGER, uname TEXT)");
        old.execSQL("INSERT INTO credentials VALUES ('pw', 'pub', '10.0.0.9', '80', 'p', '5222', 0, 'c2VlZDM=', 30, 'carol')");
        createLogTable(old);
        // Setting version 1 and closing means the helper's first open sees an older schema and
        // runs the upgrade.
        old.setVersion(1);
        old.close();

        AuthDatabaseHelper db = AuthDatabaseHelper.getInstance(context);
        AccountItem migrated = db.getCurrentCredential();
        assertEquals("c2VlZDM=", migrated.getSeed());
        assertNotEquals("c2VlZDM=", rawSeed(migrated.getAutoId()));
        assertEquals("carol", migrated.getUsrName());
        // The app id and pi URL exist only in the preferences, so these checks show that the
        // migration reads them. The c value matches the old counter column.
        assertEquals("9", migrated.getAppId());
        assertEquals("10.0.0.9", migrated.getAppIp());
        assertEquals("30", migrated.getC());
        assertEquals("http://x/ip", migrated.getPi());
        // The single log row written by createLogTable survives the upgrade.
        assertEquals(1, db.getLogs("", "", "all").size());
    }

    @Test
    public void upgradeFromVersionTwoEncryptsEachSeedOnce() {
        SQLiteDatabase old = context.openOrCreateDatabase("AuthPush", Context.MODE_PRIVATE, null);
        // The helper's own table definition gives the version-two layout, and the seeds are
        // inserted unencrypted.
        old.execSQL(new AuthDatabaseHelper(context).credentialsTableSql);
        for (String user : new String[]{"dave", "erin"}) {
            old.execSQL("INSERT INTO credentials (appIp, appPort, counter, usrName, appId, c, seed, secureFlag)"
                    + " VALUES ('10.0.0.1', '80', 30, ?, '3', '30', ?, '0')", new Object[]{user, "c2VlZF8" + user});
        }
        createLogTable(old);
        old.setVersion(2);
        old.close();

        ArrayList<AccountItem> all = AuthDatabaseHelper.getInstance(context).getAllCredentials();
        assertEquals(2, all.size());
        // Getting back exactly the inserted strings shows that the upgrade encrypted each seed
        // only once.
        assertEquals("c2VlZF8dave", all.get(0).getSeed());
        assertEquals("c2VlZF8erin", all.get(1).getSeed());
        assertEquals(1, AuthDatabaseHelper.getInstance(context).getLogs("", "", "all").size());
    }

    /**
     * Creates the old log table with one answered row, so that both upgrade tests can check that
     * logs are carried over.
     */
    private static void createLogTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE logDetails(id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, application_name TEXT,"
                + " organization TEXT, datetime DATETIME DEFAULT CURRENT_TIMESTAMP, ipaddress TEXT, ran_key TEXT, app_id TEXT,"
                + " location TEXT, result INTEGER, format_date TEXT, push_query TEXT, time_stamp INTEGER)");
        db.execSQL("INSERT INTO logDetails (user_name, ran_key, result, format_date) VALUES ('u', 'k', 1, '2025-01-01')");
    }
}
