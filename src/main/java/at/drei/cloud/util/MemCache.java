package at.drei.cloud.util;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public class MemCache {
    private final LruCache<Long, BitmapDrawable> mMemoryCache;

    public MemCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // The budget and sizeOf must use the same unit (kilobytes). A bitmap under 1 KB counts as
        // 0.
        mMemoryCache = new LruCache<Long, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(Long key, BitmapDrawable bitmap) {

                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /////// MEMORY CACHE ///////
    public void addBitmapToMemoryCache(Long key, BitmapDrawable drawable) {
        // An existing entry is kept rather than replaced. The lookup also marks that entry as
        // recently used.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, drawable);
        }
    }

    public BitmapDrawable getBitmapFromMemCache(Long key) {
        return mMemoryCache.get(key);
    }

}
