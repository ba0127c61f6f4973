/*
 * Turns Glide keys into hex SHA-256 strings for use as disk cache names, and keeps up to 1000
 * recent results in an LRU cache.
 */
package app.imagecache;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.bumptech.glide.util.Util;

import com.bumptech.glide.util.LruCache;

import com.bumptech.glide.load.Key;

class SafeKeyGenerator {
    private final LruCache<Key, String> safeKeyCache = new LruCache<>(1000);

    public String getSafeKey(Key key) {
        String safeKey;
        synchronized (safeKeyCache) {
            safeKey = safeKeyCache.get(key);
        }
        // On a miss the digest is computed outside the lock, so concurrent callers may both hash
        // the same key. Each then stores the same string.
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            synchronized (safeKeyCache) {
                safeKeyCache.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
