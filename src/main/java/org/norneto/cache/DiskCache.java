package org.norneto.cache;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Values kept on disk as JSON with the time they were put; an entry older than maxAge reads as
 * null.
 */
public class DiskCache {

    private final DiskLruCache cache;
    private final long maxAgeMillis;
    private final Gson gson;

    DiskCache(DiskLruCache cache, long maxAgeMillis, Gson gson) {
        this.cache = cache;
        this.maxAgeMillis = maxAgeMillis;
        this.gson = gson;
    }

    /** The value put under key, or null when there is none or it is too old. */
    public <T> T get(String key, Type type) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return null;
        }
        try {
            long savedAt = Long.parseLong(snapshot.getString(1));
            if (System.currentTimeMillis() - savedAt > maxAgeMillis) {
                return null;
            }
            return gson.fromJson(snapshot.getString(0), type);
        } finally {
            snapshot.close();
        }
    }

    public void put(String key, Object value) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        if (editor == null) {
            return;
        }
        editor.set(0, gson.toJson(value));
        editor.set(1, String.valueOf(System.currentTimeMillis()));
        editor.commit();
        cache.flush();
    }
}
