/*
 * Backs one plan run. It is built from the run log record and gets a fresh context id that keeps
 * this run's entries apart in the distributed cache. initRuntimeEnv registers the run's models and
 * an in-process event manager as services keyed by class, and many getters then look up a service
 * and delegate to it, so they need initRuntimeEnv to have run first. Fetch events run
 * synchronously through runTask. After fetching, createRequireDatas and createSupplyDatas reload
 * the fetched rows from the cache into their tables. Maps kept here carry data across steps and
 * are shared with shallow copies.
 */
package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.PlanScopeModel;
import kd.mmc.mrp.integrate.entity.ResDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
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
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.vo.MergeCycleVo;

/**
 * 计划运行环境：由运行日志创建，运行时对象以服务的方式登记，取值大多交给持有该值的服务。
 */
public class KDCloudMRPEnv implements IMRPEnvProvider, Cloneable {

    /**
     * Every recorder from createLogRecorder writes into this record and locks on it, so recorders
     * created on different threads serialize their changes.
     */
    private DynamicObject runLog;

    /**
     * Prefix of every key this run writes to the run cache, through MRPCacheManager.getCacheKey
     * and the MRPRuntimeConsts key builders.
     */
    private String mrpContextId;

    /**
     * setShutdown may be called from another thread than the one polling isShutdown; volatile
     * makes the write visible without a lock.
     */
    private volatile boolean shutdown = false;

    /**
     * Keys are a class or an interface, for example IMRPEventManager. The concurrent map lets
     * tasks on other threads look services up while others are being added.
     */
    private Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** 执行日志步骤序号 */
    private AtomicInteger logIdx = new AtomicInteger();

    /**
     * A single table for the whole run, returned as is by calcBalanceDetails.
     */
    private DataBalanceTable balanceDetails = new DataBalanceTable();

    /**
     * ConcurrentHashMap refuses null keys and values, so putCustomParams with a null value throws
     * NullPointerException rather than storing it.
     */
    private Map<String, String> customParams = new ConcurrentHashMap<>();

    /**
     * Same null rule as customParams; values are of any type and are cast back by getLocalParams.
     */
    private Map<String, Object> localParams = new ConcurrentHashMap<>();

    /**
     * Returned as the live map by getRsMappings, so callers fill and read this one instance across
     * steps.
     */
    private Map<Long, List<DataBalanceTable.RSMapping>> rsMappings = new HashMap<>();

    /**
     * Live map handed out by getInvPlanKey2Require; every caller sees the others' entries.
     */
    private Map<String, RequireRowData> invPlanKey2Require = new HashMap<>();

    /**
     * Live map handed out by getPoNum2InvRequireQty.
     */
    private Map<String, BigDecimal> poNum2InvRequireQty = new HashMap<>();

    /**
     * Live map handed out by getSpecialCycleCache.
     */
    private Map<Long, List<MergeCycleVo>> specialCycleCache = new HashMap<>();

    /**
     * Live map handed out by getReserveCacheData.
     */
    private Map<String, List<Map<String, Object>>> reserveCacheData = new HashMap<>();

    public KDCloudMRPEnv(DynamicObject runLog) {
        this.runLog = runLog;
        // A new id for each env, so two envs built on the same run log still use separate cache
        // spaces.
        this.mrpContextId = String.valueOf(ID.genLongId());
    }

    /**
     * 物料计划信息写入表的方式
     */
    public interface IMaterialPlanInfoApply {

        /** 物料计划信息转为表的列值 */
        HashMap<String, Object> toMap(Map<String, Object> info);

        /** 按行写入列值 */
        void apply(HashMap<Integer, Map<String, Object>> colVals);
    }

    /**
     * 登记运行日志、计划方案、缓存、计划范围、库存等级、物料计划、日历、事件管理器，并建立需求、供应、BOM表
     */
    @Override
    public int initRuntimeEnv() {
        // The models are built in this order. PlanModel has to exist before the table collection,
        // which reads it through getService.
        new RunLogModel(this, runLog);
        new PlanModel(this);
        // Unlike the other models, CacheDatas needs an explicit init after it is built.
        new CacheDatas(this).init();
        new PlanScopeModel(this);
        new InventoryModel(this);
        new MtPlanInfoModel(this);
        new MRPWorkCalendarManager(this);
        // Registered under the interface, not its class, because getMQManager looks it up by
        // IMRPEventManager.class.
        addService(IMRPEventManager.class, new MRPEventManager(this));
        // tables() later reads this collection from the services by its class. The collection gets
        // the plan model and the run log for building the requirement, supply and BOM tables in
        // init.
        ResDataModelCollection tbls = new ResDataModelCollection(this, getService(PlanModel.class), runLog);
        tbls.init();
        // Counts distinct keys, so a class registered twice counts once.
        return services.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<?> clz) {
        // Unchecked cast to the caller's type. A class with nothing registered gives null, which
        // shows up as a NullPointerException in helpers such as planModel().
        return (T) services.get(clz);
    }

    @Override
    public void addService(Class<?> clz, Object object) {
        // Overwrites any service already held under the same key.
        services.put(clz, object);
    }

    @Override
    public void replaceService(Object object) {
        // Keys by the object's runtime class. It only replaces a service registered under that
        // exact class. One held under an interface or superclass key stays, and a second entry is
        // added.
        services.put(object.getClass(), object);
    }

    private RunLogModel runLogModel() {
        // Looked up on each call rather than kept, so a replaced service is seen right away.
        return getService(RunLogModel.class);
    }

    private PlanModel planModel() {
        return getService(PlanModel.class);
    }

    private ResDataModelCollection tables() {
        return getService(ResDataModelCollection.class);
    }

    private MtPlanInfoModel mtPlanInfo() {
        return getService(MtPlanInfoModel.class);
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public MRPWorkCalendarManager dateManager() {
        return getService(MRPWorkCalendarManager.class);
    }

    /** 计划应用参数中与配置项同名的值，未配置时取默认值 */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCfgValue(EnvCfgItem cfgItem) {
        // Loads the application's parameter map through the platform's parameter cache on every
        // call and reads the entry named by the enum constant's name().
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("0MBBBZ1L5IAW", null))
            .get(cfgItem.name());
        // A missing or null entry falls back to the item's default. The unchecked cast means a
        // wrong target type surfaces as ClassCastException at the caller.
        return (T) (value == null ? cfgItem.getDefaultValue() : value);
    }

    @Override
    public IMRPExecuteLogRecorder createLogRecorder() {
        // getAndIncrement hands out step indexes 0, 1, 2 and so on with no repeats, even when
        // recorders are created on several threads.
        return new MRPExecuteLogRecorder(runLog, logIdx.getAndIncrement());
    }

    @Override
    public String getRunLogNumber() {
        return runLogModel().getRunLogNumber();
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public boolean isDebugMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPlanOrgId() {
        return planModel().getPlanOrgId();
    }

    @Override
    public Long getCompOrgId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPlanId() {
        return String.valueOf(runLogModel().getPlanId());
    }

    @Override
    public boolean isAllowPast() {
        // The plan value must be a Boolean. An absent one reads as false through the default.
        return (Boolean) planModel().getPlanDataByParam("isallowpast", Boolean.FALSE);
    }

    @Override
    public int initWorkCalendars() {
        return dateManager().initWorkCalendars();
    }

    @Override
    public void testEnvStatus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HashMap<String, BillSplitStrategy> strategys() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getTolerOfForward() {
        return planModel().getTolerOfForward();
    }

    @Override
    public Object getTolerOfDelay() {
        return planModel().getTolerOfDelay();
    }

    @Override
    public int getPlanOutLook() {
        return planModel().getPlanOutLook();
    }

    @Override
    public Object advanceAdjustPeriod() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object delayAdjustPeriod() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int requireDelayPeriod() {
        return planModel().requireDelayPeriod();
    }

    @Override
    public int supplyDelayPeriod() {
        return planModel().supplyDelayPeriod();
    }

    @Override
    public List<FieldMapping> b2r() {
        return tables().getRequire().getR2b();
    }

    @Override
    public List<FieldMapping> r2s(boolean bomType) {
        return tables().getRequire().getR2s(bomType);
    }

    @Override
    public List<FieldMapping> r2s() {
        return tables().getRequire().getR2s();
    }

    @Override
    public List<FieldMapping> r2po() {
        return tables().getRequire().getOutputMapping();
    }

    @Override
    public List<FieldMapping> b2po() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<FieldMapping> requireFields() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<FieldMapping> bomFields() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RequirementDataTable requireDatas() {
        // Goes through tables(), so before initRuntimeEnv it throws NullPointerException; the same
        // holds for the supply and BOM getters.
        return tables().getRequire().getTable();
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return tables().getSupply().getTable();
    }

    @Override
    public BOMStructDataTable bomDatas() {
        return tables().getBom().getTable();
    }

    @Override
    public DataBalanceTable calcBalanceDetails() {
        return balanceDetails;
    }

    @Override
    public ExtendDataTable orgRelationDatas() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExtendDataTable materialExtDatas() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCalcNetDemand() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isScrapRation() {
        return (Boolean) planModel().getPlanDataByParam("isscrapration", Boolean.FALSE);
    }

    @Override
    public boolean isYield() {
        return (Boolean) planModel().getPlanDataByParam("isyield", Boolean.FALSE);
    }

    @Override
    public boolean isReplace() {
        return planModel().isReplace();
    }

    @Override
    public boolean isRelaceFirst() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isGenReservation() {
        return planModel().isReserve();
    }

    @Override
    public void runTask(MRPEvent event) {
        // Picks the table by event subclass, tested as requirement, then supply, then BOM. Any
        // other event gives null.
        ResDataModel model = event instanceof MRPDataFetchEvent4Require ? tables().getRequire()
            : event instanceof MRPDataFetchEvent4Supply ? tables().getSupply()
            : event instanceof MRPDataFetchEvent4BOM ? tables().getBom() : null;
        if (model == null) {
            // Events without a fetch table, such as MRPDataBalanceEvent, end here with the event's
            // simple class name as the message.
            throw new UnsupportedOperationException(event.getClass().getSimpleName());
        }
        // Runs on the calling thread with a new task per event. Through MRPEventManager, a failure
        // here is held until wait4Response.
        new MRPDataFetchTask(this, model).run(event);
    }

    @Override
    public void wait4Response() {
        // Throws the first failure collected since the last wait, with any later ones attached as
        // suppressed.
        getMQManager().wait4Response();
    }

    @Override
    public IMRPEventManager getMQManager() {
        return getService(IMRPEventManager.class);
    }

    @Override
    public IMRPDataSaveResolver createMappingSaver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMRPDataFetcher createDataFetcher() {
        return new KDCloudDataFetcher(this);
    }

    @Override
    public void clearUnRelatedReservations() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder recorder) {
        // The later steps work on bomDatas(), which reads the BOM table from tables() again, so
        // the fetch has to fill it first.
        tables().getBom().fetchDatas(recorder, this);
        bomDatas().genOrderBomByConfig();
        bomDatas().batchRefreshShareSettings();
        return bomDatas();
    }

    @Override
    public int createRequireDatas(IMRPExecuteLogRecorder recorder) {
        // Returns the fetch's row count, not the table size after the cached rows are restored.
        int rowCount = tables().getRequire().fetchDatas(recorder, this);
        restoreFetchedDatas(requireDatas(), true);
        // Must follow the restore, because it reads the requirement table's rows.
        cacheRequireConfigs();
        return rowCount;
    }

    /**
     * 需求的配置号按物料写入运行缓存（配置号-供应组织，无供应组织时取需求组织），供BOM表生成订单BOM
     */
    private void cacheRequireConfigs() {
        // Maps material id to a set of "config-org" texts. The set drops duplicates when several
        // rows share a material, configured code and org.
        Map<String, Set<String>> configs = new HashMap<>();
        for (int i = 0; i < requireDatas().size(); i++) {
            RequireRowData row = requireDatas().fetchRow(i);
            // Rows whose configured code does not yield a positive long are skipped.
            long config = MRPUtil.convert(row.getValue(RequireField.CONFIGUREDCODE.getName()), 0L);
            if (config > 0L) {
                // Example: material 5001 with configured code 1001 and org 200 from
                // getPlanScopeRequireOrg adds "1001-200" under key "5001". The material goes
                // through String.valueOf, so a null material becomes "null".
                configs.computeIfAbsent(String.valueOf(row.getValue(RequireField.MATERIAL.getName())),
                    k -> new HashSet<>()).add(config + "-" + DataBalanceUtil.getPlanScopeRequireOrg(row));
            }
        }
        // One cache group per run, one field per material, holding a JSON array such as
        // ["1001-200","1002-200"]. MRPCacheManager prefixes the group name with the context id
        // again.
        configs.forEach((materialId, values) -> MRPCacheManager.getInst().putSubData(this,
            MRPRuntimeConsts.getRequireConfigKey(mrpContextId), materialId, JSON.toJSONString(values)));
    }

    @Override
    public int createSupplyDatas(IMRPExecuteLogRecorder recorder) {
        int rowCount = tables().getSupply().fetchDatas(recorder, this);
        restoreFetchedDatas(supplyDatas(), false);
        return rowCount;
    }

    /**
     * 按表中取数物料，把缓存中登记在该物料下的数据行装入需求或供应表
     */
    private void restoreFetchedDatas(AbstractResModelDataTable table, boolean isRequire) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        // Walks each material that the table's source data lists. Each one is expected to have an
        // index entry in the cache.
        for (String materialId : table.getSrcDataKeys()) {
            // The index key differs for requirement and supply, so the same material id is looked
            // up in separate lists.
            String key = isRequire ? MRPRuntimeConsts.getMaterialKey4Require(mrpContextId, materialId)
                : MRPRuntimeConsts.getMaterialKey4Supply(mrpContextId, materialId);
            // The index value is a JSON array of data keys. The value under each data key is a
            // JSON array of rows, each parsed as Object[].
            for (String dataKey : JSON.parseArray(cache.getData(this, key), String.class)) {
                // splitDataKey yields the model id and the bill name at positions 0 and 1.
                String[] keys = MRPRuntimeConsts.splitDataKey(dataKey);
                // No field key is passed, and isRequire picks the target table.
                restoreTableDatas(keys[0], keys[1], null,
                    JSON.parseArray(cache.getData(this, dataKey), Object[].class), isRequire);
            }
        }
    }

    @Override
    public void restoreTableDatas(String modelId, String billName, String fieldKey, List<Object[]> data,
        boolean isRequirement) {
        tables().restoreTableDatas(modelId, billName, fieldKey, data, isRequirement);
    }

    @Override
    public ExtendDataTable createOrgRelationDatas() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExtendDataTable createMaterialExtDatas() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void restore(String modelId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void restoreBOM() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HashMap<String, SupplyStruct> getPriorityRelations() {
        return planModel().getPriorityRelations();
    }

    @Override
    public IMRPCallableConfigurator createCallableConfigurator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadRequireMaterialExtProps() {
        tables().getRequire().loadRequireMaterialExtProps();
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadBOMMaterialExtProps() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadRequireMaterialExtProps(RequireRowData rowData) {
        tables().getRequire().loadRequireMaterialExtProps(rowData);
    }

    @Override
    public void loadSupplyMaterialExtProps(RowData rowData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int saveCalcDetails() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRunMode() {
        return runLogModel().getRunMode();
    }

    @Override
    public String getRunModeName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRunLogPlanOrgId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearRuntimeEnv() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requirementMerge() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getPlanDate() {
        return runLogModel().getPlanDate();
    }

    /** 计划日期在当天内的时间偏移（毫秒） */
    @Override
    public Long getPlanTs() {
        Date planDate = getPlanDate();
        // Plan time minus MRPUtil.normalize of it. If normalize returns that day's midnight, as
        // DateUtils.convertDate does, a plan time of 09:30:00 gives 34,200,000 ms. A null plan
        // date throws NullPointerException.
        return planDate.getTime() - MRPUtil.normalize(planDate).getTime();
    }

    @Override
    public String getRunLogPlanOrgName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable table, String requirePlanTag, List<Integer> sourceListIndex,
        String logTraceId) {
        return tables().sortByPriority(table, requirePlanTag, sourceListIndex, logTraceId);
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable table, String requirePlanTag, List<Integer> sourceListIndex,
        String logTraceId, boolean removeFromSupplyTable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int createMaterialTableDatas() {
        return mtPlanInfo().createMaterialTableDatas();
    }

    @Override
    public boolean isMRP() {
        return planModel().isMRP();
    }

    @Override
    public boolean isMPS() {
        return planModel().isMPS();
    }

    @Override
    public boolean isReorderPoint() {
        return planModel().isReorderPoint();
    }

    @Override
    public boolean isStandardPart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSpecialPart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isChoosablePart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUnrecongnisePart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getMaterialDataById(String materialId) {
        return mtPlanInfo().getMaterialDataById(materialId);
    }

    @Override
    public String[] getOrgById(String orgId) {
        CacheDatas cacheDatas = getService(CacheDatas.class);
        return cacheDatas.getOrgById(orgId);
    }

    @Override
    @Deprecated
    public String getMaterialAttr(String materialId, String numberField) {
        return mtPlanInfo().getMaterialAttr(materialId, numberField);
    }

    @Override
    public MergeDataTable createMergeTable(String mergeKey) {
        return tables().getRequire().createMergeTable(mergeKey);
    }

    @Override
    public String getAdjustEffectSet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HashMap<Integer, String> getUnit(Object unitId) {
        CacheDatas cacheDatas = getService(CacheDatas.class);
        return cacheDatas.getUnit(unitId);
    }

    @Override
    public HashSet<String> getRequirorgs() {
        return planModel().getRequirorgs();
    }

    @Override
    public List<RowData[]> createCollaborateSupply(List<RequireRowData> list) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int savePurForecast() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int saveRuntimeData() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRelatedSupplyBillType(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void tearDown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOnWayTransfer(String tag) {
        return planModel().isOnWayTransfer(tag);
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return planModel().getOORDataResolveStrategy();
    }

    @Override
    public MRPCooperateParamStruct getMRPCooperateParamStruct(Long sourceOrgId, String sourceEntryId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putCustomParams(String key, String value) {
        // Null keys or values throw NullPointerException, as the field is a ConcurrentHashMap.
        customParams.put(key, value);
    }

    @Override
    public String getCustomParams(String key) {
        return customParams.get(key);
    }

    /**
     * 浅拷贝：与原对象共用服务和运行时数据
     */
    @Override
    public IMRPEnvProvider copy() {
        try {
            // Shallow copy: the copy shares the run log, context id, services, step counter and
            // all maps. Its recorders continue the same step numbering, but shutdown is a
            // primitive copied by value, so setShutdown on the copy does not reach the original.
            return (IMRPEnvProvider) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur, since the class implements Cloneable. It is wrapped only because clone
            // declares the checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int[] getSupplyPrioritys() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer getSupplyPrioritys(String resDataId) {
        return planModel().getSupplyPrioritys(resDataId);
    }

    @Override
    public void setCurrentResolveMaterial(String orgInvTag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCurrentResolveMaterial() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onMasterLost() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long getDetailId() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public Map<String, Object> getMaterialPlanInfo(String materialId, String planOrgId) {
        return mtPlanInfo().getMaterialPlanInfo(materialId, planOrgId);
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String planOrgTag, Map<String, Object> param) {
        return mtPlanInfo().getMaterialPlanInfo(materialId, planOrgTag, param);
    }

    @Override
    public Set<String> getEnableMaterialIds() {
        return mtPlanInfo().getEnabledMaterialIds();
    }

    @Override
    public Object getPlanDataByParam(String param) {
        // Null default, so an absent plan value comes back as null.
        return planModel().getPlanDataByParam(param, null);
    }

    @Override
    public String[] getPlanTagInfo(String id) {
        CacheDatas cacheDatas = getService(CacheDatas.class);
        return cacheDatas.getPlanTagInfo(id);
    }

    @Override
    public Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
        return specialCycleCache;
    }

    @Override
    public Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return rsMappings;
    }

    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return reserveCacheData;
    }

    @Override
    public void putLocalParam(String key, Object val) {
        // A null key or value throws NullPointerException, as this is a ConcurrentHashMap.
        localParams.put(key, val);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getLocalParams(String key) {
        // Unchecked cast to the caller's type. A missing key gives null, and a stored value of
        // another type throws ClassCastException at the caller.
        return (T) localParams.get(key);
    }

    @Override
    public Map<String, RequireRowData> getInvPlanKey2Require() {
        return invPlanKey2Require;
    }

    @Override
    public Map<String, BigDecimal> getPoNum2InvRequireQty() {
        return poNum2InvRequireQty;
    }
}
