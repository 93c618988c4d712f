/*
 * Batch-policy handling for MRP balancing: it turns requirement mappings into batch-sized orders
 * and lets later requirements draw on quantities recorded against those orders. Each batch order
 * gets a fresh bill number and id and is pushed on a caller-supplied stack. productRichMapping
 * pops the top order to cover a need and adds the covered clone to the provider's per-material
 * mapping lists. richMappingSupply and richSupplyChildMappings consume those lists, splitting
 * requirements into clones that carry the batch order's number and id and queuing them in the
 * balance's unvisited mappings. The methods share the provider's tables and this instance's
 * one-shot isClearSupplys flag, and subclasses supply splitOrderByMergedMapping.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import static kd.mmc.mrp.model.enums.DefaultField.RequireField.BATCHPOLICYRICHQTY;
import static kd.mmc.mrp.model.enums.DefaultField.RequireField.MATERIAL;
import static kd.mmc.mrp.model.enums.DefaultField.RequireField.MATERIALATTR;
import static kd.mmc.mrp.model.enums.DefaultField.RequireField.PRODUCTIONORGUNIT;
import static kd.mmc.mrp.model.enums.DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__;
import static kd.mmc.mrp.model.enums.DefaultField.RequireField.__PO_ID__;
import static kd.mmc.mrp.model.enums.DefaultField.RequireField.__QUOTA_SUPPLIER__;
import static kd.mmc.mrp.utils.MRPUtil.batchRichUpdateFields;
import static kd.mmc.mrp.utils.MRPUtil.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 批量服务处理抽象类
 */
public abstract class AbstractBatchProcessor {
    /**
     * Planning environment whose rsMappings map and balance details the methods read and change in
     * place.
     */
    protected IMRPEnvProvider provider;
    /**
     * One-shot flag: it stays false until setIsClearSupplys first runs, so only the first mapping
     * passed through that method on this instance keeps its supply list.
     */
    protected boolean isClearSupplys = false;

    public AbstractBatchProcessor(IMRPEnvProvider provider) {
        this.provider = provider;
    }

    /**
     * Covers part of qty from the batch order on top of the stack. That order is popped and never
     * pushed back, so the stack must not be empty. The clone of mapping gets min(quoteQty, qty),
     * and the order's row records the same amount as its rich quantity. The result is qty minus
     * the whole quoteQty: qty 30 against an order of 50 assigns 30 and returns -20, while qty 80
     * assigns 50 and returns 30.
     */
    public BigDecimal productRichMapping(Stack<DataBalanceTable.RSMapping> rsMappingStack, DataBalanceTable.RSMapping mapping, BigDecimal qty) {
        RequireRowData require = mapping.getRequire();
        Long mId = convert(require.getValue(MATERIAL.getName()), 0L);
        DataBalanceTable.RSMapping quoteMapping = rsMappingStack.pop();
        BigDecimal quoteQty = quoteMapping.getrQty();
        DataBalanceTable.RSMapping nsmapping = mapping.clone();
        setIsClearSupplys(nsmapping);
        String poNum = quoteMapping.getRequire().getString(__BATCHPOLICY_BILLNUMBER__.getName());
        Long poId = quoteMapping.getRequire().getLong(__PO_ID__.getName());
        // 用栈顶批量订单的数量满足当前需求，最多使用批量订单的数量
        if (quoteQty.compareTo(qty) < 0) {
            nsmapping.setrQty(quoteQty);
            quoteMapping.getRequire().update(BATCHPOLICYRICHQTY.getName(), quoteQty);
        } else {
            nsmapping.setrQty(qty);
            quoteMapping.getRequire().update(BATCHPOLICYRICHQTY.getName(), qty);
        }
        qty = qty.subtract(quoteQty);
        batchRichUpdateFields(nsmapping, quoteMapping, poNum, poId);

        // Appends the clone to the list keyed by material id (0 when the field is missing),
        // creating the list on first use; richMappingSupply later reads these lists.
        if (provider.getRsMappings().get(mId) != null) {
            List<DataBalanceTable.RSMapping> mappingList = provider.getRsMappings().get(mId);
            mappingList.add(nsmapping);
        } else {
            List<DataBalanceTable.RSMapping> mappingList = new ArrayList<>(16);
            mappingList.add(nsmapping);
            provider.getRsMappings().put(mId, mappingList);
        }
        return qty;
    }

    /**
     * Date-free form that passes a null date, so no dates are recomputed, and a zero interval.
     */
    public void setCurrentMappingToBatchQty(DataBalanceTable.RSMapping mapping, BigDecimal minBatchQty, Stack<DataBalanceTable.RSMapping> rsMappingStack) {
        setCurrentMappingToBatchQty(mapping, null, 0, minBatchQty, rsMappingStack);
    }

    /**
     * Makes mapping itself a batch order of batchQty. When a date is given, its dates are
     * recomputed as period 0. Its virtual quantity keeps the pre-merge quantity, and a new bill
     * number from the production org plus a new id are written to its row. It is then pushed so
     * productRichMapping can draw on it, and each child mapping is stamped with the same number
     * and id.
     */
    public void setCurrentMappingToBatchQty(DataBalanceTable.RSMapping mapping, Date date, int intervalperiod, BigDecimal batchQty, Stack<DataBalanceTable.RSMapping> rsMappingStack) {
        RequireRowData require = mapping.getRequire();
        if (date != null) {
            MRPUtil.updateDates(0, date, intervalperiod, mapping, provider);
        }
        mapping.setVirtualQty(mapping.getBeforeMergedQty());
        mapping.setrQty(batchQty);
        Long reqOrg = require.getLong(PRODUCTIONORGUNIT.getName());
        String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
        Long poId = MRPUtil.genLongId();
        mapping.getRequire().update(__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.getRequire().update(__PO_ID__.getName(), poId);
        setIsClearSupplys(mapping);
        rsMappingStack.push(mapping);
        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
            for (DataBalanceTable.RSMapping child : mapping.getChildMappings()) {
                MRPUtil.batchRichUpdateFields(child, mapping, poNum, poId);
            }
        }
    }

    /**
     * 拆单计划订单
     *
     * @param marqty     拆分的数量
     * @param newmapping 新的拆分订单
     */
    public abstract void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal marqty, DataBalanceTable.RSMapping mapping, DataBalanceTable.RSMapping newmapping, String poNum, Long poId, List<DataBalanceTable.RSMapping> richMapping);

    /**
     * Replaces mapping with clones of batchQty each, plus one clone for any remainder: mQty 250
     * with batchQty 100 gives two orders of 100 and a last one of 50. batchQty must not be zero,
     * since divide then throws ArithmeticException. Each clone gets its own bill number and id, is
     * pushed on the stack and is passed to splitOrderByMergedMapping with the shared richMapping
     * list. Finally the source mapping is dropped from the unvisited mappings.
     */
    public void splitMappingByBatchQty(DataBalanceTable.RSMapping mapping, BigDecimal mQty, BigDecimal batchQty, Date cycleDate, int intervalperiod, Stack<DataBalanceTable.RSMapping> rsMappingStack) {
        List<DataBalanceTable.RSMapping> richMapping = new ArrayList<>(16);
        RequireRowData require = mapping.getRequire();
        int orders = mQty.divide(batchQty, 0, RoundingMode.FLOOR).intValue();
        BigDecimal lastQty = mQty.subtract(batchQty.multiply(new BigDecimal(orders)));
        for (int o = 0; o < orders; o++) {
            DataBalanceTable.RSMapping rsmapping = mapping.clone();
            MRPUtil.updateDates(o, cycleDate, intervalperiod, rsmapping, this.provider);
            // Advances the cycle date by one interval per full order; the remainder order uses
            // index orders and the date left after the last full order.
            cycleDate = MRPUtil.addDays(cycleDate, intervalperiod);
            rsmapping.setrQty(batchQty);
            // update batch public fields
            Long reqOrg = require.getLong(PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
            Long poId = MRPUtil.genLongId();
            rsmapping.getRequire().update(__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            rsmapping.getRequire().update(__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            splitOrderByMergedMapping(provider, batchQty, mapping, rsmapping, poNum, poId, richMapping);
        }
        // Only a strictly positive remainder adds an extra order, so 200 over 100 yields exactly
        // two.
        if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
            DataBalanceTable.RSMapping rsmapping = mapping.clone();
            MRPUtil.updateDates(orders, cycleDate, intervalperiod, rsmapping, this.provider);
            rsmapping.setrQty(lastQty);
            // update batch public fields
            Long reqOrg = require.getLong(PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
            Long poId = MRPUtil.genLongId();
            rsmapping.getRequire().update(__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            rsmapping.getRequire().update(__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            splitOrderByMergedMapping(provider, lastQty, mapping, rsmapping, poNum, poId, richMapping);
        }
        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
    }

    /**
     * 遍历需求mapping进行校算供应
     *
     * @param mapping 需求mapping
     * @param cache   匹配结果缓存
     * @return 使用批量富余量满足后剩余的需求数量
     */
    public BigDecimal richMappingSupply(DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> cache) {
        // rQty is the need still open; it shrinks as partial matches use up entries and is
        // returned when no entry covers it fully.
        BigDecimal rQty = mapping.getrQty();
        Map<Long, List<DataBalanceTable.RSMapping>> mappingMap = provider.getRsMappings();
        RequireRowData require = mapping.getRequire();
        Long mId = convert(require.getValue(MATERIAL.getName()), 0L);
        // Without a list for this material, the full quantity comes back unchanged.
        if (mappingMap.get(mId) != null) {
            List<DataBalanceTable.RSMapping> mappingList = provider.getRsMappings().get(mId);
            Iterator<DataBalanceTable.RSMapping> rsMappingIterator = mappingList.iterator();
            while (rsMappingIterator.hasNext()) {
                DataBalanceTable.RSMapping xsMapping = rsMappingIterator.next();
                // Only entries with the same material attribute (OTHER when missing) and the same
                // quota supplier (0 when missing) are tried against the requirement.
                if (!convert(xsMapping.getRequire().getValue(MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()).equals(convert(mapping.getRequire().getValue(MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()))) {
                    continue;
                }
                if (!convert(xsMapping.getRequire().getValue(__QUOTA_SUPPLIER__.getName()), 0L).equals(convert(mapping.getRequire().getValue(__QUOTA_SUPPLIER__.getName()), 0L))) {
                    continue;
                }
                RowData rowData = DataMatchUtils.rsMappingToSupply(provider, xsMapping);
                // The entry is turned into a supply row and checked by DataBalanceUtil.isMatch,
                // with cache passed through unchanged.
                if (DataBalanceUtil.isMatch(provider, require, rowData, cache)) {
                    BigDecimal richQty = xsMapping.getrQty();
                    // Full cover: the entry keeps richQty minus rQty and is removed once nothing
                    // is left, so entry 80 against an open need of 70 keeps 10. A clone that
                    // creates no planned order or dependent requirement carries the order's number
                    // and id into the unvisited mappings, and the method returns zero.
                    if (richQty.compareTo(rQty) >= 0) {
                        String poNum = xsMapping.getRequire().getString(__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(__PO_ID__.getName());
                        richQty = richQty.subtract(rQty);
                        // Writes back the open need, which earlier partial matches in this loop
                        // may have reduced.
                        mapping.setrQty(rQty);
                        xsMapping.setrQty(richQty);
                        if (richQty.compareTo(BigDecimal.ZERO) <= 0) {
                            rsMappingIterator.remove();
                        }
                        DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                        // A positive pre-merge quantity becomes the clone's quantity; it is then
                        // zeroed on mapping, and detail calculation is switched off there.
                        if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                            newnxMapping.setrQty(mapping.getBeforeMergedQty());
                            mapping.setBeforeMergedQty(BigDecimal.ZERO);
                            mapping.setCalDetail(false);
                        }
                        newnxMapping.setGenPlanOrder(false);
                        newnxMapping.setCreateDepentRequire(false);
                        setIsClearSupplys(newnxMapping);
                        batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
                        provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
                            for (DataBalanceTable.RSMapping child : mapping.getChildMappings()) {
                                MRPUtil.batchRichUpdateFields(child, xsMapping, poNum, poId);
                            }
                        }
                        // mapping leaves the unvisited set, so only the queued clone is balanced
                        // further.
                        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
                        return BigDecimal.ZERO;
                    }
                    // Partial cover: the open need drops by the entry's quantity (need 100 and
                    // entry 30 leave 70). The entry is removed after the branches below, and the
                    // loop moves to the next entry.
                    if (richQty.compareTo(rQty) < 0) {
                        rQty = rQty.subtract(richQty);
                        String poNum = xsMapping.getRequire().getString(__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(__PO_ID__.getName());
                        // With merged children and a positive pre-merge quantity, that quantity is
                        // served first. If the entry covers it, a clone of that size is queued,
                        // the entry is reduced and any rest goes to the children. Otherwise the
                        // pre-merge quantity is reduced by the entry and a clone of the entry's
                        // size is queued.
                        if (mapping.getChildMappings() != null && mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0 && !mapping.getChildMappings().isEmpty()) {
                            boolean isContinue = true;
                            if (xsMapping.getrQty().compareTo(mapping.getBeforeMergedQty()) >= 0 && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                newnxMapping.setGenPlanOrder(false);
                                newnxMapping.setCreateDepentRequire(false);
                                setIsClearSupplys(newnxMapping);
                                batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                xsMapping.setrQty(xsMapping.getrQty().subtract(mapping.getBeforeMergedQty()));
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                mapping.setCalDetail(false);
                                // An entry used up by the pre-merge quantity has nothing left for
                                // the children.
                                if (xsMapping.getrQty().compareTo(BigDecimal.ZERO) == 0) {
                                    isContinue = false;
                                }
                                if (isContinue) {
                                    richSupplyChildMappings(mapping, xsMapping, poNum, poId);
                                }
                            } else {
                                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(xsMapping.getrQty()));
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(xsMapping.getrQty());
                                newnxMapping.setGenPlanOrder(false);
                                setIsClearSupplys(newnxMapping);
                                newnxMapping.setCreateDepentRequire(false);
                                MRPUtil.batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                            }
                        } else if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) == 0 && mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
                            richSupplyChildMappings(mapping, xsMapping, poNum, poId);
                        } else {
                            // Without children, the still-open need is stored as the pre-merge
                            // quantity before a clone of the entry's size, with its PO list
                            // cleared, is queued.
                            if (mapping.getChildMappings() == null || mapping.getChildMappings().isEmpty()) {
                                mapping.setBeforeMergedQty(rQty);
                            }
                            DataBalanceTable.RSMapping splitMapping = mapping.clone();
                            splitMapping.setrQty(richQty);
                            splitMapping.setGenPlanOrder(false);
                            splitMapping.setCreateDepentRequire(false);
                            if (splitMapping.getPoList() != null) {
                                splitMapping.getPoList().clear();
                            }
                            setIsClearSupplys(splitMapping);
                            MRPUtil.batchRichUpdateFields(splitMapping, xsMapping, poNum, poId);
                            provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                        // The entry's whole quantity went to this need, so it leaves the
                        // material's list.
                        rsMappingIterator.remove();
                    }
                }
            }
        }
        return rQty;
    }

    /**
     * Hands the entry's quantity to mapping's children in order and stops once it reaches zero. A
     * child it fully covers is removed from mapping's children and stamped with the batch order.
     * The first child it cannot cover is reduced by the rest, and a clone with that rest is
     * queued. Entry 50 with children 20 and 40 removes the first, leaves the second at 10, queues
     * a clone of 30 and ends with the entry at zero.
     */
    public void richSupplyChildMappings(DataBalanceTable.RSMapping mapping, DataBalanceTable.RSMapping xsMapping, String poNum, Long poId) {
        Iterator<DataBalanceTable.RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
        while (childMappingIterator.hasNext() && xsMapping.getrQty().compareTo(BigDecimal.ZERO) > 0) {
            DataBalanceTable.RSMapping child = childMappingIterator.next();
            if (xsMapping.getrQty().compareTo(child.getrQty()) >= 0) {
                xsMapping.setrQty(xsMapping.getrQty().subtract(child.getrQty()));
                childMappingIterator.remove();
                MRPUtil.batchRichUpdateFields(child, xsMapping, poNum, poId);
            } else if (xsMapping.getrQty().compareTo(child.getrQty()) < 0) {
                child.setrQty(child.getrQty().subtract(xsMapping.getrQty()));
                DataBalanceTable.RSMapping newChildMapping = child.clone();
                newChildMapping.setrQty(xsMapping.getrQty());
                newChildMapping.setGenPlanOrder(false);
                newChildMapping.setCreateDepentRequire(false);
                setIsClearSupplys(newChildMapping);
                MRPUtil.batchRichUpdateFields(newChildMapping, xsMapping, poNum, poId);
                provider.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
                xsMapping.setrQty(BigDecimal.ZERO);
                break;
            }
        }
    }

    /**
     * The first call only sets the flag and leaves the mapping's supplies alone; every later call
     * on this instance gives the mapping a new empty supply list.
     */
    protected void setIsClearSupplys(DataBalanceTable.RSMapping mapping) {
        // 保证最小一个供应不被清空
        if (isClearSupplys) {
            mapping.setSupplys(new ArrayList<>());
        } else {
            isClearSupplys = true;
        }
    }
}
