package org.norneto.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class CacheFactory {

    /**
     * Opens the app's disk cache; a cache written by another version starts empty.
     */
    public static DiskCache create(Context context, int version, long maxBytes, long maxAgeMillis, Gson gson)
            throws IOException {
        File dir = new File(context.getCacheDir(), "disk_cache");
        return new DiskCache(DiskLruCache.open(dir, version, 2, maxBytes), maxAgeMillis, gson);
    }
}
