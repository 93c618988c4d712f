package kd.mmc.mrp.framework.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 计算过程缓存：分布式缓存上按计算环境id隔离的键值与分组键值
 */
public class MRPCacheManager {

    private static final MRPCacheManager INST = new MRPCacheManager();

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(MRPRuntimeConsts.MRP_CACHE_REGION_NAME);

    public static MRPCacheManager getInst() {
        return INST;
    }

    /** 计算环境的类型化Map存储 */
    public static MRPRedisStore getDStore(String mrpContextId) {
        return new MRPRedisStore(INST.cache, mrpContextId);
    }

    /** 不存在时返回null */
    public String getData(CalEnv env, String key) {
        return (String) cache.get(getCacheKey(env.getMRPContextId(), key));
    }

    public void putData(CalEnv env, String key, String value) {
        cache.put(getCacheKey(env.getMRPContextId(), key), value);
    }

    /** 分组type下key的值，不存在时返回null */
    public String getSubData(CalEnv env, String type, String key) {
        return (String) cache.get(getCacheKey(env.getMRPContextId(), type), key);
    }

    public void putSubData(CalEnv env, String type, String key, String value) {
        cache.put(getCacheKey(env.getMRPContextId(), type), key, value);
    }

    /** 分组type下的全部键值 */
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
