/*
 * Fetches the rows of one resource model's data source, drops or splits them through the optional
 * data source resolver, groups them by the material column and writes each group to the run cache
 * as typed JSON. The cache keys combine the event id and the model id. Along with the data, run
 * also stores the column names, the list of material keys, the row count and the elapsed time. A
 * BomDataModel stores each group as sub-data under "bom-" plus the material. Any other model
 * stores one entry per material.
 */
package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

/**
 * 取数事件：取数据源的数据行，按物料（BOM按父项物料）分组写入运行缓存，由ResDataModel合并装表。
 */
public class MRPDataFetchTask {

    /**
     * Supplies the data fetcher, the optional resolver and the scope for every cache write.
     */
    private final IMRPEnvProvider env;

    /**
     * Supplies the fields to fetch, and its type (BomDataModel or not) picks the cache layout.
     */
    private final ResDataModel model;

    public MRPDataFetchTask(IMRPEnvProvider env, ResDataModel model) {
        this.env = env;
        this.model = model;
    }

    public void run(MRPEvent event) {
        long start = System.currentTimeMillis();
        String evtId = event.getEventId();
        String modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID);
        // 指定物料的过滤条件按源单物料字段过滤
        boolean isSelectFilter = Boolean.TRUE.equals(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN));
        // The model's fields are passed as a new set. The custom filter comes from the event.
        DynamicRowSet rs = env.createDataFetcher().fetchDatas(modelId, new HashSet<>(model.getFields()),
            event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER), isSelectFilter);
        String[] metas = rs.getMetas();
        Map<String, Integer> colIdx = new HashMap<>();
        for (int i = 0; i < metas.length; i++) {
            // Names are upper-cased with a fixed locale, so lookups by DefaultField names match
            // whatever the default locale is.
            colIdx.put(metas[i].toUpperCase(Locale.ENGLISH), i);
        }
        // If the material column is missing, get returns null and unboxing throws
        // NullPointerException.
        int materialIdx = colIdx.get(DefaultField.RequireField.MATERIAL.getName());
        IMRPDataSourceResolver resolver = env.getDataSourceResolver();
        // Insertion order keeps materials in first-seen order, so the stored key list follows
        // fetch order.
        Map<String, List<Object[]>> material2Rows = new LinkedHashMap<>();
        int rowCount = 0;
        // Try-with-resources closes the DataSet even when a row throws.
        try (DataSet ds = rs.getData()) {
            for (Row row : ds) {
                // Rows the resolver rejects are neither grouped nor counted.
                if (resolver != null && !resolver.isValidRowData(rs.getModelId(), rs.getModelNumber(), row)) {
                    continue;
                }
                // 日期按数值传递
                Object[] rowData = new Object[metas.length];
                for (int i = 0; i < metas.length; i++) {
                    Object val = row.get(i);
                    // A Date becomes its epoch milliseconds as a Long, and every other value is
                    // kept as is.
                    rowData[i] = val instanceof Date ? ((Date) val).getTime() : val;
                }
                // Without a resolver each row counts once. A resolver may return several rows,
                // each grouped by its own material and counted, so rowCount counts split rows
                // rather than source rows.
                List<Object[]> splits = resolver == null ? Collections.singletonList(rowData)
                    : resolver.splitRowData(env, rs.getModelId(), colIdx, rowData);
                for (Object[] split : splits) {
                    // String.valueOf turns a null material into the key "null".
                    material2Rows.computeIfAbsent(String.valueOf(split[materialIdx]), k -> new ArrayList<>()).add(split);
                    rowCount++;
                }
            }
        }
        MRPCacheManager cache = MRPCacheManager.getInst();
        // The column names are stored once, so readers can map the positional arrays back to
        // columns.
        cache.putData(env, MRPRuntimeConsts.getMetaKey(evtId, modelId), JSON.toJSONString(metas));
        for (Entry<String, List<Object[]>> entry : material2Rows.entrySet()) {
            // 带类型写入，长整型、日期数值在还原后不变
            String json = JSON.toJSONString(entry.getValue(), SerializerFeature.WriteClassName,
                SerializerFeature.DisableCircularReferenceDetect);
            if (model instanceof BomDataModel) {
                // The data key is built with an empty material, and the material instead goes into
                // the "bom-" sub-key.
                cache.putSubData(env, "bom-" + entry.getKey(), MRPRuntimeConsts.getDataKey(evtId, modelId, ""), json);
            } else {
                cache.putData(env, MRPRuntimeConsts.getDataKey(evtId, modelId, entry.getKey()), json);
            }
        }
        cache.putData(env, MRPRuntimeConsts.getSeparateKey(evtId, modelId), JSON.toJSONString(material2Rows.keySet()));
        // The same count goes under an event-scoped key and a model-scoped key.
        cache.putData(env, MRPRuntimeConsts.getRowCountKey(evtId, modelId), String.valueOf(rowCount));
        cache.putData(env, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), String.valueOf(rowCount));
        // The elapsed time covers the fetch, the grouping and the cache writes.
        cache.putData(env, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
            String.valueOf(System.currentTimeMillis() - start));
    }
}
