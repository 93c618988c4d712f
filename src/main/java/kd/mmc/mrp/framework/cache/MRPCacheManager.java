package kd.mmc.mrp.framework.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * Run-scoped cache over the distributed cache: text values and groups of text values, kept apart per context id.
 */
public class MRPCacheManager {

    private static final MRPCacheManager INST = new MRPCacheManager();

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(MRPRuntimeConsts.MRP_CACHE_REGION_NAME);

    public static MRPCacheManager getInst() {
        return INST;
    }

    /** The typed map store of the context. */
    public static MRPRedisStore getDStore(String mrpContextId) {
        return new MRPRedisStore(INST.cache, mrpContextId);
    }

    /** Null when absent. */
    public String getData(CalEnv env, String key) {
        return (String) cache.get(getCacheKey(env.getMRPContextId(), key));
    }

    public void putData(CalEnv env, String key, String value) {
        cache.put(getCacheKey(env.getMRPContextId(), key), value);
    }

    /** The key's value in group type, or null. */
    public String getSubData(CalEnv env, String type, String key) {
        return (String) cache.get(getCacheKey(env.getMRPContextId(), type), key);
    }

    public void putSubData(CalEnv env, String type, String key, String value) {
        cache.put(getCacheKey(env.getMRPContextId(), type), key, value);
    }

    /** All values of group type. */
    public Map<String, String> getSubDataMap(CalEnv env, String type) {
        return cache.getAll(getCacheKey(env.getMRPContextId(), type));
    }

    /**
     * Many keys already hold the context id and some do not ("IS_MP_CACHED"), so every key is
     * prefixed with it to keep runs apart.
     */
    static String getCacheKey(String mrpContextId, String key) {
        return mrpContextId + '\u0001' + key;
    }
}
