package com.samsung.android.app.memo.control.core.sync;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Process-wide bitmap cache held in memory only, with sizes counted in kilobytes.
 */
public class ImageCache {

    /**
     * Default memory cache size in kilobytes
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 10; // 10MB

    /**
     * Default memory cache enabled
     */
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;

    /**
     * Held only while init builds the cache. The other methods read mMemoryCache without it.
     */
    private final Object mDiskCacheLock = new Object();

    private LruCache<String, Bitmap> mMemoryCache;

    static ImageCache imageCache = null;

    /**
     * Get {@link ImageCache} instance
     */
    public static ImageCache findOrCreateCache(ImageCacheParams mCacheParams) {
        // The parameters are used only when the instance is first created; later calls return that
        // instance and ignore their argument.
        if (imageCache == null) {
            imageCache = new ImageCache(mCacheParams);
        }
        return imageCache;
    }

    /**
     * Create a new ImageCache object using the specified parameters.
     *
     * @param cacheParams The cache parameters to use to initialize the cache
     */
    public ImageCache(ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Initialize the cache, providing all parameters.
     *
     * @param cacheParams The cache parameters to initialize the cache
     */
    private void init(ImageCacheParams cacheParams) {
        synchronized (mDiskCacheLock) {
            // Set up memory cache
            if (cacheParams.memoryCacheEnabled) {
                // The maximum size is in kilobytes, matching sizeOf below. If the cache is
                // disabled, mMemoryCache stays null and every operation becomes a no-op.
                mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
                    /**
                     * Measure item size in kilobytes rather than units which is more
                     * practical for a bitmap cache
                     */
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        final int bitmapSize = getBitmapSize(bitmap) / 1024;
                        // Bitmaps under 1 KB count as 1 so every entry weighs on the limit; a
                        // 500-byte bitmap counts as 1.
                        return bitmapSize == 0 ? 1 : bitmapSize;
                    }
                };
            }
        }
    }

    /**
     * Adds a bitmap to the memory cache.
     *
     * @param data   Unique identifier for the bitmap to store
     * @param bitmap The bitmap to store
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {
        // LruCache rejects null keys and values, so these are ignored here.
        if (data == null || bitmap == null) {
            return;
        }

        // Add to memory cache
        if (mMemoryCache != null && mMemoryCache.get(data) == null) {
            mMemoryCache.put(data, bitmap);
        }
    }

    /**
     * Removes a bitmap from the memory cache.
     *
     * @param data Unique identifier for the bitmap to remove
     */
    public void removeBitmapFromCache(String data) {
        if (data == null) {
            return;
        }

        // Remove from memory cache
        if (mMemoryCache != null) {
            mMemoryCache.remove(data);
        }
    }

    /**
     * Get from memory cache.
     *
     * @param data Unique identifier for which item to get
     * @return The bitmap if found in cache, null otherwise
     */
    public Bitmap getBitmapFromMemCache(String data) {
        if (mMemoryCache != null) {
            final Bitmap memBitmap = mMemoryCache.get(data);
            if (memBitmap != null) {
                return memBitmap;
            }
        }
        return null;
    }

    /**
     * Evicts all entries from the memory cache.
     */
    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Get the size in bytes of a bitmap.
     *
     * @param bitmap the bitmap to measure
     * @return size in bytes
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class ImageCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;

        /**
         * Sets the memory cache size based on a percentage of the max available memory.
         * Eg. setting percent to 0.2 would set the memory cache to 20% of the app's
         * available memory.
         *
         * @param percent Percent of app's memory to use for cache
         */
        public void setMemCacheSizePercent(float percent) {
            // Both bounds are inclusive.
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)");
            }
            // Result in kilobytes: 0.1 of a 268435456-byte heap gives 26214. Changing this after
            // the cache is built has no effect.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
