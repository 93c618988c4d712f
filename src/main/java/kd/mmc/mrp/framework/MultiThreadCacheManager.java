package kd.mmc.mrp.framework;

import java.util.EnumMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 多线程任务的线程变量：每个线程按MultiThreadCacheKey保存自己的值
 */
public class MultiThreadCacheManager {

    private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> CACHE =
        ThreadLocal.withInitial(() -> new EnumMap<>(MultiThreadCacheKey.class));

    public static void setCacheData(MultiThreadCacheKey key, Object value) {
        CACHE.get().put(key, value);
    }

    /** 当前线程未设置时返回null */
    public static Object getCacheData(MultiThreadCacheKey key) {
        return CACHE.get().get(key);
    }
}
