package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 供需平衡工具
 */
public class DataBalanceUtil {

    /**
     * 需求与供给是否匹配
     * Every requirement-to-supply mapping must give equal values on the requirement's field and
     * the supply's field. The result is cached by the hash of the compared values.
     */
    public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData require, RowData supply, Map<Integer, Boolean> cache) {
        return isMatch(ctx, require, supply, false, cache);
    }

    /**
     * 需求与需求（isRequire为true）或供给是否匹配
     * With isRequire, other is a requirement too and is read through the mappings' requirement
     * fields, as if it were a supply. An empty value on other's side matches any value when the
     * mapping allows null-value matching, so the check is one-way and merging callers check both
     * ways. Formula mappings, whose requirement side is no field, are not compared.
     */
    public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData require, RowData other, boolean isRequire,
            Map<Integer, Boolean> cache) {
        List<FieldMapping> r2s = ctx.r2s();
        List<Object> values = new ArrayList<>(r2s.size() * 2 + 1);
        values.add(isRequire);
        for (FieldMapping mapping : r2s) {
            if (mapping.getValueFormula() != null) {
                continue;
            }
            values.add(require.getValue(mapping.getFrom()));
            values.add(other.getValue(isRequire ? mapping.getFrom() : mapping.getTo()));
        }
        Integer key = values.hashCode();
        Boolean ret = cache.get(key);
        if (ret == null) {
            ret = Boolean.TRUE;
            int i = 1;
            for (FieldMapping mapping : r2s) {
                if (mapping.getValueFormula() != null) {
                    continue;
                }
                Object rValue = values.get(i++);
                Object sValue = values.get(i++);
                if (!valueEquals(rValue, sValue) && !(mapping.isNullValueMatch() && isEmpty(sValue))) {
                    ret = Boolean.FALSE;
                    break;
                }
            }
            cache.put(key, ret);
        }
        return ret;
    }

    /**
     * 需求匹配字段的缓存键
     * Equal keys mean equal values on every requirement field of the mappings.
     */
    public static Integer createCacheKey(RequireRowData require, List<FieldMapping> r2s) {
        return matchValues(require, r2s).hashCode();
    }

    /**
     * 需求匹配字段及扩展属性的缓存键
     */
    public static Integer createDataCacheKey(RequireRowData require, List<FieldMapping> r2s, Long flexPropId) {
        List<Object> values = matchValues(require, r2s);
        values.add(flexPropId);
        return values.hashCode();
    }

    private static List<Object> matchValues(RequireRowData require, List<FieldMapping> r2s) {
        List<Object> values = new ArrayList<>(r2s.size() + 1);
        for (FieldMapping mapping : r2s) {
            values.add(require.getValue(mapping.getFrom()));
        }
        return values;
    }

    /**
     * 清理需求的运算数据
     * A requirement passed on to another org keeps its bill data, but its dates, plan info link,
     * planned-order and batch data and exceptions are computed again there.
     */
    public static void clearRequireData(RequireRowData require) {
        RequireField[] fields = {RequireField.__START_DATE__, RequireField.__END_DATE__, RequireField.__ORDER_DATE__,
                RequireField._LAST_DATE_, RequireField.__MATERIALPLAN__, RequireField.__LLC__,
                RequireField.__NEW_PO_ENTRY_ID__, RequireField.__NEW_PO_ID__, RequireField.__NEW_PARENT_PO_ID_,
                RequireField.__NEW_PO_NUMBER__, RequireField.__NEW_PO_HEAD_NUMBER__,
                RequireField.__BATCHPOLICY_BILLNUMBER__, RequireField.BATCHPOLICYRICHQTY,
                RequireField.BATCHPOLICYRICHDATE, RequireField.EXCEPTIONMESSAGE, RequireField.EXCEPTIONNUMBER};
        for (RequireField field : fields) {
            require.update(field.getName(), null);
        }
    }

    /**
     * 供给是否在需求期间内
     * The supply may come at most the requirement's forward tolerance in days (its
     * TOLER_OF_FORWARD, else the plan's) after the requirement date. A supply without a date is
     * always in time.
     */
    public static boolean isInPeriod1(RequireRowData require, RowData supply, IMRPEnvProvider ctx) {
        long requireDate = MRPUtil.convert(require.getValue(RequireField.DATE.getName()), 0L);
        long supplyDate = MRPUtil.convert(supply.getValue(SupplyField.DATE.getName()), 0L);
        Object toler = require.getValue(RequireField.TOLER_OF_FORWARD.getName());
        int days = MRPUtil.convert(toler == null ? ctx.getTolerOfForward() : toler, 0);
        return supplyDate <= requireDate + days * MRPRuntimeConsts.ONE_DAY_MILLISECONDS;
    }

    /**
     * 计划范围的需求组织：供应组织，没有时取需求组织；都没有时为0
     */
    public static Long getPlanScopeRequireOrg(RequireRowData require) {
        Long org = MRPUtil.convert(require.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (org <= 0L) {
            org = MRPUtil.convert(require.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }
        return org;
    }

    /**
     * 供给的计划范围
     * The supply's own plan scope, else the plan scope of its warehouse in the requirement org,
     * else the org's default plan scope. With filterDisable, a plan scope that is not enabled for
     * the material (cacheKey is the org and material relation key) gives 0.
     */
    public static Long getSupplyPlanScope(IMRPEnvProvider env, SupplyStruct ss, Long requireOrg, String materialId,
            boolean filterDisable, String cacheKey, RowData supply) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        Long planScope = MRPUtil.convert(supply.getValue(SupplyField.PLANSCOPE.getName()), 0L);
        if (planScope <= 0L) {
            Long warehouse = MRPUtil.convert(supply.getValue(SupplyField.WAREHOUSE.getName()), 0L);
            if (warehouse > 0L) {
                planScope = cacheDatas.getPlanScope4orgAndWarehouse(requireOrg, warehouse);
            }
        }
        if (planScope <= 0L && ss != null) {
            planScope = MRPUtil.convert(ss.getPlanScope(), 0L);
        }
        if (filterDisable && planScope > 0L && cacheDatas.getPlanScopeCache(cacheKey, planScope.toString(), true) == null) {
            planScope = 0L;
        }
        return planScope;
    }

    /**
     * 物料计划范围是否启用
     * The cached value is the JSON of the material's plan-scope entry; it is enabled when its
     * "enable" is true or "1".
     */
    public static boolean materialPlanScopeIsEnable(String cacheValue) {
        if (MRPUtil.isNullString(cacheValue)) {
            return false;
        }
        return MRPUtil.convert(JSON.parseObject(cacheValue).get("enable"), Boolean.FALSE);
    }

    /**
     * Numbers compare by value, and two empty values are equal.
     */
    private static boolean valueEquals(Object a, Object b) {
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.equals(b);
    }

    /**
     * Null, blank, "null" and a zero id count as empty.
     */
    private static boolean isEmpty(Object value) {
        return MRPUtil.isNullString(value) || (value instanceof Number && ((Number) value).doubleValue() == 0);
    }

}
