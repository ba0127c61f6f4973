package testutil;

import android.content.Context;
import app.codec.ResponseDecoder;
import app.network.ApiClient;
import app.renmevel.RsaCipher;
import auth.store.AuthDatabaseHelper;
import authserver.AuthServer;
import com.galsavo.authshield.app.MyApplication;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import model.AccountItem;
import org.json.JSONObject;

/** The auth server stand-in, started in-process on 127.0.0.1. */
public final class StandIn {

    public final AuthServer server;
    public final int port;

    private StandIn(boolean https) throws Exception {
        server = new AuthServer(Paths.get("stubs/authserver/licences.tsv"));
        port = server.start(0, https ? Paths.get("stubs/authserver/server.p12") : null, "changeit".toCharArray());
    }

    public static StandIn start() throws Exception {
        return new StandIn(false);
    }

    public static StandIn startHttps() throws Exception {
        return new StandIn(true);
    }

    public String activationQr(String licence) {
        return AuthServer.activationQr(server.licence(licence), "127.0.0.1", port, 0);
    }

    /**
     * Activates a licence for this device over the app's protocol and stores the credential as
     * LicenseFragment's activation does.
     */
    public AccountItem activate(Context context, String licenceKey) throws Exception {
        AuthServer.Licence licence = server.licence(licenceKey);
        String[] keys = new RsaCipher().generateKeyPair();
        String deviceId = MyApplication.getInstance().getDeviceId(context);
        String url = "http://127.0.0.1:" + port + "/mfid/requestSession_activatePushTokenNew.action?acti_code="
                + licenceKey + "&privateKey=" + URLEncoder.encode(keys[1], "UTF-8") + "&deviceId=" + deviceId
                + "&appId=" + licence.appId + "&username=" + licence.user + "&smsOTPFlag=false";
        JSONObject answer = new JSONObject(ResponseDecoder.decode(ApiClient.getInstance().postForm(context, url, null)));
        AccountItem item = Fixtures.credential("127.0.0.1", String.valueOf(port), licence.user, licence.appId, licence.seed, keys[0]);
        item.setOrganisation(licence.organisation);
        item.setApplication(licence.appName);
        item.setC(licence.timeStep);
        item.setCounter(Integer.parseInt(licence.timeStep));
        item.setUserXml(answer.getString("User"));
        item.setPassWd(answer.getString("Password"));
        item.setDevice(answer.getString("Device"));
        AuthDatabaseHelper db = AuthDatabaseHelper.getInstance(context);
        db.insertCredential(context, item);
        ArrayList<AccountItem> all = db.getAllCredentials();
        return all.get(all.size() - 1);
    }

    public void stop() {
        server.stop();
    }
}
