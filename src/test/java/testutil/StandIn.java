package testutil;

import android.content.Context;
import app.codec.ResponseDecoder;
import app.network.ApiClient;
import app.renmevel.RsaCipher;
import auth.store.AuthDatabaseHelper;
import authserver.AuthServer;
import com.galsavo.authshield.app.MyApplication;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import model.AccountItem;
import org.json.JSONObject;

/** The auth server stand-in, started in-process on 127.0.0.1. */
public final class StandIn {

    public final AuthServer server;
    public final int port;
    private final boolean https;
    /**
     * The JVM default context as it was before trust replaced it; it is set only for HTTPS and is
     * what stop restores.
     */
    private SSLContext trustedBefore;

    private StandIn(boolean https) throws Exception {
        this.https = https;
        server = new AuthServer(Paths.get("stubs/authserver/licences.tsv"));
        // Port 0 lets AuthServer pick a free port, and the port it actually bound is kept for
        // every URL and QR below. A null key store gives plain HTTP.
        port = server.start(0, https ? Paths.get("stubs/authserver/server.p12") : null, "changeit".toCharArray());
        if (https) {
            // Captured before trust overwrites the default, otherwise stop would have nothing to
            // restore.
            trustedBefore = SSLContext.getDefault();
            trust(Paths.get("stubs/authserver/server.p12"));
        }
    }

    /** The test's set-up for HTTPS: the JVM trusts the certificate of this key store. */
    public static void trust(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        // Both are set because HttpsURLConnection keeps its own default socket factory, apart from
        // SSLContext.getDefault.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public static StandIn start() throws Exception {
        return new StandIn(false);
    }

    public static StandIn startHttps() throws Exception {
        return new StandIn(true);
    }

    public String activationQr(String licence) {
        // Protocol code 1 marks HTTPS and 0 HTTP in the QR; the host is always loopback.
        return AuthServer.activationQr(server.licence(licence), "127.0.0.1", port, https ? 1 : 0);
    }

    /**
     * Activates a licence for this device over the app's protocol and stores the credential as
     * LicenseFragment's activation does.
     */
    public AccountItem activate(Context context, String licenceKey) throws Exception {
        AuthServer.Licence licence = server.licence(licenceKey);
        // keys[1] is sent as privateKey, and AuthServer keeps it to decrypt this device's later
        // challenges; keys[0] goes into the stored credential.
        String[] keys = new RsaCipher().generateKeyPair();
        String deviceId = MyApplication.getInstance().getDeviceId(context);
        String url = (https ? "https" : "http") + "://127.0.0.1:" + port + "/mfid/requestSession_activatePushTokenNew.action?acti_code="
                + licenceKey + "&privateKey=" + URLEncoder.encode(keys[1], "UTF-8") + "&deviceId=" + deviceId
                + "&appId=" + licence.appId + "&username=" + licence.user + "&smsOTPFlag=false";
        // AuthServer URL-encodes activation answers, hence the decode. A refusal comes back as
        // plain text, so JSONObject throws here rather than storing a bad credential.
        JSONObject answer = new JSONObject(ResponseDecoder.decode(https ? ApiClient.getInstance().post(context, url, null)
                : ApiClient.getInstance().postForm(context, url, null)));
        AccountItem item = Fixtures.credential("127.0.0.1", String.valueOf(port), licence.user, licence.appId, licence.seed, keys[0]);
        if (https) {
            item.setSecureFlag("1");
            item.setSecureFlagInt(1);
            item.setPi("https://127.0.0.1:" + port + "/ip");
        }
        item.setOrganisation(licence.organisation);
        item.setApplication(licence.appName);
        item.setC(licence.timeStep);
        // timeStep must be numeric text, or parseInt throws NumberFormatException.
        item.setCounter(Integer.parseInt(licence.timeStep));
        item.setUserXml(answer.getString("User"));
        item.setPassWd(answer.getString("Password"));
        item.setDevice(answer.getString("Device"));
        AuthDatabaseHelper db = AuthDatabaseHelper.getInstance(context);
        db.insertCredential(context, item);
        ArrayList<AccountItem> all = db.getAllCredentials();
        // Returns the last element that getAllCredentials reads back from the database, not item
        // itself.
        return all.get(all.size() - 1);
    }

    public void stop() throws Exception {
        server.stop();
        if (https) {
            SSLContext.setDefault(trustedBefore);
            HttpsURLConnection.setDefaultSSLSocketFactory(trustedBefore.getSocketFactory());
        }
    }
}
