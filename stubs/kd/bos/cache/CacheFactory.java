// Stand-in for the platform's cache factory: one in-memory cache per region, shared by the process.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new MemoryCache());
    }

    private static class MemoryCache implements DistributeSessionlessCache {

        private final Map<String, String> values = new ConcurrentHashMap<>();

        private final Map<String, Map<String, String>> hashes = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public String get(String key, String field) {
            Map<String, String> hash = hashes.get(key);
            return hash == null ? null : hash.get(field);
        }

        @Override
        public Map<String, String> getAll(String key) {
            Map<String, String> hash = hashes.get(key);
            return hash == null ? new HashMap<>() : new HashMap<>(hash);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void put(String key, String field, String value) {
            Map<String, String> hash = hashes.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
            if (value == null) {
                hash.remove(field);
            } else {
                hash.put(field, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
            hashes.remove(key);
        }
    }
}
