/*
 * Contract for an in-memory cache of Glide resources that can be cleared, trimmed by
 * memory-pressure level, and report removed resources to a listener.
 */
package app.imagecache;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.load.engine.Resource;

public interface MemoryCache {
    void clearMemory();
    void trimMemory(int level);
    Resource<?> remove(Key key);
    Resource<?> put(Key key, Resource<?> resource);
    void setResourceRemovedListener(ResourceRemovedListener listener);
    interface ResourceRemovedListener {
        void onResourceRemoved(Resource<?> removed);
    }
}
