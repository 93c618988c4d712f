// Stand-in for the product configurator's query service (proConfigListQueryService): expands configured
// codes into BOM trees read from the store's entity bd_configuredcode (number; entry entryentity with
// superbomentryid: long, the chosen entry of the super BOM; material: ref bd_material; qtynumerator,
// qtydenominator: decimal; configcode: ref bd_configuredcode, a configured component expanded beneath
// it), and puts each tree as JSON text into the cache region the caller reads.
package kd.bos.servicehelper.dispatch;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConfigListQueryService {

    private static final String REGION = "mmc-pdm-configbomsearch";

    private static final String SELECT = "id,entryentity.superbomentryid superbomentryid,entryentity.material.id material,"
            + "entryentity.qtynumerator qtynumerator,entryentity.qtydenominator qtydenominator,entryentity.configcode.id configcode";

    /**
     * params[0] is JSON text {configCodeList, uuid, ...}. Each code's tree is cached under
     * "<configId>_<uuid>" as {success, errorMsg, treeentryentity: [{id, pid, configcode, superbomentryid,
     * entrymaterial_id, entryqtynumerator, entryqtydenominator}]}; the root has pid 0. Answers {status,
     * data: JSON text {configIdKeyList, redisCachePath}}.
     */
    public static Object getBatchProdConfigListByFeature(Object[] params) {
        JSONObject param = JSONObject.parseObject((String) params[0]);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        JSONArray keys = new JSONArray();
        for (Long configId : param.getJSONArray("configCodeList").toJavaList(Long.class)) {
            JSONArray tree = new JSONArray();
            JSONObject value = new JSONObject();
            DynamicObjectCollection lines = queryLines(configId);
            if (lines.isEmpty()) {
                value.put("success", "false");
                value.put("errorMsg", "No configured code " + configId);
            } else {
                JSONObject root = new JSONObject();
                root.put("id", ID.genLongId());
                root.put("pid", 0L);
                root.put("configcode", configId);
                tree.add(root);
                Set<Long> path = new HashSet<>();
                path.add(configId);
                addNodes(tree, root.getLong("id"), lines, path);
                value.put("success", "true");
            }
            value.put("treeentryentity", tree);
            String key = configId + "_" + param.getString("uuid");
            cache.put(key, value.toJSONString());
            keys.add(key);
        }
        JSONObject data = new JSONObject();
        data.put("configIdKeyList", keys);
        data.put("redisCachePath", REGION);
        JSONObject result = new JSONObject();
        result.put("status", "success");
        result.put("data", data.toJSONString());
        return result;
    }

    /**
     * params[0] is the JSON text of the expansion call; drops the trees it cached.
     */
    public static Object clearConfigBomExpandCache(Object[] params) {
        JSONObject param = JSONObject.parseObject((String) params[0]);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        for (Object configId : param.getJSONArray("configCodeList")) {
            cache.remove(configId + "_" + param.getString("uuid"));
        }
        return null;
    }

    /** The entry lines of a configured code; a code without lines, or unknown, gives none. */
    private static DynamicObjectCollection queryLines(Long configId) {
        return QueryServiceHelper.query("bd_configuredcode", SELECT, new QFilter[]{new QFilter("id", "=", configId)});
    }

    /** Adds a node per line under pid, and beneath a configured component its own lines. */
    private static void addNodes(JSONArray tree, Long pid, DynamicObjectCollection lines, Set<Long> path) {
        for (DynamicObject line : lines) {
            if (line.get("superbomentryid") == null) {
                continue;
            }
            JSONObject node = new JSONObject();
            node.put("id", ID.genLongId());
            node.put("pid", pid);
            node.put("superbomentryid", line.getLong("superbomentryid"));
            node.put("entrymaterial_id", line.getLong("material"));
            node.put("entryqtynumerator", line.getBigDecimal("qtynumerator"));
            node.put("entryqtydenominator", line.getBigDecimal("qtydenominator"));
            long configcode = line.getLong("configcode");
            node.put("configcode", configcode);
            tree.add(node);
            // A code that contains itself, directly or deeper, is not expanded again.
            if (configcode > 0L && path.add(configcode)) {
                addNodes(tree, node.getLong("id"), queryLines(configcode), path);
                path.remove(configcode);
            }
        }
    }
}
