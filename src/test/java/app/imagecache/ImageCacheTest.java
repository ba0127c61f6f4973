/*
 * Tests the image cache classes. The disk cache built by ImageDiskCacheFactory must store files in
 * one folder under the app cache directory. LruMemoryCache must evict by total size and trim by
 * memory level. SafeKeyGenerator must turn a key into the hex SHA-256 of its digest input. The two
 * helpers build small Key and Resource objects whose digest bytes and sizes the tests fully
 * control.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.util.Util;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    /**
     * The digest input is only the id's bytes, so the safe key for key("x") is the SHA-256 of "x",
     * which the last test relies on.
     */
    static Key key(String id) {
        return new Key() {
            @Override
            public void updateDiskCacheKey(MessageDigest digest) {
                digest.update(id.getBytes());
            }
        };
    }

    /**
     * get returns "r" followed by the size, so every size-4 resource reports "r4" to the removal
     * listener.
     */
    static Resource<String> resource(int size) {
        return new Resource<String>() {
            public String get() { return "r" + size; }
            public int getSize() { return size; }
            public void recycle() { }
        };
    }

    @Test
    public void diskCacheLivesInItsFolderUnderTheCacheDir() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DiskCache cache = new ImageDiskCacheFactory(context).build();
        Key key = key("profile");
        // The writer puts one byte (42) into the file and returns true, so the entry is stored
        // with a length of 1.
        cache.put(key, file -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(42);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        File stored = cache.get(key);
        assertEquals(new File(context.getCacheDir(), "image_manager_disk_cache"), stored.getParentFile());
        assertEquals(1, stored.length());
    }

    @Test
    public void memoryCacheEvictsToTheListenerAndTrimsByLevel() {
        // Maximum size 10, counted in getSize units, so two resources of size 4 fit and a third
        // does not.
        LruMemoryCache cache = new LruMemoryCache(10);
        List<Object> removed = new ArrayList<>();
        cache.setResourceRemovedListener(r -> removed.add(r.get()));
        cache.put(key("a"), resource(4));
        cache.put(key("b"), resource(4));
        // Sizes add to 4, then 8, then 12. 12 > 10, so "a" is evicted and the size drops back to
        // 8.
        cache.put(key("c"), resource(4)); // 12 > 10: the oldest goes
        assertEquals(List.of("r4"), removed);

        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // below BACKGROUND: nothing
        assertEquals(8, cache.getCurrentSize());
        // The target is 5. 8 is over it, so one more size-4 resource goes and 4 remains, which is
        // at most 5.
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND); // down to half of 10
        assertEquals(4, cache.getCurrentSize());
        // At this level everything is evicted, so the size is 0 and the listener has now seen all
        // three resources.
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals(0, cache.getCurrentSize());
        assertEquals(3, removed.size());
        // The cache is empty at this point, so remove returns null.
        assertNull(cache.remove(key("c")));
    }

    @Test
    public void safeKeyIsTheSha256OfTheKey() throws Exception {
        Key key = key("x");
        // The expected value is computed independently: the SHA-256 of the same bytes the key
        // feeds its digest, hex-encoded by Glide's Util.
        String expected = Util.sha256BytesToHex(MessageDigest.getInstance("SHA-256").digest("x".getBytes()));
        SafeKeyGenerator generator = new SafeKeyGenerator();
        assertEquals(expected, generator.getSafeKey(key));
        // 64 lowercase hex characters, which is the 32 bytes of a SHA-256 digest.
        assertTrue(expected.matches("[0-9a-f]{64}"));
        // A second call for the same key must give the same string.
        assertEquals(expected, generator.getSafeKey(key));
    }
}
