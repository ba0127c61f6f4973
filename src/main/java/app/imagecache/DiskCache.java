/*
 * Contract for a file cache keyed by Glide keys: look up a file, fill one through a Writer, or
 * delete it.
 */
package app.imagecache;

import com.bumptech.glide.load.Key;

import java.io.File;

public interface DiskCache {
    interface Writer {
        boolean write(File file);
    }

    interface DiskCacheFactory {
        DiskCache build();
    }
    File get(Key key);

    void put(Key key, Writer writer);

    void delete(Key key);

}
