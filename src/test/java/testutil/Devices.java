package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import keystore.AndroidKeyStoreProvider;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone's network as Robolectric's shadows report it, and waiting for the app's threads. */
public final class Devices {

    private Devices() {
    }

    /** Connected to Wi-Fi "HomeNet", the adapter holding this address ("0.0.0.0": none). */
    public static void onWifi(Context context, String address) throws Exception {
        network(context, ConnectivityManager.TYPE_WIFI);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(info).setSSID("\"HomeNet\"");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Connected through the given network type only; -1: no network at all. */
    public static void network(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        if (type < 0) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * A fingerprint sensor with one enrolled finger, a secure lock screen and the key store
     * stand-in; the returned shadow answers scans.
     */
    public static ShadowFingerprintManager fingerSensor(Application context) {
        shadowOf(context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        AndroidKeyStoreProvider.install();
        return sensor;
    }

    private static ProxySelector systemProxies;

    /**
     * Records each address the app connects to, query included: the JVM asks the default
     * ProxySelector before each connection. Changes nothing of where a request goes.
     */
    public static List<URI> recordAddresses() {
        List<URI> asked = new CopyOnWriteArrayList<>();
        systemProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return asked;
    }

    /** Ends recordAddresses, if it ran. */
    public static void stopRecording() {
        if (systemProxies != null) {
            ProxySelector.setDefault(systemProxies);
            systemProxies = null;
        }
    }

    /** Runs the main looper until the condition holds (the app's threads answer there). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
