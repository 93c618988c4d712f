/*
 * Holds one calculation's grouping of requirement rows for cyclic merging, keyed by material plan
 * ID. addRequireByMpId puts each incoming requirement into the first existing group that has a
 * member with the same material attribute and a two-way match. If there is none, it starts a new
 * group keyed by the row's own index, and it records the supply remaining quantities under that
 * group key. The special, fixed and dynamic row-index maps are filled through their getters. clear
 * empties only those three maps and leaves the groups, remaining quantities and match cache in
 * place.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 循环合并的过程中存放的数据
 */
public class CycleMergeStruct {

    /**
     * 存放特殊行
     */
    private final Map<Long, List<Integer>> specialRequires = new HashMap<>(2);

    /**
     * 存放不可循环合并的行
     */
    private final Map<Long, List<Integer>> fixedRequires = new HashMap<>(2);

    /**
     * 存放可循环合并的行
     */
    private final Map<Long, List<Integer>> dynamicRequires = new HashMap<>(2);

    /**
     * key->物料计划ID，value->需求所在行&相同特征的需求计划行数据
     */
    private final Map<Long, Map<Integer, List<RequireRowData>>> mpId2Requires = new HashMap<>(2);

    /**
     * 各需求行的供给剩余量，key->物料计划ID，value->需求所在行&各供给所在行&供给剩余量；
     */
    private final Map<Long, Map<Integer, Map<Integer, BigDecimal>>> mpId2SupplyRemainQty = new HashMap<>(2);

    /**
     * 缓存供需平衡多供给来源的全匹配标志,true全匹配，false非全匹配
     */
    private final Map<Integer, Boolean> cache = new HashMap<>(2);

    public Map<Long, List<Integer>> getSpecialRequires() {
        return specialRequires;
    }

    public Map<Long, List<Integer>> getFixedRequires() {
        return fixedRequires;
    }

    public Map<Long, List<Integer>> getDynamicRequires() {
        return dynamicRequires;
    }

    /**
     * Returns null for an unknown mpId, unlike getSupplyRemainQtyByMpId.
     */
    public Map<Integer, List<RequireRowData>> getRequireByMpId(final Long mpId) {
        return this.mpId2Requires.get(mpId);
    }

    /**
     * For an unknown mpId this returns a fresh empty map that is not stored, so anything written
     * into it is lost.
     */
    public Map<Integer, Map<Integer, BigDecimal>> getSupplyRemainQtyByMpId(final Long mpId) {
        return this.mpId2SupplyRemainQty.getOrDefault(mpId, new HashMap<>(0));
    }

    /**
     * 添加一个需求行
     *
     * @param ctx                环境参数
     * @param mpId               物料计划ID
     * @param requireRowData     需求行数据
     * @param supplyIdx2remainQty 需求行对应各供给表中的剩余可用量
     */
    public void addRequireByMpId(final IMRPEnvProvider ctx,
                                 final Long mpId,
                                 final RequireRowData requireRowData,
                                 final Map<Integer, BigDecimal> supplyIdx2remainQty) {
        // LinkedHashMap keeps groups in insertion order, so older groups are tried first and a row
        // joins the earliest matching group.
        final Map<Integer, List<RequireRowData>> map = mpId2Requires.computeIfAbsent(mpId, k -> new LinkedHashMap<>(2));
        final Map<Integer, Map<Integer, BigDecimal>> supplyRemainMap = mpId2SupplyRemainQty.computeIfAbsent(mpId, k -> new HashMap<>(2));

        // 物料属性相同且供需双向匹配的需求行归入同一组
        boolean isAdd = false;
        for (final Map.Entry<Integer, List<RequireRowData>> entry : map.entrySet()) {
            final List<RequireRowData> list = entry.getValue();
            for (final RequireRowData require : list) {
                // A null material attribute counts as OTHER on both sides. isMatch must hold in
                // both directions, and both calls share the cache.
                if (MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()), Integer.valueOf(MaterialAttribute.OTHER.getValue()))
                        .equals(MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()), Integer.valueOf(MaterialAttribute.OTHER.getValue())))
                        && DataBalanceUtil.isMatch(ctx, requireRowData, require, true, cache)
                        && DataBalanceUtil.isMatch(ctx, require, requireRowData, true, cache)) {
                    isAdd = true;
                    break;
                }
            }
            if ( isAdd) {
                list.add(requireRowData);
                //保存需求对应各供给的剩余可用量
                supplyRemainMap.put(entry.getKey(),supplyIdx2remainQty);
                break;
            }
        }
        if (!isAdd) {
            final List<RequireRowData> list = new ArrayList<>(2);
            list.add(requireRowData);
            // The group key is the row index of its first requirement. For example, if rows 3 and
            // 7 match, group 3 holds both rows and keeps row 7's remaining quantities.
            map.put(requireRowData.getRowIdx(), list);
            //保存需求对应各供给的剩余可用量
            supplyRemainMap.put(requireRowData.getRowIdx(),supplyIdx2remainQty);
        }
    }

    /**
     * 清理本次计算过程的缓存数据
     */
    public void clear() {
        this.specialRequires.clear();
        this.fixedRequires.clear();
        this.dynamicRequires.clear();
    }
}
