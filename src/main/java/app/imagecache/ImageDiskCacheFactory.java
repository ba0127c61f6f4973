/*
 * Supplies a Glide disk LRU cache factory whose directory is worked out from the app cache
 * directory each time it is requested.
 */
package app.imagecache;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

import java.io.File;

public final class ImageDiskCacheFactory extends DiskLruCacheFactory {
    public ImageDiskCacheFactory(final Context context) {
        // Default subdirectory image_manager_disk_cache, capped at 250 * 1024 * 1024 = 262,144,000
        // bytes.
        this(context, "image_manager_disk_cache", 250 * 1024 * 1024);
    }
    public ImageDiskCacheFactory(final Context context, final String directoryName, int diskCacheSize) {
        super(new CacheDirectoryGetter() {
            @Override
            public File getCacheDirectory() {
                final File cacheDirectory = context.getCacheDir();
                // If there is no cache directory the result is null, and a null directoryName uses
                // the cache directory itself.
                if (cacheDirectory == null)
                    return null;

                if (directoryName != null)
                    return new File(cacheDirectory, directoryName);

                return cacheDirectory;
            }
        }, diskCacheSize);
    }
}
