package app.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import authserver.AuthServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** The test's set-up: the JVM trusts the certificate of this key store. */
    private static void trust(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static String lookup(Path keyStore) throws Exception {
        AuthServer server = new AuthServer(Paths.get("stubs/authserver/licences.tsv"));
        int port = server.start(0, keyStore, "changeit".toCharArray());
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            trust(keyStore);
            Context context = RuntimeEnvironment.getApplication();
            return ApiClient.getInstance().post(context, "https://127.0.0.1:" + port + "/ip", null);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.stop();
        }
    }

    @Test
    public void httpsPostsOnlyToTheServerOfTheBundledCertificate() throws Exception {
        assertEquals("{\"query\":\"127.0.0.1\"}", lookup(Paths.get("stubs/authserver/server.p12")));
        assertEquals("Failed to Connect", lookup(Paths.get("src/test/data/other.p12")));
    }
}
