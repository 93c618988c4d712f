package kd.mmc.mrp.framework.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.mrp.integrate.DataTranslator;

/**
 * 计算环境的命名Map存储。值序列化后存入分布式缓存，取出时还原为存入时的Java类型
 */
public class MRPRedisStore {

    private final DistributeSessionlessCache cache;
    private final String mrpContextId;
    private final DataTranslator translator = new DataTranslator();

    MRPRedisStore(DistributeSessionlessCache cache, String mrpContextId) {
        this.cache = cache;
        this.mrpContextId = mrpContextId;
    }

    /** 不存在时返回null */
    @SuppressWarnings("unchecked")
    public <T> T mapGet(String mapName, String key) {
        String value = (String) cache.get(MRPCacheManager.getCacheKey(mrpContextId, mapName), key);
        return value == null ? null : (T) translator.deserialize(value, Object.class);
    }

    /** 返回存在的键值，可修改 */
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
