package kd.mmc.mrp.framework;

import java.util.EnumMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Per-thread values of multi-threaded tasks: each thread keeps its own value per MultiThreadCacheKey.
 */
public class MultiThreadCacheManager {

    private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> CACHE =
        ThreadLocal.withInitial(() -> new EnumMap<>(MultiThreadCacheKey.class));

    public static void setCacheData(MultiThreadCacheKey key, Object value) {
        CACHE.get().put(key, value);
    }

    /** Null when the current thread has not set the key. */
    public static Object getCacheData(MultiThreadCacheKey key) {
        return CACHE.get().get(key);
    }
}
