/*
 * Keeps Glide resources in memory, weighs each by its own getSize, and passes each evicted
 * resource to an optional listener.
 */
package app.imagecache;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;

import com.bumptech.glide.util.LruCache;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.load.engine.Resource;

public class LruMemoryCache extends LruCache<Key, Resource<?>> implements MemoryCache {
    private ResourceRemovedListener listener;

    public LruMemoryCache(int memorySize){
        super(memorySize);
    }
    @SuppressLint("InlinedApi")
    @Override
    public void trimMemory(int level) {
        // TRIM_MEMORY_MODERATE and above empties the cache, and BACKGROUND up to that halves it,
        // so a limit of 100 MB trims to 50 MB. Lower levels change nothing.
        if(level>=ComponentCallbacks2.TRIM_MEMORY_MODERATE){
            clearMemory();
        }else if (level>=ComponentCallbacks2.TRIM_MEMORY_BACKGROUND){
            trimToSize(getMaxSize()/2);
        }
    }

    @Override
    public void setResourceRemovedListener(ResourceRemovedListener listener) {
        this.listener=listener;
    }

    @Override
    protected int getSize(Resource<?> resourceWrapper) {
        return resourceWrapper.getSize();
    }

    @Override
    protected void onItemEvicted(Key key, Resource<?> value) {
        // A local copy means the null check and the call use the same reference even if
        // setResourceRemovedListener runs meanwhile.
        ResourceRemovedListener listener = this.listener;
        if (listener != null) {
            listener.onResourceRemoved(value);
        }
    }
}
