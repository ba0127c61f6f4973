package app.renmevel;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import crypto.AesCipher;

/**
 * Fingerprints of certificate keys, compared by ApiClient.postVerified. Each fingerprint is kept
 * once computed.
 */
public class CertUtils {

    private static final Map<String, String> fingerprints = new HashMap<>();

    /**
     * Starts afresh: forgets the kept fingerprints (called when memory runs low).
     */
    public static synchronized void init(Context context) {
        fingerprints.clear();
    }

    /**
     * SHA-256 of the key's text as hex; null when it cannot be computed.
     */
    public static synchronized String fingerprint(String keyText) {
        String fingerprint = fingerprints.get(keyText);
        if (fingerprint == null) {
            try {
                fingerprint = AesCipher.hash(keyText);
                fingerprints.put(keyText, fingerprint);
            } catch (NoSuchAlgorithmException e) {
                if (AppConfig.debug)
                    e.printStackTrace();
            }
        }
        return fingerprint;
    }
}
