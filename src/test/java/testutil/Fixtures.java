/*
 * Builds the data the tests share: the Base64 seed, sign-in request JSON strings, and AccountItem
 * objects filled in as an activation stores them.
 */
package testutil;

import android.util.Base64;

import model.AccountItem;
import org.json.JSONException;
import org.json.JSONObject;

/** Credentials as an activation stores them. */
public final class Fixtures {

    /** The RFC 6238 test key "12345678901234567890", as a QR carries it (Base64). */
    public static final String RFC_SEED = Base64.encodeToString("12345678901234567890".getBytes(), Base64.NO_WRAP);

    /**
     * Only static members, so the class is not instantiated.
     */
    private Fixtures() {
    }

    /** A sign-in request as the server pushes it; extraSecurity null for a plain one. */
    public static String request(String extraSecurity) throws JSONException {
        // String concatenation turns a null extraSecurity into "key-null", the key the log test
        // expects.
        JSONObject json = new JSONObject().put("User", "alice").put("Organization", "Example Org").put("IP", "203.0.113.9")
                .put("appId", "7").put("city", "Pune").put("country", "India").put("Date", "Dec 17, 2026")
                .put("AppName", "Mail").put("Key", "key-" + extraSecurity);
        // The extraSecurity field is added only when a value is given, so a plain request has no
        // such key.
        return (extraSecurity == null ? json : json.put("extraSecurity", extraSecurity)).toString();
    }

    /**
     * Host and port feed both the app address and the Pi URL; the public key is stored as given.
     */
    public static AccountItem credential(String host, String port, String user, String appId, String seed, String publicKey) {
        AccountItem item = new AccountItem();
        item.setLicenseKey("");
        item.setAppIp(host);
        item.setAppPort(port);
        item.setSecureFlag("0");
        item.setSecureFlagInt(0);
        item.setDomainName("corp");
        item.setUsrName(user);
        item.setOrganisation("Example Org");
        item.setApplication("Mail");
        item.setDevice("android_device01");
        // The counter is set both as the string "30" and as the int 30, just as the secure flag is
        // set as "0" and 0.
        item.setC("30");
        item.setCounter(30);
        item.setSeed(seed);
        item.setAppId(appId);
        item.setPi("http://" + host + ":" + port + "/ip");
        item.setUserXml(user + "@example.org");
        item.setPassWd("pw");
        item.setPublicKey(publicKey);
        // A zero NTP offset leaves the device clock unadjusted.
        item.setNtpOffset(0L);
        return item;
    }
}
