package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.vo.DynamicCycleVo;

public class QuotaAllocationUtil {
    private static final Log logger =
            LogFactory.getLog(QuotaAllocationUtil.class);

    /**
     * 需求同步前，按日期合并相同需求mapping
     *
     * @param ctx
     * @param mergeDate
     * @param rsMappingMap
     * @param nxmapping
     * @param cache
     */
    public static void mergeCycleRsMapping(IMRPEnvProvider ctx, Date mergeDate, Map<Long, List<RSMapping>> rsMappingMap, RSMapping nxmapping, Map<Integer, Boolean> cache) {
        // CHECKSTYLE:OFF
        long cycleTime = mergeDate.getTime();
        nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), MRPUtil.getDateByCalendar(mergeDate, nxmapping, ctx).getTime());
        // CHECKSTYLE:ON
        List<RSMapping> rsMappingList = rsMappingMap.computeIfAbsent(cycleTime, k -> new ArrayList<>(16));
        if (!rsMappingList.isEmpty()) {
            boolean isMatch = false;
            for (RSMapping rsMapping : rsMappingList) {
                if (rsMapping.getBeforeMergedQty() == null) {
                    rsMapping.setBeforeMergedQty(rsMapping.getrQty());
                }
                if (requireMatch(ctx, rsMapping, nxmapping, cache)) {
                    isMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                rsMappingList.add(nxmapping);
            }
        } else {
            rsMappingList.add(nxmapping);
        }
    }

    public static boolean requireMatch(IMRPEnvProvider ctx, RSMapping rsMapping, RSMapping nxmapping, Map<Integer, Boolean> cache) {
        if (!MRPUtil.convert(rsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getAlias()), MaterialAttribute.OTHER.getValue()).equals(MRPUtil.convert(nxmapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getAlias()), MaterialAttribute.OTHER.getValue()))) {
            return false;
        }
        if (DataBalanceUtil.isMatch(ctx, rsMapping.getRequire(), nxmapping.getRequire(), true, cache) && DataBalanceUtil.isMatch(ctx, nxmapping.getRequire(), rsMapping.getRequire(), true, cache)) {
            rsMapping.setrQty(rsMapping.getrQty().add(nxmapping.getrQty()));
            nxmapping.setGenPlanOrder(false);
            nxmapping.setCreateDepentRequire(false);
            MRPUtil.addChildMapping(rsMapping, nxmapping, 2);
            return true;
        } else {
            return false;
        }
    }

    public static void addNewDynamicVo(Date date, Map<Long, List<RSMapping>> rsMappingMap, List<DynamicCycleVo> dynamicCycleVos, RSMapping nxMapping) {
        DynamicCycleVo dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
        dynamicCycleVos.add(dynamicCycleVo);
        List<RSMapping> rsMappingList = rsMappingMap.computeIfAbsent(date.getTime(), k -> new ArrayList<>(16));
        rsMappingList.add(nxMapping);
    }

    /**
     * 独供物料的物料匹配上，跟外协补料清单作扣减
     *
     * @param ctx
     * @param mapping
     * @param purQuotaRich
     * @param cache
     * @return 返回沟通扣减过后未满足的物料数量
     */
    public static BigDecimal richMappingSupply(IMRPEnvProvider ctx, RSMapping mapping, List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache) {
        RequireRowData require = mapping.getRequire();
        BigDecimal rQty = mapping.getrQty();
        Iterator<RSMapping> richIts = purQuotaRich.listIterator();
        while (richIts.hasNext()) {
            // CHECKSTYLE:OFF
            RSMapping xsMapping = richIts.next();
            if (!MRPUtil.convert(xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()).equals(MRPUtil.convert(mapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()))) {
                continue;
            }
            RowData rowData = DataMatchUtils.rsMappingToSupply(ctx, xsMapping);
            if (DataBalanceUtil.isMatch(ctx, require, rowData, cache)) {
                BigDecimal richQty = xsMapping.getrQty();
                if (richQty.compareTo(rQty) >= 0) {
                    richQty = richQty.subtract(rQty);
                    mapping.setrQty(rQty);
                    xsMapping.setrQty(richQty);
                    if(isHaveChild(mapping, false)){
                        //存在合并的子mapping 取合并前的rQty 优先不拆分运算
                        if (checkMergeQtyUpZero(mapping)) {
                            mapping.setrQty(mapping.getBeforeMergedQty());
                        }
                        for (RSMapping child : mapping.getChildMappings()) {
                            setOnlyDetailRSMapping(child, xsMapping);
                        }
                    }
                    setOnlyDetailRSMapping(mapping, xsMapping);

                    // 输出subtract 情况 0=0 1>0 -1<0
                    // CHECKSTYLE:ON
                    if (richQty.compareTo(BigDecimal.ZERO) <= 0) {
                        richIts.remove();
                    }
                    return BigDecimal.ZERO;
                } else {
                    //当存在分配的子mapping 拆分这些子mapping（补料mapping小于beforeMergedQty）
                    rQty = rQty.subtract(richQty);
                    if (isHaveChild(mapping,true)) {
                        if (checkMergeQtyUpZero(mapping) && richQty.compareTo(mapping.getBeforeMergedQty()) >= 0) {
                            //补料量大于mapping分摊量之和 >= 则不拆分 - 数量不变
                            DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                            newnxMapping.setrQty(mapping.getBeforeMergedQty());
                            setOnlyDetailRSMapping(newnxMapping, xsMapping, true);
                            ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                            xsMapping.setrQty(richQty.subtract(mapping.getBeforeMergedQty()));
                            mapping.setBeforeMergedQty(BigDecimal.ZERO);
                            mapping.setCalDetail(false);
                            richSupplyChildMappings(ctx, mapping, xsMapping);
                        } else {
                            mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(richQty));
                            DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                            newnxMapping.setrQty(richQty);
                            setOnlyDetailRSMapping(newnxMapping, xsMapping, true);
                            ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                        }
                    } else {
                        if (isHaveChild(mapping,false)) {
                            richSupplyChildMappings(ctx, mapping, xsMapping);
                        }else {
                            mapping.setBeforeMergedQty(rQty);
                            DataBalanceTable.RSMapping splitMapping = mapping.clone();
                            splitMapping.setrQty(richQty);
                            setOnlyDetailRSMapping(splitMapping, xsMapping, true);
                            ctx.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                    }
                    richIts.remove();
                }
            }
        }
        return rQty;
    }

    /**
     * mapping存在子mapping(优先于分摊前的mapping运算)&& 子mapping数量>0
     */
    private static void richSupplyChildMappings(IMRPEnvProvider ctx, RSMapping mapping, RSMapping richMapping) {
        BigDecimal richQty = richMapping.getrQty();
        Iterator<RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
        while (richQty.compareTo(BigDecimal.ZERO) > 0 && childMappingIterator.hasNext()) {
            DataBalanceTable.RSMapping child = childMappingIterator.next();
            if(richQty.compareTo(child.getrQty()) >= 0) {
                richQty = richQty.subtract(child.getrQty());
                childMappingIterator.remove();
                setOnlyDetailRSMapping(child, richMapping);
            }else if(richQty.compareTo(child.getrQty()) >= 0) {
                continue;
            }else {
                child.setrQty(child.getrQty().subtract(richQty));
                DataBalanceTable.RSMapping newChildMapping = child.clone();
                newChildMapping.setrQty(richQty);
                setOnlyDetailRSMapping(newChildMapping, richMapping, true);
                ctx.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
                break;
            }
        }
    }

    /**
     * 仅标记外协补料&处理获取清单供应
     *
     * @param mapping
     * @param richMapping
     */
    public static void setOnlyDetailRSMapping(RSMapping mapping, RSMapping richMapping) {
        setOnlyDetailRSMapping(mapping, richMapping, false);

    }

    /**
     * 仅标记外协补料&处理获取清单供应
     *
     * @param mapping
     * @param richMapping
     */
    public static void setOnlyDetailRSMapping(RSMapping mapping, RSMapping richMapping, boolean isClearSupply) {
        String poNum = richMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
        Long poId = richMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
        mapping.setGenPlanOrder(false);
        mapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
        mapping.getRequire().update(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(), richMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
        mapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), richMapping.getRequire().getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()));
        mapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), richMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()));
        mapping.getRequire().update(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(), richMapping.getRequire().getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
        mapping.setCreateDepentRequire(false);
        //重新分配的mapping 需要释放供应
        if(isClearSupply){
            mapping.setSupplys(new ArrayList<>());
        }
        if(mapping.getPoList() != null){
            mapping.getPoList().clear();
        }
    }

    public static boolean isHaveChild(RSMapping mapping, boolean checkMergeQtyUpZero) {
        boolean havChild = mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty();
        if (checkMergeQtyUpZero) {
            havChild = havChild && checkMergeQtyUpZero(mapping);
        }
        return havChild;
    }

    public static boolean checkMergeQtyUpZero(RSMapping mapping) {
        return mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0;
    }

    public static void setSupplierRSMapping(DataBalanceTable.RSMapping mapping, Long supplier, Long poId, String poNum) {
        mapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        mapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
    }

    public static void setSupplierAndOnlyDetailRSMapping(DataBalanceTable.RSMapping mapping, Long supplier, Long poId, String poNum, boolean isClearSupply) {
        mapping.setGenPlanOrder(false);
        mapping.setCreateDepentRequire(false);
        if(isClearSupply){
            mapping.setSupplys(new ArrayList<>(0));
        }
        if(mapping.getPoList() != null){
            mapping.getPoList().clear();
        }
        setSupplierRSMapping(mapping, supplier, poId, poNum);
    }

    public static void setSupplierChildMappings(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, Long poId, String poNum) {
        Iterator<RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
        while (qty.compareTo(BigDecimal.ZERO) > 0 && childMappingIterator.hasNext()) {
            DataBalanceTable.RSMapping child = childMappingIterator.next();
            if(qty.compareTo(child.getrQty()) >= 0) {
                qty = qty.subtract(child.getrQty());
                childMappingIterator.remove();
                setSupplierAndOnlyDetailRSMapping(child, supplier, poId, poNum, false);
                continue;
            }else if(qty.compareTo(child.getrQty()) >= 0) {
                continue;
            }else {
                child.setrQty(child.getrQty().subtract(qty));
                DataBalanceTable.RSMapping newChildMapping = child.clone();
                newChildMapping.setrQty(qty);
                setSupplierAndOnlyDetailRSMapping(newChildMapping, supplier, poId, poNum, true);
                ctx.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
                break;
            }
        }
    }

    public static RSMapping createRichEmptyRequire(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, boolean isGenPlanOrder) {
        RSMapping clone = mapping.clone();
        clone.setGenPlanOrder(isGenPlanOrder);
        clone.setCreateDepentRequire(isGenPlanOrder);
        clone.setClearRequire(true);
        clone.setrQty(qty);
        clone.setBeforeMergedQty(qty);
        clone.setSupplys(new ArrayList<>(0));
        clone.setChildMappings(null);
        clone.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        ctx.calcBalanceDetails().getUnVisitedMappings().add(clone);
        return clone;
    }

    public static boolean isPurchaseQuota(IMRPEnvProvider ctx, RequireRowData require) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean ispurquota = (boolean)planModel.getPlanDataByParam("ispurquota", false);
        if (ispurquota) {
            Long outquotaschemeid = (Long)planModel.getPlanDataByParam("outquotaschemeid", 0L);
            Long outsourcequotaid = (Long)planModel.getPlanDataByParam("outsourcequotaid", 0L);
            String materialAttr = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
            Long supplier = MRPUtil.convert(require.getValue(DefaultField.RequireField.SUPPLIER.getName()), 0L);
            boolean ifCalc = StringUtils.equals("10050", materialAttr) && outsourcequotaid > 0L ||
                    StringUtils.equals("10040", materialAttr) && outquotaschemeid > 0L;
            ispurquota = ifCalc && supplier <= 0L;
        }
        return ispurquota;
    }

    /**
     * 调用配额计算服务，获取各供应商的配额基数
     *
     * @param ctx
     * @param require          需求行数据
     * @param rQty
     * @param historySupplierQty
     * @return 供应商，供应商配额基数
     */
    public static Map<Long,BigDecimal> getSupplierRatio(IMRPEnvProvider ctx, RequireRowData require, BigDecimal rQty, Map<String, Map<String, BigDecimal>> historySupplierQty) {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        PlanModel planModel = ctx.getService(PlanModel.class);
        Long material = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        Long org = MRPUtil.convert(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
        //物料属性
        String materialAttr = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
        long quotaSchemeID = 0;
        if ("10040".equals(materialAttr)) { // 采购
            // 配额方案ID
            quotaSchemeID = (Long) planModel.getPlanDataByParam("outquotaschemeid", 0L);
        } else { // 委外
            // 委外方案ID
            quotaSchemeID = (Long) planModel.getPlanDataByParam("outsourcequotaid", 0L);
        }

        // 目标供应商、供应商配额基数
        Map<Long, BigDecimal> supplierRatio = new LinkedHashMap<>(16);

        Long uuID = ID.genLongId();
        org = cacheDatas.getPurOrgBySupplyOrg(org);

        // 入参 param
        Map<String, Object> param = new HashMap<>();

        // quotaSchemeID:Long:配额方案
        param.put("quotaSchemeID", quotaSchemeID);

        // dataInfos:Map<uuid, Map<String,Object>>:数据字段
        Map<String, Object> dataInfos = new HashMap<>();
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("org", org); // 采购组织
        dataInfo.put("material", material); // 物料
        Date planDate = runLogModel.getPlanDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = sdf.format(planDate);
        dataInfo.put("validdate", format); // 有效时间
        dataInfo.put("baseQty", rQty); // 需求数量

        /*
     * 按组织+物料累计各供应商已分配的配额基数，
     * 非空时作为supplierBaseQty传入配额计算
     */
        String orgAndMid = String.format("%s\u0001%s", org, material);
        Map<String, BigDecimal> supplierBaseQty = historySupplierQty.computeIfAbsent(orgAndMid, k -> new HashMap<>(2));
        if (!supplierBaseQty.isEmpty()) {
            dataInfo.put("supplierBaseQty", supplierBaseQty);
        }
        dataInfos.put(String.valueOf(uuID), dataInfo);
        param.put("dataInfos", dataInfos);

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-Quota-getSupplierRatio-param: %s", ctx.getMRPContextId(), JSON.toJSONString(param)));
        }
        Map<String, Object> result = null;
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.getSupplierRatio", "getSupplierRatio")) {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                    "msbdQuotaService", "quotaCalculateService", new Object[]{param});
        }
        // 处理返回结果
        if (result != null && (Boolean) result.get("success")) {
            // 返回成功
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("quotaRecordDetails");
            if (data != null) {
                for (Map<String, Object> map : data) {
                    Boolean dataSuccess = (Boolean) map.get("dataSuccess");
                    if (dataSuccess) {
                        // 处理配额计算结果
                        // quotaCalculateResultInfos的格式：Map<uuid, list<map<String, object>>>
                        Map<Object, List<Map<String, Object>>> quotaCalculateResultInfos = (Map<Object, List<Map<String, Object>>>) map.get("quotaCalculateResultInfos");
                        for (List<Map<String, Object>> resultList : quotaCalculateResultInfos.values()) {
                            for (Map<String, Object> values : resultList) {
                                Long supplierId = MRPUtil.convert(values.get("supplier"), 0L);
                                // 配额基数取配额组件返回的srcAdjustBaseQty
                                BigDecimal quotaBaseQty = MRPUtil.convert(values.get("srcAdjustBaseQty"), BigDecimal.ZERO);
                                if (quotaBaseQty.compareTo(BigDecimal.ZERO) > 0 && supplierId > 0) {
                                    supplierRatio.put(supplierId, quotaBaseQty);
                                    supplierBaseQty.put(supplierId.toString(), supplierBaseQty.getOrDefault(supplierId.toString(), BigDecimal.ZERO).add(quotaBaseQty)); // 累加供应商基数
                                }
                            }
                        }
                    } else {
                        String recordDetail = (String) map.get("recordDetail");
                        logger.warn(String.format("ctxid: %s, mrprunner-getSupplierRatio-fail, recordDetail: %s", ctx.getMRPContextId(), recordDetail));
                    }
                }
            }
        } else if (result != null && !(Boolean) result.get("success")) {
            String detail = (String) result.get("detail");
            if (StringUtils.isBlank(detail)) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("quotaRecordDetails");
                if (data != null) {
                    for (Map<String, Object> map : data) {
                        Boolean dataSuccess = (Boolean) map.get("dataSuccess");
                        if (!dataSuccess) {
                            sb.append(map.get("recordDetail")).append(',');
                        }
                    }
                }
                detail = sb.toString();
            }
            logger.warn(String.format("ctxid: %s, mrprunner-getSupplierRatio-fail, recordDetail: %s", ctx.getMRPContextId(), detail));
        }

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) && result != null) {
            logger.warn(String.format("ctxid: %s, mrprunner-Quota-getSupplierRatio-result: %s", ctx.getMRPContextId(), JSON.toJSONString(result)));
        }
        return supplierRatio;
    }
}
