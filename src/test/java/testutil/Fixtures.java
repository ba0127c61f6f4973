package testutil;

import android.util.Base64;

import model.AccountItem;

/** Credentials as an activation stores them. */
public final class Fixtures {

    /** The RFC 6238 test key "12345678901234567890", as a QR carries it (Base64). */
    public static final String RFC_SEED = Base64.encodeToString("12345678901234567890".getBytes(), Base64.NO_WRAP);

    private Fixtures() {
    }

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
        item.setC("30");
        item.setCounter(30);
        item.setSeed(seed);
        item.setAppId(appId);
        item.setPi("http://" + host + ":" + port + "/ip");
        item.setUserXml(user + "@example.org");
        item.setPassWd("pw");
        item.setPublicKey(publicKey);
        item.setNtpOffset(0L);
        return item;
    }
}
