/*
 * Extends CalEnv with the runtime surface of one planning run: run log and plan identifiers,
 * option switches, period and tolerance settings, field mappings, the requirement, supply and BOM
 * tables with their create, restore and save steps, event dispatch, supply priority sorting and
 * material and organization lookups. Most defaults return zero, null, a new empty object or
 * collection, or do nothing. The two resolver getters read the ResDataModelCollection service
 * obtained through getService. The data source resolver falls back to an accept-all resolver when
 * that service or its requirement model is absent; the match resolver has no such fallback.
 */
package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.ExtendDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.vo.MergeCycleVo;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * 计划运行时环境提供者
 *
 */

public interface IMRPEnvProvider extends CalEnv {

    /** 运行日志单编号 */
    String getRunLogNumber();

    /** 运行日志单 */
    default DynamicObject getRunLog() {
        // Default yields a new, unpopulated DynamicObject on each call, so nothing written into it
        // persists between calls.
        return new DynamicObject();
    }

    /** 模拟计算状态，模拟计算时为true */
    boolean isDebugMode();


    /** 计划组织 */
    String getPlanOrgId();


    /** 核算组织 */
    Long getCompOrgId();


    /** 计划方案 */
    String getPlanId();

    /** 是否计算过去日期 */
    boolean isAllowPast();

    /**
     * 初始化计算运行环境
     * @return
     */
    int initRuntimeEnv();

    /**
     * 初始化工作日历
     * @return
     */
    int initWorkCalendars();


    /** 检测环境 */
    void testEnvStatus();

    /** 需求供应拆分策略*/
    HashMap<String, BillSplitStrategy> strategys();

    /**
     * 优先级应用策略 @see：PriorityLevelApplyType
     * @return
     */
    PriorityLevelApplyType getPriorityLevelApplyType();

    /**
     * 优先级算法 @see：PriorityLevelCalcMode
     * @return
     */
    PriorityLevelCalcMode getPriorityLevelCalcMode();


    /** 最大提前期容差 */
    Object getTolerOfForward();

    /** 最大推迟期容差 */
    Object getTolerOfDelay();

    /** 计划展望期 */
    int getPlanOutLook();

    /** 需求日期提前调整量 */
    Object advanceAdjustPeriod();

    /** 需求日期推迟调整量 */
    Object delayAdjustPeriod();

    /**
     * Delay periods for the requirement and supply sides, returned as whole ints, unlike the
     * Object-typed tolerances and adjustments above.
     */
    int requireDelayPeriod();

    int supplyDelayPeriod();


    /**
     * Field mapping lists; r2s exists both with and without a bomType flag.
     */
    List<FieldMapping> b2r();

    List<FieldMapping> r2s(boolean bomType);

    List<FieldMapping> r2s();

    List<FieldMapping> r2po();

    List<FieldMapping> b2po();


    List<FieldMapping> requireFields();


    List<FieldMapping> bomFields();

    /** 运行时需求表 */
    RequirementDataTable requireDatas();

    /** 运行时供应表 */
    SupplymentDataTable supplyDatas();


    /** 运行时BOM表 */
    BOMStructDataTable bomDatas();


    /** 计算出的结存结果明细 */
    DataBalanceTable calcBalanceDetails();

    /** 组织关系对象表 */
    ExtendDataTable orgRelationDatas();

    /** 业务物料多对象表 */
    ExtendDataTable materialExtDatas();

    /** 计算预计可用库存 */
    boolean isCalcNetDemand();

    /** 是否计算损耗率 */
    boolean isScrapRation();

    /** 是否计算报废率 */
    boolean isYield();

    /** 是否替代 */
    boolean isReplace();


    /**
     * Name kept as declared; implementations supply the flag.
     */
    boolean isRelaceFirst();
    /** 是否生成预留 */
    boolean isGenReservation();

    /** 运行一个计算LazyTask */
    void runTask(MRPEvent event);

    void wait4Response();


    /** 消息队列对象 */
    IMRPEventManager getMQManager();


    /** 创建数据映射保存解析器 */
    IMRPDataSaveResolver createMappingSaver();

    /** 数据填充器 */
    IMRPDataFetcher createDataFetcher();


    /** 清除不相关的预留单 */
    void clearUnRelatedReservations();

    /**
     * Each create step takes the execute log recorder; the BOM step returns the built table, the
     * requirement and supply steps return an int.
     */
    BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder recorder);


    int createRequireDatas(IMRPExecuteLogRecorder recorder);

    int createSupplyDatas(IMRPExecuteLogRecorder recorder);

    /**
     * 重新保存分表的数据
     * @param modelId
     * @param billName the name of requirement or supplyment billentityobject name
     * @param fieldKey requirement field or supplyment field in material plan log
     * @param data output data
     * @param isRequirement true: requirement, false: supplyment
     */
    void restoreTableDatas(String modelId, String billName, String fieldKey, List<Object[]> data, boolean isRequirement);

    ExtendDataTable createOrgRelationDatas();


    ExtendDataTable createMaterialExtDatas();


    void restore(String modelId);

    void restoreBOM();

    HashMap<String, SupplyStruct> getPriorityRelations();

    IMRPCallableConfigurator createCallableConfigurator();

    void loadRequireMaterialExtProps();

    void loadSupplyMaterialExtProps();

    void loadBOMMaterialExtProps();

    void loadRequireMaterialExtProps(RequireRowData rowData);

    void loadSupplyMaterialExtProps(RowData rowData);

    /** 预加载系统变量 */
    default void preLoadSysConfiguration() {}



    int saveCalcDetails();

    /**
     * Default reports zero saved rows without writing anything.
     */
    default int saveInvCalcDetails(){
        return 0;
    }


    String getRunMode();

    String getRunModeName();

    String getRunLogPlanOrgId();

    void clearRuntimeEnv();

    void requirementMerge();

    Date getPlanDate();

    Long getPlanTs();

    String getRunLogPlanOrgName();

    /**
     * 供应按优先级排序
     *
     * @param table           供应表
     * @param requirePlanTag  运营组织
     * @param sourceListIndex 传入供应index list
     * @param logTraceId      用于删除供应数据
     * @return 排好序后的供应index list
     */
    List<Integer> sortByPriority(SupplymentDataTable table, String requirePlanTag, List<Integer> sourceListIndex, String logTraceId);

    /**
     * 供应按优先级排序
     *
     * @param table           供应表
     * @param requirePlanTag  运营组织
     * @param sourceListIndex 传入供应index list
     * @param logTraceId      用于删除供应数据
     * @return 排好序后的供应index list
     */
    List<Integer> sortByPriority(SupplymentDataTable table, String requirePlanTag, List<Integer> sourceListIndex, String logTraceId, boolean removeFromSupplyTable);

    /**
     * 字段对象填充数
     * @return
     */
    int createMaterialTableDatas();


    boolean isMRP();


    boolean isMPS();


    boolean isReorderPoint();


    boolean isStandardPart();


    boolean isSpecialPart();

    boolean isChoosablePart();

    boolean isUnrecongnisePart();


    String[] getMaterialDataById(String materialId);


    String[] getOrgById(String orgId);


    @Deprecated
    String getMaterialAttr(String materialId, String numberField);


    MergeDataTable createMergeTable(String mergeKey);


    String getAdjustEffectSet();

    HashMap<Integer, String> getUnit(Object unitId);


    HashSet<String> getRequirorgs();


    List<RowData[]> createCollaborateSupply(List<RequireRowData> list);

    int savePurForecast();


    int saveRuntimeData();


    String getRelatedSupplyBillType(int i);


    void tearDown();

    boolean isOnWayTransfer(String tag);

    OORBillResolveStrategy getOORDataResolveStrategy();

    MRPCooperateParamStruct getMRPCooperateParamStruct(Long sourceOrgId, String sourceEntryId);

    /**
     * 缓存自定义变量
     * @param key
     * @param value
     */
    void putCustomParams(String key, String value);
    /**
     * 获取自定义变量
     * @param key
     */

    String getCustomParams(String key);


    /**
     * 拷贝一份对象
     * @return
     */
    IMRPEnvProvider copy();

    /**
     * 物料对应的层叠信息
     */
    int[] getSupplyPrioritys();

    /**
     * 物料对应的层叠信息
     */

    Integer getSupplyPrioritys(String resDataId);


    /**
     * 设置当前处理的物料
     * @param orgInvTag
     */

    void setCurrentResolveMaterial(String orgInvTag);

    /**
     * 获取当前处理的物料
     * @return
     */

    String getCurrentResolveMaterial();


    void onMasterLost();

    Long getDetailId();


    /**
     * @param materialId
     * @param planOrgId
     * @return
     */
    @Deprecated
    Map<String, Object> getMaterialPlanInfo(String materialId, String planOrgId);


    /**
     * 获取物料属性信息。
     * @param materialId
     * @param planOrgTag
     * @param param
     * @return
     */
    Map<String, Object> getMaterialPlanInfo(String materialId, String planOrgTag, Map<String, Object> param);


    /**
     * 获取准入资料库的物料
     *
     * @return
     */
    default Set<String> getEnableMaterialIds() {
        // Default set is new on every call; adding to it does not change the environment.
        return new HashSet<>();
    }


    /**
     * Default returns null for every param, so callers must handle null.
     */
    default Object getPlanDataByParam(String param) {
        return null;
    }

    /**
     * 获取所有价值流标识
     * @return
     */
    default List<Long> getAllPlanTags() {
        // Initial capacity zero; a fresh empty list per call.
        return new ArrayList<>(0);
    }


    /**
     * 获取价值流信息
     * @return
     */
    default String[] getPlanTagInfo(String id){
        // Default is a zero-length array, so indexing it without a length check throws
        // ArrayIndexOutOfBoundsException.
        return new String[]{};
    }

    default Map<Long, List<MergeCycleVo>> getSpecialCycleCache(){
        // This and the following map getters return a new empty map on each call by default, so
        // any entries a caller puts into them are lost.
        return new HashMap<>();
    }

    /**
     * 供应优先级辅助字段映射
     *
     * @return
     */
    default Map<String, BigDecimal> getRichQtyMap(){
        return new HashMap<>();
    };

    /**
     * 获取需求触发关系映射表
     * @return
     */
    default Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings(){
        return new HashMap<>();
    }


    /**
     * Expects a ResDataModelCollection with a requirement model to be registered; if either is
     * missing the chained call throws NullPointerException.
     */
    default IMRPDataMatchPlugin getMatchResolver() {
        ResDataModelCollection rdc = getService(ResDataModelCollection.class);
        return rdc.getRequire().getMatchResolver();
    }

    default IMRPDataSourceResolver getDataSourceResolver() {
        ResDataModelCollection rdc = getService(ResDataModelCollection.class);
        // Both the collection service and its requirement model must be present for the plugin
        // resolver to be used.
        if(rdc != null && rdc.getRequire() != null){
            return rdc.getRequire().getDataSourceResolver();
        }else{
            //没有插件处理时，保持原样的兜底逻辑
            return new IMRPDataSourceResolver() {
                @Override
                public boolean isValidRowData(String resId, String resNumber, Row row) {
                    return true;
                }

                @Override
                public String getAlgoFilterStr(String resId, String resNumber){
                    return null;
                }
            };
        }
    }

    /**
     * 获取柔性多字段对象
     * @return
     */
    default FlexFieldDataTable getFlexDataTable(){
        // Builds a new FlexFieldDataTable bound to this environment on every call, passing false
        // as its second argument.
        return new FlexFieldDataTable(this, false);
    }

    /**
     * 保存模拟数据
     *
     * @return
     */
    default int saveSimulateDatas() {
        return 0;
    }

    default Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return new HashMap<>(0);
    }

    default Map<String, Set<String>> getRemovePlanOrders() {
        return new HashMap<>(0);
    }

    default Map<String, Integer> getPo2BomIdx() {
        return new HashMap<>(0);
    }

    /**
     * 存放本地变量
     * @param key 变量名称
     * @param val
     */
    default void putLocalParam(String key, Object val){

    }

    /**
     * 获取本地变量
     * @param key
     */
    default <T> T getLocalParams(String key){
        return null;
    }

    /**
     * 设置计算预计可用数插件
     * @param imrpCalcNetDemandPlugin
     */
    default void setMRPCalcNetDemandPlugin(IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin){

    }

    /**
     * 获取计算预计可用数插件
     */
    default IMRPCalcNetDemandPlugin getMRPCalcNetDemandPlugin(){
        return null;
    }

    default Map<String, RequireRowData> getInvPlanKey2Require(){
        return new HashMap<>(0);
    }

    default Map<String, BigDecimal> getPoNum2InvRequireQty(){
        return new HashMap<>(0);
    }

    default Map<String, Map<String, BigDecimal>> getSupplyOccupyQty(){
        return new HashMap<>(0);
    };

    /**
     * 获取单号生成队列池
     * @return
     */
    default ArrayBlockingQueue<String> getPoNumQueue(String orgId){
        // Default has no queue for any org, so callers must check for null before polling.
        return null;
    };

    default int getGenBatch(){
        // Default batch value is zero.
        return 0;
    };



}
