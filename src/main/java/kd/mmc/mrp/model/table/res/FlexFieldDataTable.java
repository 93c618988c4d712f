/*
 * Filters supply rows and BOM rows for a requirement by comparing the flexible property values
 * that the requirement's material marks as affecting planning. Property value maps are keyed by
 * flex id and held in an in-memory LRU map, backed by the Redis hash "flexvalues" and, on a miss
 * there, by the t_bd_flexauxpropdata table. The per-material field settings come from the Redis
 * hash "materialExtPropSettings", which loadFlexDatasByBOM fills from bd_material, so the load
 * methods must run before findSupplys, findBOM and appendBOMCacheKey. When the table is disabled,
 * the load and filter methods do nothing or return their input unchanged.
 */
package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.commons.collections.map.LRUMap;

public class FlexFieldDataTable {

    private IMRPEnvProvider ctx;

    /**
     * Material id as a string mapped to the field names that affect planning; holds at most 500
     * entries and evicts the least recently used.
     */
    private Map<String, Set<String>> materialExtPropMap = new LRUMap(500, 100);

    /**
     * Flex id mapped to its field-to-value map; holds at most 500 entries, so an evicted id is
     * fetched again from Redis by doMapGet.
     */
    private Map<Long, Map<?, ?>> flexValues = new LRUMap(500, 100);

    private boolean isEnabled = false;

    /**
     * Strict by default; when false, findBOM falls back to every candidate BOM if none matches.
     */
    private boolean isStrictMatch = true;

    public FlexFieldDataTable(final IMRPEnvProvider ctx, boolean isEnabled) {
        this.ctx = ctx;
        this.isEnabled = isEnabled;
        // Reads the cached app parameters of the plan organization; only the exact string "1" for
        // materialflexmatchtype turns strict matching off.
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", ctx.getPlanOrgId());
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (mrpParam.get("materialflexmatchtype") != null) {
            if ("1".equals(mrpParam.get("materialflexmatchtype"))) {
                isStrictMatch = false;
            }
        }
    }

    /**
     * 加载用到的所有扩展属性的值到缓存
     */
    public void loadFlexValues() {
        if (!isEnabled) {
            return;
        }
        ResDataModelCollection rdmc = ctx.getService(ResDataModelCollection.class);
        RequireDataModel rm = rdmc.getRequire();
        RequirementDataTable rt = rm.getTable();
        SupplyDataModel sm = rdmc.getSupply();
        SupplymentDataTable st = sm.getTable();
        // The set removes ids that are shared across rows; it is sized for the worst case of every
        // row holding a distinct id.
        Set<Long> flexFieldIds = new HashSet<>(rt.size() + st.size());
        for (int i = 0; i < rt.size(); i++) {
            // A flex id of 0 means the row has no flexible properties, so it is not loaded.
            Long mFlexId = MRPUtil.convert(rt.getValue(RequireField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
        }
        for (int i = 0; i < st.size(); i++) {
            Long mFlexId = MRPUtil.convert(st.getValue(SupplyField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
        }
        loadFlexValues(flexFieldIds);
    }

    /**
     * Fills flexValues in three tiers: ids already in memory are skipped, ids found in Redis are
     * parsed, and only the rest are read from the database.
     */
    private void loadFlexValues(final Set<Long> flexFieldIds) {
        if (flexFieldIds.isEmpty()) {
            return;
        }
        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());

        // cache in memory
        Set<String> notInMemoryIds = new HashSet<>();
        for (final Long flexFieldId : flexFieldIds) {
            if (!flexValues.containsKey(flexFieldId)) {
                notInMemoryIds.add(flexFieldId.toString());
            }
        }
        if (notInMemoryIds.isEmpty()) {
            return;
        }
        // cache in redis
        final Set<Long> notInCacheIds = new HashSet<>();
        // This map is reused to collect database rows and is then written back to Redis in full.
        Map<String, String> redisContents = store.mapMGet("flexvalues", notInMemoryIds.toArray(new String[0]));
        for (final String flexFieldId : notInMemoryIds) {
            final String json = redisContents.get(flexFieldId);
            // A missing or empty JSON value in Redis sends the id on to the database query.
            if (StringUtils.isEmpty(json)) {
                notInCacheIds.add(Long.valueOf(flexFieldId));
            } else {
                final Map<?, ?> values = JSON.parseObject(json, Map.class);
                flexValues.put(Long.valueOf(flexFieldId), values);
            }
        }
        // load from database
        final StringBuilder sql = new StringBuilder("select fid, fvalue");
        sql.append(" from t_bd_flexauxpropdata where fid in (?");
        // The first placeholder is already written, so one more is appended per extra id; for
        // example, 3 ids give "in (?, ?, ?)".
        for (int i = 1; i < notInCacheIds.size(); i++) {
            sql.append(", ?");
        }
        sql.append(")");
        // With no ids left, the query is skipped, but the Redis write below still runs.
        if (!notInCacheIds.isEmpty()) {
            // The handler works through side effects on redisContents and flexValues; the value it
            // returns is not used.
            DB.query(new DBRoute("sys"), sql.toString(), notInCacheIds.toArray(), new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(final ResultSet rs) throws Exception {
                    while (rs.next()) {
                        final long id = rs.getLong("fid");
                        String key = String.valueOf(id);
                        final String json = rs.getString("fvalue");
                        // Ids with no database row stay absent from both maps, and doMapGet later
                        // caches an empty map for them.
                        redisContents.put(key, json);
                        final Map<?, ?> values = JSON.parseObject(json, Map.class);
                        flexValues.put(Long.valueOf(id), values);
                    }
                    return redisContents;
                }
            });
        }
        store.mapMSet("flexvalues", redisContents);
    }

    /**
     * Returns the supply indexes whose flexible properties match the requirement on every planning
     * field of the requirement's material, keeping the input order.
     */
    public List<Integer> findSupplys(RowData require, List<Integer> supplys) {
        final MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        // With no planning fields set for the material, nothing is filtered and the same list
        // object is returned.
        if (!isEnabled || !loadMaterialExtendPropSettings(require, store)) {
            return supplys;
        }
        Long mId = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        Long mFlexId = MRPUtil.convert(require.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);
        Map<?, ?> requireExtendProps = doMapGet(mFlexId);

        List<Integer> ret = new ArrayList<>(supplys.size());
        nextSupply:
        for (int idx : supplys) {
            Long mSupplyFlexId = MRPUtil.convert(ctx.supplyDatas().getValue(SupplyField.MATERIALFLEXPROPS.getName(), idx), 0L);
            // Equal flex ids, including both being 0, match without any field comparison.
            if (mFlexId.equals(mSupplyFlexId)) {
                ret.add(idx);
                continue;
            }
            Map<?, ?> supplyExtendProps = doMapGet(mSupplyFlexId);
            if (requireExtendProps == null && supplyExtendProps == null) {
                ret.add(idx);
                continue;
            }
            if (requireExtendProps == null || supplyExtendProps == null) {
                continue;
            }
            // Only the configured fields count; for example, with fields {color}, a requirement
            // {color: red, size: L} keeps a supply {color: red, size: M}, while a field missing on
            // both sides compares equal.
            for (String field : this.reloadMterialExtendPropSettings(store, String.valueOf(mId))) {
                if (!equals(requireExtendProps.get(field), supplyExtendProps.get(field))) {
                    continue nextSupply;
                }
            }
            ret.add(idx);
        }
        return ret;
    }

    /**
     * Appends only the names of the material's planning fields, not their values, in the iteration
     * order of the cached set; nothing is appended when the table is disabled or the material has
     * no such fields.
     */
    public void appendBOMCacheKey(RowData require, StringBuilder keyBuffer) {
        final MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        if (!isEnabled || !loadMaterialExtendPropSettings(require, store)) {
            return;
        }
        Long mId = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        for (String field : this.reloadMterialExtendPropSettings(store, String.valueOf(mId))) {
            keyBuffer.append(field);
        }
    }

    /**
     * Filters BOM indexes the same way findSupplys filters supplies, using the BOM rows' flex ids.
     */
    public List<Integer> findBOM(RowData require, List<Integer> boms) {
        final MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        if (!isEnabled || !loadMaterialExtendPropSettings(require, store)) {
            return boms;
        }
        Long mId = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        Long mFlexId = MRPUtil.convert(require.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);
        Map<?, ?> requireExtendProps = doMapGet(mFlexId);
        List<Integer> ret = new ArrayList<>(boms.size());
        nextBom:
        for (int idx : boms) {
            Long mBomFlexId = MRPUtil.convert(ctx.bomDatas().getValue(BOMField.MATERIALFLEXPROPS.getName(), idx), 0L);
            if (mFlexId.equals(mBomFlexId)) {
                ret.add(idx);
                continue;
            }
            Map<?, ?> bomExtendProps = doMapGet(mBomFlexId);
            if (requireExtendProps == null && bomExtendProps == null) {
                ret.add(idx);
                continue;
            }
            if (requireExtendProps == null || bomExtendProps == null) {
                continue;
            }
            for (String field : this.reloadMterialExtendPropSettings(store, String.valueOf(mId))) {
                if (!equals(requireExtendProps.get(field), bomExtendProps.get(field))) {
                    continue nextBom;
                }
            }
            // all equal
            ret.add(idx);
        }
        // In non-strict mode an empty result is replaced by the full candidate list; an empty
        // input still yields an empty list.
        if (!isStrictMatch) {
            if (ret.isEmpty() && !boms.isEmpty()) {
                return boms;
            }
        }
        return ret;
    }

    /**
     * get extend prop values from in memory or redis
     *
     * @param mFlexId id of fields
     * @return map of field name(number) -> field value
     */
    public Map<?, ?> doMapGet(Long mFlexId) {
        // Id 0 gets a new empty map that is not cached.
        if (0L == mFlexId) {
            return new HashMap<>();
        }
        Map<?, ?> extendProps = flexValues.get(mFlexId);
        if (extendProps == null) {
            MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
            String id = mFlexId.toString();
            Map<String, String> redisContents = store.mapMGet("flexvalues", id);
            String json = redisContents.get(id);
            if (!StringUtils.isEmpty(json)) {
                extendProps = JSON.parseObject(json, Map.class);
                flexValues.put(mFlexId, extendProps);
            } else {
                // A Redis miss is cached as an empty map, so later lookups of this id skip Redis
                // and every field compares as null.
                extendProps = new HashMap<>();
                flexValues.put(mFlexId, extendProps);
            }
        }
        return extendProps;
    }

    /**
     * 获取指定物料需要考虑的扩展属性字段
     *
     * @param store APIs of redis
     * @param mId   物料ID
     * @return 指定物料需要考虑的扩展属性字段
     */
    public Set<String> reloadMterialExtendPropSettings(final MRPRedisStore store, final String mId) {
        // Served from memory when present; an empty set is cached too, so a material whose
        // settings were read before loadFlexDatasByBOM ran keeps the empty set until evicted.
        if (materialExtPropMap.get(mId) != null) {
            return materialExtPropMap.get(mId);
        }
        // Only fields whose flag is true are kept as planning fields.
        Map<String, Boolean> fields = (Map) store.mapGet("materialExtPropSettings", mId);
        Set<String> effectPlanFields = new HashSet<>();
        if (fields != null) {
            fields.forEach((k, v) -> {
                if (v) {
                    effectPlanFields.add(k);
                }
            });
        }
        materialExtPropMap.put(mId, effectPlanFields); // may be empty
        return effectPlanFields;
    }

    /**
     * True only when the requirement's material has at least one planning field; a missing
     * material id becomes "0".
     */
    private boolean loadMaterialExtendPropSettings(RowData require, MRPRedisStore store) {
        Long mId = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        Set<String> materialExtPropSettings = this.reloadMterialExtendPropSettings(store, String.valueOf(mId));
        return materialExtPropSettings != null && !materialExtPropSettings.isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal, and one null never equals a value.
     */
    private boolean equals(Object one, Object other) {
        if (one == null && other == null) {
            return true;
        }
        if (one != null && other != null) {
            return one.equals(other);
        }
        return false;
    }

    public void loadFlexDatasByBOM() {
        if (!isEnabled) {
            return;
        }

        ResDataModelCollection rdmc = ctx.getService(ResDataModelCollection.class);
        BomDataModel bdm = rdmc.getBom();
        BOMStructDataTable bt = bdm.getTable();
        // Both the header material's and the entry material's flex ids are collected from each BOM
        // row.
        Set<Long> flexFieldIds = new HashSet<>(bt.size());
        for (int i = 0; i < bt.size(); i++) {
            Long mFlexId = MRPUtil.convert(bt.getValue(BOMField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
            mFlexId = MRPUtil.convert(bt.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
        }
        loadFlexValues(flexFieldIds);

        ORM orm = ORM.create();
        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        Map<String, Map<String, Boolean>> materailExtendProps = new HashMap<>(16); // mId -> (fields -> isEffect)
        // Reads every material that uses auxiliary properties, not only those in the BOM table;
        // each result row is one auxiliary property entry.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "bd_material",
                "id, number, isuseauxpty, auxptyentry.auxpty, auxptyentry.isaffectplan, auxptyentry.auxpty.number, auxptyentry.auxpty.flexfield, auxptyentry.auxpty.name",
                new QFilter[]{new QFilter("isuseauxpty", "=", "1")})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Boolean isuseauxpty = row.getBoolean("isuseauxpty");
                if (isuseauxpty != null && isuseauxpty) {
                    String id = String.valueOf(row.getLong("id"));
                    // Rows of the same material merge into one settings map keyed by the
                    // property's flex field, so a repeated flex field keeps the last row's flag.
                    Map<String, Boolean> settings = materailExtendProps.computeIfAbsent(id, k -> new HashMap<>());
                    String key = row.getString("auxptyentry.auxpty.flexfield");
                    Boolean isaffectplan = row.getBoolean("auxptyentry.isaffectplan");
                    settings.put(key, isaffectplan);
                }
            }
        }
        // Writes the settings to Redis only; sets already cached in materialExtPropMap are not
        // refreshed.
        store.mapMSet("materialExtPropSettings", materailExtendProps);
    }
}
