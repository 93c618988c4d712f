package kd.mmc.mrp.framework.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.mrp.integrate.DataTranslator;

/**
 * Named maps of one context. Values are serialized into the distributed cache and come back with the Java types they were stored with.
 */
public class MRPRedisStore {

    private final DistributeSessionlessCache cache;
    private final String mrpContextId;
    private final DataTranslator translator = new DataTranslator();

    MRPRedisStore(DistributeSessionlessCache cache, String mrpContextId) {
        this.cache = cache;
        this.mrpContextId = mrpContextId;
    }

    /** Null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T mapGet(String mapName, String key) {
        String value = (String) cache.get(MRPCacheManager.getCacheKey(mrpContextId, mapName), key);
        return value == null ? null : (T) translator.deserialize(value, Object.class);
    }

    /** The values of the keys present, in a modifiable map. */
    public Map<String, String> mapMGet(String mapName, String... keys) {
        Map<String, String> values = new HashMap<>(keys.length);
        for (String key : keys) {
            String value = mapGet(mapName, key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }

    public void mapMSet(String mapName, Map<String, ?> values) {
        String name = MRPCacheManager.getCacheKey(mrpContextId, mapName);
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            cache.put(name, entry.getKey(), translator.serialize(entry.getValue()));
        }
    }
}
