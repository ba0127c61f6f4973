/*
 * Stores authentication accounts and an activity log in a SQLite database named "AuthPush" at
 * schema version 3, with two tables: credentials and logDetails. Seeds are AES-encrypted under a
 * string resource key by insertCredential, updateCredential and migrateCredentials, and decrypted
 * by getAllCredentials. Upgrades rebuild each table by renaming the old one to a temp name,
 * recreating it from the current definition, copying rows across and dropping the temp table. The
 * migration helpers work on the database handle passed into onUpgrade and leave it open. The
 * public methods open a database through the helper themselves. A few preference getters read
 * values from "My_Pref" that fill in fields when a pre-version-2 row is migrated.
 */
package auth.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.renmevel.AppConfig;
import app.renmevel.Logger;

import model.AccountItem;
import model.LogEntry;

import crypto.AesCipher;

import java.util.ArrayList;

public class AuthDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built in the constructor and shared by onCreate and both upgrade steps. Its column order
     * fixes the positions that readAllCredentials and getAllCredentials read by index: autoid is 0
     * and domainname is 24, so adding or reordering columns here means changing those readers as
     * well.
     */
    String credentialsTableSql;

    /**
     * Holds whatever getCurrentCredential last found; it is reassigned, possibly to null, on every
     * call.
     */
    private AccountItem currentCredential;

    /**
     * Static and overwritten by every constructor and getInstance call, so the most recently built
     * helper's context is the one updateCredential, getAllCredentials and migrateCredentials use
     * to look up the key resource.
     */
    public static Context appContext;

    /**
     * Replaced with a new helper on each getInstance call rather than reused.
     */
    public static AuthDatabaseHelper instance;

    public Context context;

    /**
     * One name is used for the table definition and for every insert and update, so they cannot
     * drift apart. SQLite gives the declared type LONG numeric affinity, so whole-number offsets
     * are kept as integers.
     */
    private static String ntpOffsetColumn = "ntpoffset";

    public AuthDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares the stored schema version with 3 on the first
        // getWritableDatabase or getReadableDatabase call, then runs onCreate for a new file or
        // onUpgrade for an older one. The tables are not touched at construction time.
        super(context, "AuthPush", null, 3);
        credentialsTableSql = "CREATE TABLE credentials("
                + "autoid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "appIp TEXT," + "appPort TEXT," + "counter INTEGER,"
                + "passWd TEXT," + "publicKey TEXT," + "pushIp TEXT,"
                + "pushPort TEXT," + "secureFlagint INTEGER,"
                + "usrName TEXT," + "appId TEXT," + "application TEXT,"
                + "c TEXT," + "ipAddress TEXT," + "li TEXT,"
                + "licenseKey TEXT," + ntpOffsetColumn + " LONG,"
                + "organisation TEXT," + "pi TEXT," + "port TEXT,"
                + "secureFlag TEXT," + "seed TEXT," + "userxml TEXT,"
                + "device TEXT," + "domainname TEXT" + ");";
        this.context = context;
        appContext = context;
    }

    /**
     * Returns the long stored under "Offset", or 0 when it has never been written. It feeds the
     * ntp offset of a migrated legacy row.
     */
    public static Long getOffset(Context context) {
        SharedPreferences settings = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return settings.getLong("Offset", 0);
    }

    /**
     * Returns the stored organisation name, or an empty string when the key is absent. The other
     * string getters below follow the same pattern with their own keys.
     */
    public String getOrgName(Context context) {
        String org_name = "";
        SharedPreferences settings = context.getSharedPreferences("My_Pref", context.MODE_PRIVATE);
        if (!settings.getString("org_name", "").isEmpty())
            org_name = settings.getString("org_name", "");
        return org_name;
    }

    public String getPi(Context context) {
        String pi = "";
        SharedPreferences settings = context.getSharedPreferences("My_Pref", context.MODE_PRIVATE);
        if (!settings.getString("pi", "").isEmpty())
            pi = settings.getString("pi", "");
        return pi;
    }

    /**
     * Takes the first row returned by an unordered SELECT, so with several accounts the chosen one
     * is whichever row SQLite yields first. An empty table gives null.
     */
    public AccountItem getCurrentCredential() {

        ArrayList<AccountItem> credentials = getAllCredentials();
        if (credentials != null && credentials.size() > 0) {
            currentCredential = credentials.get(0);

        } else {
            currentCredential = null;
        }
        return currentCredential;
    }

    public String getUserName(Context context) {
        String userName = "";
        SharedPreferences settings = context.getSharedPreferences("My_Pref", context.MODE_PRIVATE);
        if (!settings.getString("usrName", "").isEmpty())
            userName = settings.getString("usrName", "");
        return userName;
    }


    /**
     * Always constructs a fresh helper, so two callers never share one instance through this
     * method.
     */
    public static AuthDatabaseHelper getInstance(Context context) {
        appContext = context;
        instance = new AuthDatabaseHelper(context);
        return instance;
    }

    /**
     * Reads "AppId". A missing or empty value yields an empty string, which
     * migrateLegacyCredential then stores as the row's appId.
     */
    public String getAppId(Context context) {
        String appId = "";
        SharedPreferences settings = context.getSharedPreferences("My_Pref", context.MODE_PRIVATE);
        if (!settings.getString("AppId", "").isEmpty())
            appId = settings.getString("AppId", "");
        return appId;
    }

    public String getAppName(Context context) {
        String app_name = "";
        SharedPreferences settings = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        if (!settings.getString("app_name", "").isEmpty())
            app_name = settings.getString("app_name", "");
        return app_name;
    }

    /**
     * Reads the "li" key, which migrateLegacyCredential copies into the li column.
     */
    public String getLicense(Context context) {
        String license = "";
        SharedPreferences settings = context.getSharedPreferences("My_Pref", context.MODE_PRIVATE);
        if (!settings.getString("li", "").isEmpty())
            license = settings.getString("li", "");
        return license;
    }

    /**
     * Runs only when the database file does not yet exist. It creates both tables directly in
     * their version-3 form, so a fresh install never goes through the onUpgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //creating a logdetails and credentials table
        db.execSQL(credentialsTableSql);

        // The datetime column defaults to SQLite's CURRENT_TIMESTAMP, which is UTC text, but
        // insertLog always supplies its own value. The time_stamp column holds the insert time in
        // milliseconds.
        db.execSQL("CREATE TABLE logDetails("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "user_name TEXT,"
                + "application_name TEXT," + "organization TEXT,"
                + "datetime DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + "ipaddress TEXT," + "ran_key TEXT," + "app_id TEXT,"
                + "location TEXT," + "result INTEGER,"
                + "format_date TEXT," + "push_query TEXT," + "time_stamp INTEGER" + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The two blocks are independent ifs, so they run in sequence. A version-1 database passes
        // through both, while a version-2 database runs only the second. SQLiteOpenHelper wraps
        // onUpgrade in a transaction, so an exception thrown here rolls the whole upgrade back.
        if (oldVersion < 2) {
            // Renaming frees the credentials name for the new definition while keeping the old
            // rows, which readLegacyCredential reads from "temp" using the old snake_case column
            // names.
            db.execSQL("ALTER TABLE credentials RENAME TO temp;");
            db.execSQL(credentialsTableSql);
            // At most one legacy row survives, the last one the cursor returned.
            LegacyCredential legacyCredential = readLegacyCredential(db);

            if (legacyCredential != null) {
                migrateLegacyCredential(legacyCredential, db);
            }

            db.execSQL("DROP TABLE temp;");

            // logDetails is recreated with the same 13 columns. INSERT ... SELECT * copies by
            // position, so temp1 must have exactly that column count and order, or the statement
            // errors and the upgrade rolls back.
            db.execSQL("ALTER TABLE logDetails RENAME TO temp1;");
            db.execSQL("CREATE TABLE logDetails("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "user_name TEXT,"
                    + "application_name TEXT," + "organization TEXT,"
                    + "datetime DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    + "ipaddress TEXT," + "ran_key TEXT," + "app_id TEXT,"
                    + "location TEXT," + "result INTEGER,"
                    + "format_date TEXT," + "push_query TEXT," + "time_stamp INTEGER" + ");");
            db.execSQL("INSERT INTO logDetails SELECT * FROM temp1;");
            db.execSQL("DROP TABLE temp1;");
        }

        // Here the version-2 credentials table, including any row the first block just inserted,
        // becomes temp2. For a version-1 database, the legacy seed inserted unencrypted above is
        // encrypted by migrateCredentials on this pass.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE credentials RENAME TO temp2;");
            db.execSQL(credentialsTableSql);
            ArrayList<AccountItem> oldCredentials = readAllCredentials(db);
            // readAllCredentials returns an empty list rather than null when temp2 has no rows,
            // and in that case the loop inserts nothing.
            if (oldCredentials != null) {
                migrateCredentials(oldCredentials, db);
            }
            db.execSQL("DROP TABLE temp2;");

            // Same positional copy as the earlier log rebuild, now from temp3.
            db.execSQL("ALTER TABLE logDetails RENAME TO temp3;");
            db.execSQL("CREATE TABLE logDetails("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "user_name TEXT,"
                    + "application_name TEXT," + "organization TEXT,"
                    + "datetime DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    + "ipaddress TEXT," + "ran_key TEXT," + "app_id TEXT,"
                    + "location TEXT," + "result INTEGER,"
                    + "format_date TEXT," + "push_query TEXT," + "time_stamp INTEGER" + ");");
            db.execSQL("INSERT INTO logDetails SELECT * FROM temp3;");
            db.execSQL("DROP TABLE temp3;");
        }
    }


    /**
     * Builds one new-format account from a legacy row plus preference values. The user name comes
     * from the "usrName" preference, not the legacy uname column, and is written to both usrName
     * and userxml. The c and secureFlag fields are the text forms of counter and the flag: counter
     * 7 and flag 1 give "7" and "1". ipAddress and port copy appIp and appPort, while licenseKey
     * and domainName are empty strings. The seed is stored exactly as read, with no encryption at
     * this step.
     */
    public void migrateLegacyCredential(LegacyCredential legacyCredential, SQLiteDatabase db) {
        String userName = getUserName(context);
        String passWd = legacyCredential.getPass();
        String key = legacyCredential.getKey();
        String appIp = legacyCredential.getAppIp();
        String appPort = legacyCredential.getAppPort();
        String pushIp = legacyCredential.getPushIp();
        String pushPort = legacyCredential.getPushPort();
        int secureFlag = legacyCredential.getSecureFlag();
        String seed = legacyCredential.getSeed();
        int counter = legacyCredential.getCounter();
        // The device id comes from the application object; it is the same value migrateCredentials
        // assigns.
        String deviceId = MyApplication.getInstance().getDeviceId(context);
        String appId = getAppId(context);
        String org = getOrgName(context);
        String licence = getLicense(context);
        String pi = getPi(context);
        String application = getAppName(context);
        Long offset = getOffset(context);

        AccountItem newCredential = new AccountItem();

        newCredential.setAppIp(appIp);
        newCredential.setAppPort(appPort);
        newCredential.setCounter(counter);
        newCredential.setPassWd(passWd);
        newCredential.setPublicKey(key);
        newCredential.setPushIp(pushIp);
        newCredential.setPushPort(pushPort);
        newCredential.setSecureFlagInt(secureFlag);
        newCredential.setUsrName(userName);
        newCredential.setAppId(appId);
        newCredential.setUserXml(userName);

        newCredential.setApplication(application);
        newCredential.setC(counter + "");
        newCredential.setIpAddress(appIp);
        newCredential.setLi(licence);
        newCredential.setLicenseKey("");
        newCredential.setNtpOffset(offset);
        newCredential.setOrganisation(org);
        newCredential.setPi(pi);
        newCredential.setPort(appPort);
        newCredential.setSecureFlag(secureFlag + "");
        newCredential.setSeed(seed);
        newCredential.setDevice(deviceId);
        newCredential.setDomainName("");

        // Writes through the upgrade's own handle, because calling getWritableDatabase from inside
        // onUpgrade throws an IllegalStateException for the recursive open.
        insertCredentialInto(context, newCredential, db);

    }

    /**
     * Writes every column except autoid, which SQLite assigns. The seed is encrypted with the key
     * resource before it is stored, so pass the plaintext seed. The result only reflects whether
     * an exception was thrown; the row id returned by insert is not read.
     */
    public boolean insertCredential(Context context, AccountItem ele)
    {
        ContentValues initialValues;
        boolean bFlag = false;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            initialValues = new ContentValues();
            initialValues.put("appIp", ele.getAppIp());
            initialValues.put("appPort", ele.getAppPort());
            initialValues.put("counter", ele.getCounter());
            initialValues.put("passWd", ele.getPassWd());
            initialValues.put("publicKey", ele.getPublicKey());
            initialValues.put("pushIp", ele.getPushIp());
            initialValues.put("pushPort", ele.getPushPort());
            initialValues.put("secureFlagint", ele.getSecureFlagInt());
            initialValues.put("usrName", ele.getUsrName());
            initialValues.put("appId", ele.getAppId());
            initialValues.put("application", ele.getApplication());
            initialValues.put("c", ele.getC());
            initialValues.put("ipAddress", ele.getIpAddress());
            initialValues.put("li", ele.getLi());
            initialValues.put("licenseKey", ele.getLicenseKey());
            initialValues.put(ntpOffsetColumn, ele.getNtpOffset());
            initialValues.put("organisation", ele.getOrganisation());
            initialValues.put("pi", ele.getPi());
            initialValues.put("port", ele.getPort());
            initialValues.put("secureFlag", ele.getSecureFlag());
            // getAllCredentials decrypts with this same resource key, so both sides must keep
            // using it for seeds to round-trip.
            initialValues.put("seed", new AesCipher().encrypt(ele.getSeed(), context.getString(R.string.key)));
            initialValues.put("userxml", ele.getUserXml());
            initialValues.put("device", ele.getDevice());
            initialValues.put("domainname", ele.getDomainName());

            db.insert("credentials", null, initialValues);
            bFlag = true;
            db.close();
        }
        catch (Exception e)
        {
            if(AppConfig.debug)
                e.printStackTrace();
            bFlag = false;
        }
        return bFlag;
    }

    /**
     * Has the same column mapping as insertCredential, but stores the seed exactly as given and
     * never closes the database, because the caller owns the handle during onUpgrade. For
     * getAllCredentials to decrypt the seed later, the caller must pass it already encrypted, as
     * migrateCredentials does.
     */
    public boolean insertCredentialInto(Context context, AccountItem ele, SQLiteDatabase db)
    {
        ContentValues initialValues;
        boolean bFlag = false;
        try
        {
            initialValues = new ContentValues();
            initialValues.put("appIp", ele.getAppIp());
            initialValues.put("appPort", ele.getAppPort());
            initialValues.put("counter", ele.getCounter());
            initialValues.put("passWd", ele.getPassWd());
            initialValues.put("publicKey", ele.getPublicKey());
            initialValues.put("pushIp", ele.getPushIp());
            initialValues.put("pushPort", ele.getPushPort());
            initialValues.put("secureFlagint", ele.getSecureFlagInt());
            initialValues.put("usrName", ele.getUsrName());
            initialValues.put("appId", ele.getAppId());
            initialValues.put("application", ele.getApplication());
            initialValues.put("c", ele.getC());
            initialValues.put("ipAddress", ele.getIpAddress());
            initialValues.put("li", ele.getLi());
            initialValues.put("licenseKey", ele.getLicenseKey());
            initialValues.put(ntpOffsetColumn, ele.getNtpOffset());
            initialValues.put("organisation", ele.getOrganisation());
            initialValues.put("pi", ele.getPi());
            initialValues.put("port", ele.getPort());
            initialValues.put("secureFlag", ele.getSecureFlag());
            initialValues.put("seed", ele.getSeed());
            initialValues.put("userxml", ele.getUserXml());
            initialValues.put("device", ele.getDevice());
            initialValues.put("domainname", ele.getDomainName());

            db.insert("credentials", null, initialValues);
            bFlag = true;
        }
        catch (Exception e)
        {
            if(AppConfig.debug)
                e.printStackTrace();
            bFlag = false;
        }
        return bFlag;
    }

    /**
     * Overwrites every column of the row whose autoid equals autoId. It returns true only when at
     * least one row changed, so an unknown id gives false. The seed is re-encrypted from the item,
     * so the item must carry a plaintext seed, as items from getAllCredentials do.
     */
    public boolean updateCredential(AccountItem pCredential, int autoId) {
        ContentValues updatedValues;
        boolean Flag = false;
        try 
        {
            SQLiteDatabase db = this.getWritableDatabase();

            // This fallback opens the same file by name directly, without the helper's create and
            // upgrade callbacks.
            if (!db.isOpen()) {
                db = appContext.openOrCreateDatabase("AuthPush",
                        Context.MODE_PRIVATE, null);
            }

            updatedValues = new ContentValues();

            updatedValues.put("appIp", pCredential.getAppIp());
            updatedValues.put("appPort", pCredential.getAppPort());
            updatedValues.put("counter", pCredential.getCounter());
            updatedValues.put("passWd", pCredential.getPassWd());
            updatedValues.put("publicKey", pCredential.getPublicKey());
            updatedValues.put("pushIp", pCredential.getPushIp());
            updatedValues.put("pushPort", pCredential.getPushPort());
            updatedValues.put("secureFlagint", pCredential.getSecureFlagInt());
            updatedValues.put("usrName", pCredential.getUsrName());
            updatedValues.put("appId", pCredential.getAppId());
            updatedValues.put("application", pCredential.getApplication());
            updatedValues.put("c", pCredential.getC());
            updatedValues.put("ipAddress", pCredential.getIpAddress());
            updatedValues.put("li", pCredential.getLi());
            updatedValues.put("licenseKey", pCredential.getLicenseKey());
            updatedValues.put(ntpOffsetColumn, pCredential.getNtpOffset());
            updatedValues.put("organisation", pCredential.getOrganisation());
            updatedValues.put("pi", pCredential.getPi());
            updatedValues.put("port", pCredential.getPort());
            updatedValues.put("secureFlag", pCredential.getSecureFlag());
            updatedValues.put("seed", new AesCipher().encrypt(pCredential.getSeed(), appContext.getString(R.string.key)));
            updatedValues.put("userxml", pCredential.getUserXml());
            updatedValues.put("device", pCredential.getDevice());
            updatedValues.put("domainname", pCredential.getDomainName());

            // autoId is an int, so the concatenated where clause can only ever contain a number.
            int rowsAffectedId = db.update("credentials", updatedValues,
                    "autoid=" + autoId, null);

            if (rowsAffectedId > 0)
                Flag = true;

            Log.e("rowsEffected", rowsAffectedId + "");

            db.close();

        } catch (Exception e) {
            if(AppConfig.debug)
                e.printStackTrace();
        }

        return Flag;
    }

    /**
     * Deletes by the item's autoid, which getAllCredentials fills in. An id that matches no row
     * deletes nothing.
     */
    public void deleteCredential(AccountItem pAccountItem)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int autoId = pAccountItem.getAutoId();
        db.delete("credentials", "autoid=" + autoId, null);
        db.close();
    }


    /**
     * Binds 12 values in column order. String.valueOf turns a null field into the text "null".
     * time_stamp is taken from the clock at insert time rather than from the entry, and getLogs
     * with the "all" filter sorts by it. A failure is logged and returns false.
     */
    public boolean insertLog(LogEntry log) {
        SQLiteDatabase db = null;
        boolean isInsert = true;
        try {
            db = this.getWritableDatabase();

            // every value is bound as text, as the quoted literals were
            db.execSQL("INSERT INTO logDetails (user_name, application_name, organization, datetime, "
                    + "ipaddress, ran_key, app_id, location, result,format_date,push_query,time_stamp) "
                    + "Values (?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{String.valueOf(log.getUserName()), String.valueOf(log.getApplicationName()),
                            String.valueOf(log.getOrganization()), String.valueOf(log.getDateTime()),
                            String.valueOf(log.getIpAddress()), String.valueOf(log.getRanKey()),
                            String.valueOf(log.getAppId()), String.valueOf(log.getLocation()),
                            String.valueOf(log.getResult()), String.valueOf(log.getFormatDate()),
                            String.valueOf(log.getPushQuery()), String.valueOf(System.currentTimeMillis())});

        } catch (Exception e) {
            isInsert = false;
            Logger.logInfo(ContentValues.TAG,"insertLogs",e.getMessage());
        } finally {
            db.close();
        }
        return isInsert;
    }

    /**
     * Acts as an upsert keyed by ran_key. Every row carrying pRanKey gets the new result; if none
     * matched, the result is set on logEntry and it is inserted as a new row. For example, a key
     * not yet logged gives an update count of 0, which leads to one insertLog call. The database
     * is closed first, and insertLog opens its own connection.
     */
    public void updateLogResult(LogEntry logEntry, String pRanKey, int result) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues updatedValue = new ContentValues();
            updatedValue.put("result", result);
            int updatedColumn;
            updatedColumn = db.update("logDetails", updatedValue, "ran_key == ?", new String[]{pRanKey});
            Log.e(ContentValues.TAG,"updatedColumn "+ updatedColumn);
            db.close();
            if (updatedColumn == 0) {
                logEntry.setResult(result);
                insertLog(logEntry);
            }
        } catch (Exception e) {
            if(AppConfig.debug)
                e.printStackTrace();
        }
    }

    /**
     * Reads the pre-version-2 table that onUpgrade renamed to "temp", using its old column names.
     * It returns null when the table is empty or reading throws. The uname value is loaded, but
     * migrateLegacyCredential takes the user name from preferences instead.
     */
    public LegacyCredential readLegacyCredential(SQLiteDatabase db) {

        LegacyCredential legacyCredential = null;
        Cursor c = null;
        try {
            c = db.rawQuery("Select * from temp", null);
            if (c != null) {
                // the last row is only kept once the whole cursor has been read
                LegacyCredential lastRow = null;
                while (c.moveToNext()) {
                    lastRow = new LegacyCredential();
                    lastRow.setPass(c.getString(c.getColumnIndex("pass")));
                    lastRow.setKey(c.getString(c.getColumnIndex("key")));
                    lastRow.setAppIp(c.getString(c.getColumnIndex("app_ip")));
                    lastRow.setAppPort(c.getString(c.getColumnIndex("app_port")));
                    lastRow.setPushIp(c.getString(c.getColumnIndex("push_ip")));
                    lastRow.setPushPort(c.getString(c.getColumnIndex("push_port")));
                    lastRow.setSecureFlag(c.getInt(c.getColumnIndex("secure_flag")));
                    lastRow.setSeed(c.getString(c.getColumnIndex("seed")));
                    lastRow.setCounter(c.getInt(c.getColumnIndex("counter")));
                    lastRow.setUname(c.getString(c.getColumnIndex("uname")));
                }
                legacyCredential = lastRow;
            }
        } catch (Exception e) {
            if (AppConfig.debug)
                e.printStackTrace();
        } finally {
            try {
                c.close();
            } catch (Exception e) {
                if (AppConfig.debug)
                    e.printStackTrace();
            }
        }
        return legacyCredential;
    }

    /**
     * A filter equal to "all", in any letter case, ignores the dates and returns every row, newest
     * time_stamp first. Any other filter selects rows whose format_date lies between fromDate and
     * end inclusive, compared as text, newest datetime first. That range only behaves like a date
     * range if the stored strings sort in date order. No matching rows give an empty list.
     */
    public ArrayList<LogEntry> getLogs(String fromDate, String end, String filter) {
        ArrayList<LogEntry> logList = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
            logList = new ArrayList<>();

            if (filter.equalsIgnoreCase("all"))
                cursor = db.rawQuery("Select * from logDetails ORDER BY time_stamp DESC ", null);
            else
                cursor = db.rawQuery(
                        "Select * from logDetails where" + " format_date"
                                + " between ? AND ?"
                                + " ORDER BY "
                                + "datetime" + " DESC ",
                        new String[]{String.valueOf(fromDate), String.valueOf(end)});

            // The count check keeps moveToFirst and the loop away from an empty cursor.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LogEntry tempLog = new LogEntry();

                    tempLog.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                    tempLog.setApplicationName(cursor.getString(cursor.getColumnIndex("application_name")));
                    tempLog.setOrganization(cursor.getString(cursor.getColumnIndex("organization")));
                    tempLog.setDateTime(cursor.getString(cursor.getColumnIndex("datetime")));
                    tempLog.setIpAddress(cursor.getString(cursor.getColumnIndex("ipaddress")));
                    tempLog.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                    tempLog.setFormatDate(cursor.getString(cursor.getColumnIndex("format_date")));
                    tempLog.setResult(cursor.getInt(cursor.getColumnIndex("result")));
                    tempLog.setPushQuery(cursor.getString(cursor.getColumnIndex("push_query")));
                    // time_stamp is read as a long and handed to the entry as text.
                    tempLog.setTimeStamp(String.valueOf(cursor.getLong(cursor.getColumnIndex("time_stamp"))));
                    tempLog.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    tempLog.setRanKey(cursor.getString(cursor.getColumnIndex("ran_key")));
                    tempLog.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));

                    logList.add(tempLog);
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Logger.logInfo(ContentValues.TAG,"getLogsList",e.getMessage());
        } finally {
            cursor.close();
            db.close();
        }

        return logList;
    }

    /**
     * Reads temp2 by column position 0 to 24, which assumes the old table used the same column
     * order as credentialsTableSql. The handle belongs to onUpgrade, so only the cursor is closed.
     * The autoid read here is not written back by insertCredentialInto, so migrated rows receive
     * new ids.
     */
    public ArrayList<AccountItem> readAllCredentials(SQLiteDatabase db){
        ArrayList<AccountItem> accountItems = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM temp2",null);
        while (cursor.moveToNext()) {
            AccountItem tempAccount = new AccountItem();
            tempAccount.setAutoId(cursor.getInt(0));
            tempAccount.setAppIp(cursor.getString(1));
            tempAccount.setAppPort(cursor.getString(2));
            tempAccount.setCounter(cursor.getInt(3));
            tempAccount.setPassWd(cursor.getString(4));
            tempAccount.setPublicKey(cursor.getString(5));
            tempAccount.setPushIp(cursor.getString(6));
            tempAccount.setPushPort(cursor.getString(7));
            tempAccount.setSecureFlagInt(cursor.getInt(8));
            tempAccount.setUsrName(cursor.getString(9));
            tempAccount.setAppId(cursor.getString(10));
            tempAccount.setApplication(cursor.getString(11));
            tempAccount.setC(cursor.getString(12));
            tempAccount.setIpAddress(cursor.getString(13));
            tempAccount.setLi(cursor.getString(14));
            tempAccount.setLicenseKey(cursor.getString(15));
            tempAccount.setNtpOffset(cursor.getLong(16));
            tempAccount.setOrganisation(cursor.getString(17));
            tempAccount.setPi(cursor.getString(18));
            tempAccount.setPort(cursor.getString(19));
            tempAccount.setSecureFlag(cursor.getString(20));
            tempAccount.setSeed(cursor.getString(21));
            tempAccount.setUserXml(cursor.getString(22));
            tempAccount.setDevice(cursor.getString(23));
            tempAccount.setDomainName(cursor.getString(24));
            accountItems.add(tempAccount);
        }
        cursor.close();
        return accountItems;
    }

    /**
     * For each old row this encrypts the seed, derives the text and copy fields, and sets the
     * current device id before inserting. For example, counter 5 and secureFlagInt 1 become c "5"
     * and secureFlag "1", and userxml takes usrName. A row whose encryption or insert throws is
     * skipped, and the loop moves on to the next one.
     */
    private void migrateCredentials(ArrayList<AccountItem> oldCredentials, SQLiteDatabase db) {
        for (int i = 0; i < oldCredentials.size(); i++) {
            try {
                AccountItem account = oldCredentials.get(i);
                String seedEnc = new AesCipher().encrypt(account.getSeed(), context.getString(R.string.key));
                String deviceId = MyApplication.getInstance().getDeviceId(context);
                account.setUserXml(account.getUsrName());
                account.setC(account.getCounter() + "");
                account.setIpAddress(account.getAppIp());
                account.setPort(account.getAppPort());
                account.setSecureFlag(account.getSecureFlagInt() + "");
                account.setSeed(seedEnc);
                account.setDevice(deviceId);
                insertCredentialInto(appContext, account, db);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Reads every row by position, so indices must follow credentialsTableSql, and returns them in
     * no specified order. If decrypting a seed throws, that item keeps whatever seed AccountItem
     * starts with and the row is still returned. The database is closed on each call, so
     * getCurrentCredential opens and closes it as well.
     */
    public ArrayList<AccountItem> getAllCredentials() {
        ArrayList<AccountItem> accountItems = new ArrayList<AccountItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM credentials", null);
        while (cursor.moveToNext()) {
            AccountItem tempAccount = new AccountItem();
            tempAccount.setAutoId(cursor.getInt(0));
            tempAccount.setAppIp(cursor.getString(1));
            tempAccount.setAppPort(cursor.getString(2));
            tempAccount.setCounter(cursor.getInt(3));
            tempAccount.setPassWd(cursor.getString(4));
            tempAccount.setPublicKey(cursor.getString(5));
            tempAccount.setPushIp(cursor.getString(6));
            tempAccount.setPushPort(cursor.getString(7));
            tempAccount.setSecureFlagInt(cursor.getInt(8));
            tempAccount.setUsrName(cursor.getString(9));
            tempAccount.setAppId(cursor.getString(10));
            tempAccount.setApplication(cursor.getString(11));
            tempAccount.setC(cursor.getString(12));
            tempAccount.setIpAddress(cursor.getString(13));
            tempAccount.setLi(cursor.getString(14));
            tempAccount.setLicenseKey(cursor.getString(15));
            tempAccount.setNtpOffset(cursor.getLong(16));
            tempAccount.setOrganisation(cursor.getString(17));
            tempAccount.setPi(cursor.getString(18));
            tempAccount.setPort(cursor.getString(19));
            tempAccount.setSecureFlag(cursor.getString(20));
            try {
                // The key comes from the static appContext, so a helper must have been constructed
                // before this runs.
                String decSeed = new AesCipher().decrypt(cursor.getString(21), appContext.getString(R.string.key));
                tempAccount.setSeed(decSeed);
            } catch (Exception e) {

            }
            tempAccount.setUserXml(cursor.getString(22));
            tempAccount.setDevice(cursor.getString(23));
            tempAccount.setDomainName(cursor.getString(24));
            accountItems.add(tempAccount);
        }
        cursor.close();
        db.close();
        return accountItems;
    }

}
