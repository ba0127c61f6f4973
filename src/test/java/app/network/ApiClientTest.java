/*
 * Checks that ApiClient posts over HTTPS only to a server presenting the bundled certificate, even
 * when the JVM has been made to trust another one. Each lookup starts a local auth server on a
 * given key store and posts a licence key to its /ip path. It then returns the response body or
 * the client's failure text.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import authserver.AuthServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import testutil.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * The server's start returns the port that the request URL then uses, and the server is
     * stopped in every case.
     */
    private static String lookup(Path keyStore) throws Exception {
        AuthServer server = new AuthServer(Paths.get("stubs/authserver/licences.tsv"));
        int port = server.start(0, keyStore, "changeit".toCharArray());
        // The JVM-wide default factory is saved so that the finally block can restore it. Without
        // that, trust granted for one key store would carry into the next lookup and into later
        // tests.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            StandIn.trust(keyStore); // the test's set-up: the JVM trusts this server
            Context context = RuntimeEnvironment.getApplication();
            return ApiClient.getInstance().post(context, "https://127.0.0.1:" + port + "/ip",
                    new JSONObject().put("licenseKey", "LIC-1001-ALICE"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.stop();
        }
    }

    @Test
    public void httpsPostsOnlyToTheServerOfTheBundledCertificate() throws Exception {
        assertEquals("{\"query\":\"127.0.0.1\"}", lookup(Paths.get("stubs/authserver/server.p12")));
        assertTrue(ShadowLog.getLogsForTag("params").isEmpty()); // the posted licence key is not logged
        // The JVM trusts this key store too, yet the post fails, so the client checks the server's
        // certificate itself rather than relying on the default trust.
        assertEquals("Failed to Connect", lookup(Paths.get("src/test/data/other.p12")));
    }
}
