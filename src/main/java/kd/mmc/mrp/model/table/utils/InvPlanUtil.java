package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

public class InvPlanUtil {

    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData invRequire, Object org, Object material) {
        updateInvRequireFields(ctx, invRequire, org, material, null);
    }

    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData invRequire, Object org, Object material, InvLevelEntry invLevelEntry) {
        InventoryModel invModel = ctx.getService(InventoryModel.class);
        InvLevel invLevel = invModel.getInvLevel();
        if (invLevel == null) {
            return;
        }
        org = MRPUtil.convert(org, 0L); // 允许为空
        material = MRPUtil.convert(material, 0L); // 允许为空

        if (invLevelEntry == null) {
            invLevelEntry = invLevel.getEntry(org, material, new HashMap<>(getExtendValMap(ctx, invRequire, 0)));
        }
        if (invLevelEntry == null) {
            return;
        }
        invRequire.update(DefaultField.RequireField.BILLID.getName(), invLevelEntry.getId());
        invRequire.update(DefaultField.RequireField.BILLENTRYID.getName(), invLevelEntry.getEntryId());
        invRequire.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), invLevelEntry.getSeq());
        invRequire.update(DefaultField.RequireField.BILLNUMBER.getName(), getInvLevelBillNo(ctx, invLevelEntry));
        invRequire.update(DefaultField.RequireField.BILL_ENTITY.getName(), "msplan_invlevel");
        invRequire.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("", "InvPlanUtil_0", ""));
        invRequire.update(DefaultField.RequireField.__REQUIRE_SOURCE__.getName(), null); //反写低高水位需求, 清空上一次修改的需求
    }


    /**
     * 更新低高水位需求的 billId, billEntryId ... 字段 ----> 关联物料需求的单号物料单号
     */
    public static void updateInvRequireFieldsByMPlan(IMRPEnvProvider ctx, RequireRowData invRequire) {
        Map<String, RequireRowData> invPlanKey2Require = ctx.getInvPlanKey2Require();
        PlanModel pm = ctx.getService(PlanModel.class);
        boolean isEnablePlanScope = pm.isEnablePlanScope();

        String invKey = getEmptyRequireKey(invRequire, isEnablePlanScope);
        RequireRowData emptyRequire = invPlanKey2Require.get(invKey);
        if (emptyRequire != null) {
            invRequire.update(DefaultField.RequireField.BILLID.getName(), emptyRequire.getValue(DefaultField.RequireField.BILLID.getName()));
            invRequire.update(DefaultField.RequireField.BILLENTRYID.getName(), emptyRequire.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
            invRequire.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), emptyRequire.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
            invRequire.update(DefaultField.RequireField.BILLNUMBER.getName(), emptyRequire.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
            invRequire.update(DefaultField.RequireField.BILL_ENTITY.getName(), emptyRequire.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
            invRequire.update(DefaultField.CommonField.__MODEL_NUMBER__.name(),
                    emptyRequire.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
            invRequire.update(DefaultField.RequireField.__REQUIRE_SOURCE__.getName(), emptyRequire.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));
        }
    }

    /**
     * 获取单据行上的扩展维度id值
     *
     * @param type    0-需求数据模型  1-供给数据模型  2-BomDataModel
     */
    public static Map<String, Long> getExtendValMap(final CalEnv ctx, RowData rowData, final int type) {
        Map<String, String> extendDimToColumn = getExtendDimToColumn(ctx, type);
        Map<String, Long> extendValMap = new HashMap<>(extendDimToColumn.size());
        for (Map.Entry<String, String> entry : extendDimToColumn.entrySet()) {
            extendValMap.put(entry.getKey(), rowData.getLong(entry.getValue()));
        }
        return extendValMap;
    }

    public static Map<String, String> getExtendDimToColumn(CalEnv ctx, final int type) {
        InventoryModel invModel = ctx.getService(InventoryModel.class);
        List<String> extendDimensions = invModel.getExtendDimensions();
        Map<String, String> extendKeys = new HashMap<>(extendDimensions.size());
        if (extendDimensions.isEmpty()) {
            return extendKeys;
        }

        DynamicObject module;
        switch (type) {
            case 1:
                SupplyDataModel supplyDataModel = ctx.getService(SupplyDataModel.class);
                module = supplyDataModel.getModel();
                break;
            case 2:
                BomDataModel bomDataModel = ctx.getService(BomDataModel.class);
                module = bomDataModel.getModel();
                break;
            default:
                RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
                module = requireDataModel.getModel();
        }
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(module.getDynamicObject("businessentity").getString("id"));

        String name = mainType.getName();
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType value = entry.getValue();
            String entryName = value.getName();
            if (!name.equals(entryName)) {
                for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : value.getFields().entrySet()) {
                    IDataEntityProperty property = entityPropertyEntry.getValue();
                    if (property instanceof BasedataProp) {
                        if (extendDimensions.remove(((BasedataProp) property).getBaseEntityId())) {
                            String entryField = entryName + '.' + entityPropertyEntry.getKey();
                            extendKeys.put(((BasedataProp) property).getBaseEntityId(), entryField.toUpperCase(Locale.ENGLISH));
                        }
                    }

                    if (extendDimensions.isEmpty()) {
                        break;
                    }
                }
            }

        }
        return extendKeys;
    }

    /**
     * 获取低高水位 形成的单据号(需求)
     */
    private static String getInvLevelBillNo(IMRPEnvProvider ctx, InvLevelEntry invLevelEntry) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        DynamicObject inv = cacheDatas.reloadDataById("msplan_invlevel", invLevelEntry.getId(), "number,createorg");
        DynamicObject org = inv == null ? null : inv.getDynamicObject("createorg");
        String orgNumber = org == null ? "" : org.getString("number");
        String invNumber = inv == null ? "" : inv.getString("number");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return String.format(
                "%s-%s-%s-%s",
                orgNumber,
                invNumber,
                invLevelEntry.getSeq(),
                format.format(new Date())
        );
    }


    /**
     * 补货点：生成空需求
     */
    public static RequireRowData createEmptyRequire(IMRPEnvProvider ctx, BigDecimal rQty,
                                                    Long planScope, Long org, Long material, Long date,
                                                    Long id, Long entryId, int seq, String entity) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        RequirementDataTable requirementDataTable = ctx.requireDatas();
        Map<String, Integer> colIdx = requirementDataTable.getColIdx();
        Object[] obj = new Object[colIdx.size()];
        // 物料
        DynamicObject materialData = cacheDatas.reloadDataById("bd_material", material, "id,number,baseunit");
        RequireRowData require = new RequireRowData(requirementDataTable.getSrcDatas(), -1, colIdx, obj);
        require.update(DefaultField.RequireField.MATERIAL.getName(), material);
        require.update(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), org);
        // 需求量
        require.update(DefaultField.RequireField.QTY.getName(), rQty);
        // 需求日期
        require.update(DefaultField.RequireField.DATE.getName(), date);
        // 仅补货点使用
        require.update(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName(), true);

        DynamicObject unit = materialData == null ? null : materialData.getDynamicObject("baseunit");
        require.update(DefaultField.RequireField.BASEUNIT.getName(), unit != null ? unit.getLong("id") : 0L);

        // 规划范围
        require.update(DefaultField.RequireField.PLANSCOPE.getName(), planScope);

        // 单据ID、单据行ID、单据行号
        require.update(DefaultField.RequireField.BILLID.getName(), id);
        require.update(DefaultField.RequireField.BILLENTRYID.getName(), entryId);
        require.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), seq);

        DynamicObject orgData = cacheDatas.reloadDataById("bos_org", org, "id,number");
        String orgNumber = orgData == null ? "" : orgData.getString("number");
        String materialNumber = materialData == null ? "" : materialData.getString("number");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        require.update(DefaultField.RequireField.BILLNUMBER.getName(), String.format(
                "%s-%s-%s-%s",
                orgNumber,
                materialNumber,
                seq,
                format.format(new Date(date))
        ));
        require.update(DefaultField.RequireField.BILL_ENTITY.getName(), entity);
        require.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("", "InvPlanUtil_0", ""));
        require.update(DefaultField.RequireField.INV_IS_TRACK_MATCH.getName(), true);
        return require;
    }


    public static String getEmptyRequireKey(RequireRowData requireData, boolean isEnablePlanScope) {
        Long org = MRPUtil.convert(
                requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
                0L
        );
        if (org <= 0 || BillSupplyStrategy.INVENTORY.getValue().equals(requireData.getString(DefaultField.RequireField.SUPPLY_STRATEGY.getName()))) {
            // 改用生产组织
            org = MRPUtil.convert(
                    requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                    0L
            );
        }
        Long material = MRPUtil.convert(
                requireData.getValue(DefaultField.RequireField.MATERIAL.getName()),
                0L
        );
        Long planScope = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PLANSCOPE.getName()), 0L);
        return isEnablePlanScope ? String.format("%s\u0001%s\u0001%s", org, material, planScope) : String.format("%s\u0001%s", org, material);
    }

    /**
     * 判断是否为补货点所产生的需求行
     */
    public static boolean isInvRequire(IMRPEnvProvider ctx, RequireRowData requireData) {
        return isOldInvRequire(ctx, requireData) || isInvRequire(requireData);
    }

    public static boolean isInvRequire(RequireRowData requireData) {
        String planmode = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.DEMAND_PLANMODE.getName()), "");
        if (StringUtils.isEmpty(planmode)) {
            planmode = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PLANMODE.getName()), "");
        }

        return MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planmode) || MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planmode);
    }

    /**
     * 是否为补货点的需求, 计划模式为补货点且不是低高水位的需求
     */
    public static boolean isNewInvRequire(IMRPEnvProvider ctx, RequireRowData requireData) {
        return !isOldInvRequire(ctx, requireData) && isInvRequire(requireData);
    }

    /**
     * 是否为低高水位的需求
     */
    public static boolean isOldInvRequire(IMRPEnvProvider ctx, RequireRowData requireData) {
        InventoryModel invModel = ctx.getService(InventoryModel.class);
        if (invModel != null) {
            InvLevel invLevel = invModel.getInvLevel();
            if (invLevel != null) {
                Long org = MRPUtil.convert(
                        requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                        0L
                );
                Long material = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
                return invLevel.getEntry(org, material, new HashMap<>(getExtendValMap(ctx, requireData, 0))) != null;
            }
        }
        return false;
    }

    /**
     * 供给单据是否为补货点需求新生成的
     */
    public static boolean isNewCreateSupplyBill(IMRPEnvProvider ctx, RowData supply) {
        String billEntity = supply.getString(DefaultField.SupplyField.BILL_ENTITY.getName());
        String billNumber = supply.getString(DefaultField.SupplyField.BILLNUMBER.getName());
        String key = String.format("%s-%s", billEntity, billNumber);
        return ctx.getPoNum2InvRequireQty().get(key) != null;
    }
}
