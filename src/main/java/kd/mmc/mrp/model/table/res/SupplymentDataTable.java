package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

public class SupplymentDataTable extends AbstractResModelDataTable implements Serializable {
    private static final long serialVersionUID = 1L;

    private int llc = 0;

    public SupplymentDataTable() {

    }
    public SupplymentDataTable(CalEnv runParam, Set<String> indexCols) {
        super(runParam, indexCols);
        this.filterKeyName = MultiThreadCacheKey.KEY_SUPPLY_FILTER;
    }

    public void setLLC(int llc) {
        this.llc = llc;
    }

    @Override
    protected boolean setDefaultData(Object[] rowData) {
        int idx = getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
        if (1 == MRPUtil.convert(rowData[idx], 0)) {
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            rowData[getColIdx().get(DefaultField.SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();
        }
        return super.setDefaultData(rowData);
    }

    @Override
    public String getLogo(Object[] row) {
        Object value = row[(getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName()))];
        Object seq = row[getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())];
        Object material = row[getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())];

        // 单据编码(%1$s)-分录行号(%2$s)-
        String name = (value == null) ? null : String.format(ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-", "SupplymentDataTable_0", ""), value.toString(), (seq == null) ? 0 : seq);
        if (name == null) {
            value = row[(getColIdx().get(DefaultField.SupplyField.BILLID.getName()))];
            name = (value == null) ? null : String.format(ResManager.loadKDString("", "SupplymentDataTable_1", ""), value.toString());
        }

        if (material != null) {
            MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            String number = mData[0];
            name += String.format(ResManager.loadKDString("", "SupplymentDataTable_2", ""), number);
        }

        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        String alias = DefaultField.SupplyField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }

        return alias;
    }

    @Override
    protected void afterFillRow(Object[] row,String modelId, String resDataName, String resDataId) {
        afterFillRowImpl(row,modelId, resDataName, resDataId);
    }

    public void afterFillRowImpl(Object[] row, String modelId, String resDataName, String resDataId) {
        PlanModel planModel = runParam.getService(PlanModel.class);

        row[getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
        row[getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
        if (StringUtils.isNotBlank(modelId)) row[getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = modelId;

        Integer pidx = planModel.getSupplyPrioritys(resDataId);
        row[getColIdx().get(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName())] = pidx;
        row[getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())] = false;

        Integer idx = getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
        String supplyOrgId = String.valueOf(row[idx]);
        row[getColIdx().get(DefaultField.SupplyField.__ISCENTERTRANS__.getName())] = planModel.isOnWayTransfer(supplyOrgId);

        row[getColIdx().get(DefaultField.SupplyField.QTY.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.SupplyField.QTY.getName())]);
        if (row[getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] == null) {
            row[getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = 0L;
        }
        row[getColIdx().get(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName())] = true;
    }

    @Override
    public List<RowData> fetchRow(Collection<Integer> rows) {
        return fetchRow(rows, false);
    }

    public List<RowData> fetchRow(Collection<Integer> rows, boolean isIgnoreOccupation) {
        if (rows == null) {
            return null;
        }
        List<RowData> datas = new ArrayList<>(rows.size());
        for (Iterator<Integer> iter = rows.iterator(); iter.hasNext();) {
            Integer next = iter.next();
            RowData data = new RowData(srcDatas, getColIdx(), getSrcDatas().getDatas().get(next), next, ResType.SUPPLY);
            Object[] values = data.getValues();
            if(!isIgnoreOccupation && (Boolean) values[getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())]) {
                continue;
            }

            datas.add(data);
        }

        return datas;
    }

    public List<Integer> sortByPriority(String productOrgUnitID, List<Integer> rows, String strategyId) {
        ResDataModelCollection res = runParam.getService(ResDataModelCollection.class);
        return res.sortByPriority(this, productOrgUnitID, rows, strategyId);
    }

    private IntBitSet removedRows = BitSetFactory.createIntBitSet();// 需要删除的行,用位存

    // 锁定
    public void lock(Collection<Integer> rows, Integer requireIdx) {
        for (Iterator<Integer> iter = rows.iterator(); iter.hasNext();) {
            Integer idx = iter.next();

            Object[] row = getSrcDatas().getDatas().get(idx);
            getSrcDatas().getDatas().updateValue(idx, getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.name()), true);
            getSrcDatas().getDatas().updateValue(idx, getColIdx().get(DefaultField.SupplyField.__REQUIRE_IDX__.name()), requireIdx); // 记录下被占用行的请求行号

            removedRows.set(idx);
        }

        ColumnDatas col = index.get(DefaultField.SupplyField.MATERIAL.getName());
        col.lockRows(new HashSet<Integer>(rows));
    }

    /*************************
     * 取消锁定
     *****************************/
    public void unlock(Collection<Integer> rows) {
        for (Iterator<Integer> iter = rows.iterator(); iter.hasNext();) {
            Integer idx = iter.next();

            Object[] row = getSrcDatas().getDatas().get(idx);
            getSrcDatas().getDatas().updateValue(idx, getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.name()), false);

            removedRows.remove(idx);
        }

        ColumnDatas col = index.get(DefaultField.SupplyField.MATERIAL.getName());
        col.unLockRows(new HashSet<Integer>(rows));
    }

    // 设置当前值
    public void setValue(String colLabel, Object value, Integer idx) {
        Object[] row = getSrcDatas().getDatas().get(idx);

        getSrcDatas().getDatas().updateValue(idx, getColIdx().get(colLabel), value);
    }

    @Override
    public ColumnDatas getCol(String colLabel) {
        return super.getCol(colLabel);
    }

    /**
     * 拆分行
     */
    public RowData split(RowData src, BigDecimal newQty) {
        return split(src, newQty, (IMRPEnvProvider) runParam);
    }

    /**
     * 拆分行
     */
    public RowData split(RowData src, BigDecimal newQty, IMRPEnvProvider ctx) {
        RowData splitCopy = src.clone();

        splitCopy.update(DefaultField.CommonField.ID.name(), UUID.randomUUID().toString());
        splitCopy.update(DefaultField.SupplyField.QTY.getName(), newQty);
        splitCopy.update(DefaultField.SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);
        Object srcID = src.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
        if (srcID == null) {
            srcID = src.getValue(DefaultField.CommonField.ID.name());
        }
        splitCopy.update(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(), srcID);

        // 计算原始数量和损耗率
        BigDecimal qty = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.QTY.getName())).subtract(newQty);

        BigDecimal yieldCal = BigDecimal.ONE;
        if (src.getValue(DefaultField.SupplyField.YIELD.getName()) != null && ctx.isYield()) {
            yieldCal = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.YIELD.getName()));
        }

        if (yieldCal.compareTo(BigDecimal.ONE) < 0 && yieldCal.compareTo(BigDecimal.ZERO) > 0) {
            Object unitId = src.getValue(DefaultField.SupplyField.BASEUNIT.getName());
            BigDecimal originQty = MRPUtil.calcYield(yieldCal, unitId, qty, ctx, false);
            BigDecimal splitCopyOriginQty = MRPUtil.calcYield(yieldCal, unitId, newQty, ctx, false);
            src.update(DefaultField.SupplyField.QTY.getName(), qty);
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), originQty);
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), splitCopyOriginQty);
        } else {
            src.update(DefaultField.SupplyField.QTY.getName(), qty);
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), qty);
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), newQty);
        }

        return splitCopy;
    }

    /**
     * 拆分状态库存的供应计划
     */
    public RowData[] splitStorage(RowData src, BigDecimal newQty) {
        // 默认值赋一份
        RowData[] splitCopys = {src.clone()};
        BigDecimal qty = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.QTY.getName()));
        int index = 0;
        // 记录拆分源供应
        Object srcID = src.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
        if (srcID == null) {
            srcID = src.getValue(DefaultField.SupplyField.BILLID.getName());
        }
        src.update(DefaultField.SupplyField.QTY.getName(), newQty);
        src.update(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(), srcID);// 记录来自于哪一个供应
        src.update(DefaultField.SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);
        // 拆分的供应计划和当前供应计划是由合适数量时直接返回，不应该拆分
        if (qty.compareTo(newQty) == 0) {
            return null;
        }

        splitCopys[index].update(DefaultField.CommonField.ID.name(), UUID.randomUUID().toString());
        splitCopys[index].update(DefaultField.SupplyField.QTY.getName(), qty.subtract(newQty));


        return splitCopys;
    }

    private static final Log logger = LogFactory.getLog(SupplymentDataTable.class);

    @Override
    protected boolean isValidDate(CalEnv runParam, Object[] rowData,String modelId, String resDataId) {
        PlanModel planModel = runParam.getService(PlanModel.class);
        CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
        RequireDataModel requireDataModel = runParam.getService(RequireDataModel.class);
        if (MRPUtil.isRemoveHisBill(runParam, MRPUtil.convert(rowData[getColIdx().get(DefaultField.SupplyField.BILLID.getName())], 0L), modelId, llc)) {
            return false;
        }

        Integer idx = getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
        String supplyOrgId = String.valueOf(rowData[idx]);
        idx = getColIdx().get(DefaultField.SupplyField.QTY.getName());
        String materialId = String.valueOf(rowData[getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())]);

        // 数量必须大于零
        if (BigDecimal.ZERO.compareTo(MRPUtil.convert(rowData[idx], BigDecimal.ZERO)) >= 0) {
            idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
            rowData[idx] = "86";
            idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
            rowData[idx] = String.format(ResManager.loadKDString("无效的供应数量%s。", "SupplymentDataTable_3", ""), rowData[getColIdx().get(DefaultField.SupplyField.QTY.getName())]);

            return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }

        /********************************* 判断供应组织是否失效 ***************************************/
        idx = getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
        if (1 == MRPUtil.convert(rowData[idx], 0)) {// 是状态库存，只判断供应组织，时间一律算成计划日期
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            rowData[getColIdx().get(DefaultField.SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();
            // 判断供应组织是否有效
            if (!planModel.getOrgs().contains(supplyOrgId)) {
                idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
                rowData[idx] = "85";
                idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
                rowData[idx] = ResManager.loadKDString("", "SupplymentDataTable_4", "");
                logger.warn(String.format("ctxid: %s, mrprunner-remove-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s", runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
                return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            }
            return true;
        }
        if (!planModel.getRequirorgs().contains(supplyOrgId)) {
            idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
            rowData[idx] = "85";
            idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
            rowData[idx] = ResManager.loadKDString("", "SupplymentDataTable_4", "");
            logger.warn(String.format("ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s", runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
            return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }

        /**
         * 判断供应日期
         */
        MRPWorkCalendarManager manager = runParam.dateManager();
        idx = getColIdx().get(DefaultField.SupplyField.DATE.getName());
        Date supplyDate = MRPUtil.normalize(new Date((long) rowData[idx]));
        rowData[idx] = supplyDate.getTime();

        Date startDate = manager.getBeginDateSupply(supplyOrgId, null);
        Date endDate = manager.getEndDateOutLook(supplyOrgId, null);
        OrgBasedCalendarModel sOcm = manager.get(supplyOrgId, null);
        int startseq = sOcm.getWorkDaySeq(startDate);
        int endseq = sOcm.getWorkDaySeq(endDate);
        int dayseq = sOcm.getWorkDaySeq(supplyDate);
        boolean ret = !(startseq > dayseq || endseq < dayseq);

        if (!ret) {
            idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
            rowData[idx] = "86";
            idx = getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
            // 供应时间超出计算范围。
            rowData[idx] = ResManager.loadKDString("供应时间超出计算范围。", "SupplymentDataTable_5", "");
            logger.warn(String.format("ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s", runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
            return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }
        return ret;
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        return new RowData(srcDatas, getColIdx(), getSrcDatas().getDatas().get(rowIdx), rowIdx, ResType.SUPPLY);
    }

    @Override
    public void clear() {
        super.clear();
        removedRows = BitSetFactory.createIntBitSet();
    }

    private Map<String, Integer> r2Row = new HashMap<>(16);

    private Map<String, Integer> s2Col = new HashMap<>(16);

    private Map<String, ReserveData> s2Reserve = new HashMap<>(16);

    private Map<String, ReserveData> r2Reserve = new HashMap<>(16);

    private Map<String, ReserveData> reserveDatas;

    private Map<String, BigDecimal> singleSpSumQty = new HashMap<>(16);

    private Set<String> requireIsCheckReserve = new HashSet<>(2);

    public void initReserveMapping(RequirementDataTable requireTbl, List<Object[]> datas) {
        if (datas.isEmpty()) {
            return;
        }
        int row = 0;
        int col = 0;
        for (int i = 0; i < requireTbl.size(); i++) {
            Long bill_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), i), 0L);
            Long billentry_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), i), 0L);
            if (billentry_id == 0L) {
                billentry_id = bill_id;
            }
            String key = bill_id.toString() + '-' + billentry_id;
            if (!r2Row.containsKey(key)) {
                r2Row.put(key, row++);
            }
        }
        for (int i = 0; i < size(); i++) {
            Long bill_id = MRPUtil.convert(getValue(DefaultField.SupplyField.BILLID.getName(), i), 0L);
            Long billentry_id = MRPUtil.convert(getValue(DefaultField.SupplyField.BILLENTRYID.getName(), i), 0L);
            if (billentry_id == 0L) {
                billentry_id = bill_id;
            }
            String key = bill_id.toString() + '-' + billentry_id;
            if (!s2Col.containsKey(key)) {
                s2Col.put(key, col++);
            }
            BigDecimal qty = MRPUtil.convert(getValue(DefaultField.SupplyField.QTY.getName(), i), BigDecimal.ZERO);
            qty = singleSpSumQty.getOrDefault(key, BigDecimal.ZERO).add(qty);
            singleSpSumQty.put(key, qty);
        }
        reserveDatas = new HashMap<>(row);

        Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
        Map<String, LinkedHashMap<String, BigDecimal>> reqResSupQtyNotCalc = new HashMap<>(16);
        Set<Integer> useRequireRow = new HashSet<>(16);
        Set<Integer> useSupplyCol = new HashSet<>(16);
        Map<String, Map<String, ReserveData>> sup2reqQtyMap = new HashMap<>(datas.size());
        for (Object[] value : datas) {
            RowData rowData = new RowData(srcDatas, reserveColIndex, value, -1, ResType.RESERVE);
            String bal_obj = rowData.getString("bal_obj");
            String bill_obj = rowData.getString("bill_obj");
            Long bill_id = 0L;
            if (rowData.getLong("bill_id") != null) {
                bill_id = rowData.getLong("bill_id");
            }

            Long billentry_id = 0L;
            if (rowData.getLong("billentry_id") != null) {
                billentry_id = rowData.getLong("billentry_id");
            }
            if (billentry_id <= 0) {
                billentry_id = bill_id;
            }
            Long bal_id = 0L;
            if (rowData.getLong("bal_id") != null) {
                bal_id = rowData.getLong("bal_id");
            }

            Long bal_entryid = 0L;
            if (rowData.getLong("bal_entryid") != null) {
                bal_entryid = rowData.getLong("bal_entryid");
            }
            if (bal_entryid <= 0) {
                bal_entryid = bal_id;
            }
            BigDecimal base_qty = rowData.getBigDecimal("base_qty");

            if (MRPUtil.isRemoveHisBill(runParam, bill_id, bill_obj, llc) || MRPUtil.isRemoveHisBill(runParam, bal_id, bal_obj, llc) || base_qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            boolean isweak = rowData.getBoolean("isweak");
            String key = bill_id.toString() + '-' + billentry_id;
            Integer r = r2Row.get(key);
            if (r != null) {
                ReserveData requireR = r2Reserve.computeIfAbsent(key, k -> new ReserveData());
                requireR.addReserveQty(base_qty, isweak);
            }
            key = bal_id.toString() + '-' + bal_entryid;
            Integer c = s2Col.get(key);
            if (c != null) {
                ReserveData supplyR = s2Reserve.computeIfAbsent(key, k -> new ReserveData());
                supplyR.addReserveQty(base_qty, isweak);
            }
            if (r != null && c == null) {
                Map<String, BigDecimal> map = reqResSupQtyNotCalc.computeIfAbsent(bill_id.toString() + '-' + billentry_id, k -> new LinkedHashMap<>(4));
                String balKey = String.format("%s\u0001%s\u0001%s", rowData.get("bal_obj"), bal_id, bal_entryid);
                BigDecimal notCalcQty = map.getOrDefault(balKey, BigDecimal.ZERO);
                notCalcQty = notCalcQty.add(base_qty);
                map.put(balKey, notCalcQty);
            }

            Map<String, ReserveData> reqQtyMap = sup2reqQtyMap.computeIfAbsent(bal_id.toString() + '-' + bal_entryid, k -> new HashMap<>(2));
            ReserveData reqQtyReserveData = reqQtyMap.computeIfAbsent(bill_id.toString() + '-' + billentry_id, k -> new ReserveData());
            reqQtyReserveData.addReserveQty(base_qty, isweak);

            if (r != null && c != null) {
                useRequireRow.add(r);
                useSupplyCol.add(c);

                ReserveData reserveData = reserveDatas.computeIfAbsent(String.valueOf(r) + '-' + String.valueOf(c), k -> new ReserveData());
                reserveData.addReserveQty(base_qty, isweak);
            }
        }
        if (useRequireRow.isEmpty()) {
            r2Row = new HashMap<>(0);
        } else {
            r2Row.entrySet().removeIf(entry -> !useRequireRow.contains(entry.getValue()));
        }
        if (useSupplyCol.isEmpty()) {
            s2Col = new HashMap<>(0);
        } else {
            s2Col.entrySet().removeIf(entry -> !useSupplyCol.contains(entry.getValue()));
        }

        if (!reqResSupQtyNotCalc.isEmpty()) {
            for (int i = 0; i < requireTbl.size(); i++) {
                Long bill_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), i), 0L);
                Long billentry_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), i), 0L);
                if (billentry_id == 0L) {
                    billentry_id = bill_id;
                }
                String key = bill_id.toString() + '-' + billentry_id;
                Map<String, BigDecimal> map = reqResSupQtyNotCalc.get(key);
                if (map != null) {
                    Long material = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), i), 0L);
                    String billEntity = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(), i), "");
                    String billNo = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(), i), "");
                    Integer billEntrySeq = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(), i), 0);
                    String reserve_billno = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLNO.getName(), i), "");
                    Long reserve_billid = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLID.getName(), i), 0L);
                    Long reserve_billentryid = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLENTRYID.getName(), i), 0L);
                    Integer reserve_billentryseq = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName(), i), 0);
                    boolean isGetReserveData = reserve_billno != null && reserve_billid != null && reserve_billid > 0L;
                    IMRPEnvProvider ctx = (IMRPEnvProvider) runParam;
                    RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
                    String outPutType = requireDataModel.getOutputType();

                    BigDecimal notCalcQty = BigDecimal.ZERO;
                    BigDecimal qty = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(), i), BigDecimal.ZERO);// 最精细的需求量
                    for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                        BigDecimal noQty = entry.getValue();
                        if (notCalcQty.compareTo(qty) >= 0) {
                            break;
                        }
                        if (noQty.compareTo(BigDecimal.ZERO) <= 0) {
                            continue;
                        }
                        notCalcQty = notCalcQty.add(noQty);
                        if (notCalcQty.compareTo(qty) >= 0) {
                            noQty = qty.subtract(notCalcQty.subtract(noQty));
                            notCalcQty = qty;
                        }

                        entry.setValue(entry.getValue().subtract(noQty));
                        // 获得相关的预留关系
                        if (isGetReserveData && noQty.compareTo(BigDecimal.ZERO) > 0) {
                            List<Map<String, Object>> list = ctx.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
                            String[] str = entry.getKey().split("\u0001");
                            Map<String, Object> resMap = new HashMap<>(32);
                            resMap.put("ori_bill_obj", billEntity);
                            resMap.put("ori_bill_no", billNo);
                            resMap.put("ori_bill_id", bill_id);
                            resMap.put("ori_billentry_id", billentry_id);
                            resMap.put("ori_billentry_seq", billEntrySeq);
                            resMap.put("bill_obj", outPutType);
                            resMap.put("r_sale_org", MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), i), 0L));
                            resMap.put("bill_no", reserve_billno);
                            resMap.put("bill_id", reserve_billid);
                            resMap.put("billentry_id", reserve_billentryid);
                            resMap.put("billentry_seq", reserve_billentryseq);
                            resMap.put("s_materiel", material);
                            resMap.put("bal_obj", str[0]);

                            resMap.put("bal_id", MRPUtil.convert(str[1], 0L));
                            resMap.put("bal_entryid", MRPUtil.convert(str[2], 0L));
                            resMap.put("qty", noQty);
                            resMap.put("base_qty", noQty);
                            resMap.put("ori_qty", noQty);
                            resMap.put("isDependReqReserve", "1");
                            list.add(resMap);
                        }

                    }
                    // 说明未能完全计算
                    if (notCalcQty.compareTo(BigDecimal.ZERO) > 0) {
                        requireTbl.updateValue(DefaultField.RequireField.__MERGE_REQQTY_.getName(), i, qty);
                        requireTbl.updateValue(DefaultField.RequireField.QTY.getName(), i, qty.subtract(notCalcQty));
                        // 预留依赖计算未完全
                        String msg = MRPUtil.appendExceptionMsg(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), i),
                                                                String.format(ResManager.loadKDString("", "SupplymentDataTable_7", ""), notCalcQty.stripTrailingZeros().toPlainString()));
                        String num = MRPUtil.appendExceptionNumber(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), i), "100");
                        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), i, num);
                        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), i, msg);

                    }
                }


            }
        }
        splitSupplyByReserveMapping(sup2reqQtyMap);
    }

    private void splitSupplyByReserveMapping(Map<String, Map<String, ReserveData>> sup2reqQtyMap) {
        int size = size();
        for (int i = 0; i < size; i++) {
            Long bill_id = MRPUtil.convert(getValue(DefaultField.SupplyField.BILLID.getName(), i), 0L);
            Long billentry_id = MRPUtil.convert(getValue(DefaultField.SupplyField.BILLENTRYID.getName(), i), 0L);
            if (billentry_id == 0L) {
                billentry_id = bill_id;
            }
            BigDecimal sQty = MRPUtil.convert(getValue(DefaultField.SupplyField.QTY.getName(), i), BigDecimal.ZERO);
            String key = bill_id.toString() + '-' + billentry_id;
            Map<String, ReserveData> reqQtyMap = sup2reqQtyMap.get(key);
            if (!(reqQtyMap == null || sQty.compareTo(BigDecimal.ZERO) <= 0)) {
                for (Map.Entry<String, ReserveData> entry : reqQtyMap.entrySet()) {
                    String requireKey = entry.getKey();
                    ReserveData reserveData = entry.getValue();
                    BigDecimal reserveQty = reserveData.getReserveQty();
                    BigDecimal weakQty = reserveData.getWeakReserveQty();
                    sQty = splitSupplyByReserveQty(reserveQty, reserveData, sQty, i, requireKey, false);
                    sQty = splitSupplyByReserveQty(weakQty, reserveData, sQty, i, requireKey, true);
                }
            }
        }
    }

    private BigDecimal splitSupplyByReserveQty(BigDecimal reserveQty, ReserveData reserveData, BigDecimal sQty, int i, String requireKey, boolean isWeak) {
        if (reserveQty.compareTo(BigDecimal.ZERO) > 0 && sQty.compareTo(BigDecimal.ZERO) > 0) {
            if (sQty.compareTo(reserveQty) > 0) {
                RowData split = split(fetchRow(i), reserveQty);
                i = fill(split);

                reserveData.addReserveQty(reserveQty.negate(), isWeak);
                sQty = sQty.subtract(reserveQty);
            } else {
                reserveData.addReserveQty(sQty.negate(), isWeak);
                sQty = BigDecimal.ZERO;
            }
            updateValue(DefaultField.SupplyField.__RESERVE_REQUIRE_KEY_.getName(), i, requireKey);

            updateValue(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(), i, true);

            if (isWeak) {
                updateValue(DefaultField.SupplyField._IS_WEAK_RESERVE_SUPPLY_.getName(), i, true);
            }
        }
        return sQty;
    }

    public void refreshReserveMapping(RequirementDataTable requireTbl, List<Object[]> datas) {
        r2Row.clear();
        s2Col.clear();
        s2Reserve.clear();
        r2Reserve.clear();
        singleSpSumQty.clear();
        requireIsCheckReserve.clear();
        reserveDatas = null;
        initReserveMapping(requireTbl, datas);
    }

    public List<Integer> sortSupplyByReserve(IMRPEnvProvider env, List<Integer> supplys, RequireRowData requireData) {
        PlanModel planModel = env.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        String ocpWeakReserve = planModel.getOcpWeakReserve();
        if (!isReserve) {
            return supplys;
        }
        Long reqBillId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLID.getName()), 0L);
        Long reqBillEntryId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), 0L);
        if (reqBillEntryId == 0L) {
            reqBillEntryId = reqBillId;
        }
        String rKey = reqBillId.toString() + '-' + reqBillEntryId;
        Integer row = r2Row.get(rKey);
        Set<Integer> supplySet = new HashSet<>(supplys);
        if (!(row == null || !this.requireIsCheckReserve.add(rKey))) {
            Long productStorageOrgUnitID = DataBalanceUtil.getPlanScopeRequireOrg(requireData);
            String material = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
            String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(productStorageOrgUnitID.toString(), material);
            SupplyStruct ss = planModel.getPriorityRelations().getOrDefault(productStorageOrgUnitID.toString(), new SupplyStruct());
            ColumnDatas columnDatas = getCol(DefaultField.SupplyField.__RESERVE_REQUIRE_KEY_.getName());
            List<Integer> list = columnDatas.get(rKey);
            for (Integer i : list) {
                if (!supplySet.contains(i)) {
                    RowData supply = fetchRow(i);
                    Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
                    Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
                    //如果已经被锁定了，跳过
                    if ((isLocked == null || !(boolean) isLocked) && (isReplace == null || !(boolean) isReplace)) {

                        //如果没有预留，跳过
                        Long bill_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
                        Long billentry_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
                        if (billentry_id == 0L) {
                            billentry_id = bill_id;
                        }
                        String key = bill_id.toString() + '-' + billentry_id;
                        Integer col = s2Col.get(key);
                        if (!(col == null || reserveDatas.get(String.valueOf(row) + '-' + String.valueOf(col)) == null)) {
                            if (supply.getValue(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName()) == null) {
                                Long planScope = DataBalanceUtil.getSupplyPlanScope(env, ss, productStorageOrgUnitID, material, false, cacheKey, supply);
                                supply.update(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName(), planScope);
                            }
                            supplys.add(i);
                        }
                    }
                }
            }
        }
        //重新进行排序
        List<Integer> sp = new ArrayList<>();

        ListIterator<Integer> its = supplys.listIterator();
        while (its.hasNext()) {
            Integer next = its.next();
            RowData supply = fetchRow(next);
            String requireKey = supply.getString(DefaultField.SupplyField.__RESERVE_REQUIRE_KEY_.getName());
            boolean isReserveRequire = MRPUtil.convert(supply.getValue(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName()), false);
            boolean isWeakReserve = MRPUtil.convert(supply.getValue(DefaultField.SupplyField._IS_WEAK_RESERVE_SUPPLY_.getName()), false);
            if (isReserveRequire && StringUtils.isNotBlank(requireKey)){
                if (requireKey.equals(rKey)) {
                    sp.add(next);
                    its.remove();
                    continue;
                }
                if (!(isWeakReserve && StringUtils.equalsIgnoreCase(ocpWeakReserve, "1"))) {
                    its.remove();
                }
            }
        }
        sp.addAll(supplys);
        return sp;
    }

    public Map<String, ReserveData> getS2Reserve() {
        return s2Reserve;
    }

    public Map<String, ReserveData> getR2Reserve() {
        return r2Reserve;
    }

    public Map<String, Integer> getR2Row() {
        return r2Row;
    }

    public Map<String, Integer> getS2Col() {
        return s2Col;
    }

    public Map<String, ReserveData> getReserveDatas() {
        return reserveDatas;
    }

    public Map<String, BigDecimal> getSingleSpSumQty() {
        return singleSpSumQty;
    }
    public void clearReserveDataCache(){
        r2Row = new HashMap<>(16);
        s2Col = new HashMap<>(16);
        s2Reserve = new HashMap<>(16);
        r2Reserve = new HashMap<>(16);
        singleSpSumQty = new HashMap<>(16);
        requireIsCheckReserve = new HashSet<>(2);
        reserveDatas = null;
    }
}
