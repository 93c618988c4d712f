package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;
import kd.sdk.mmc.mrp.extpoint.IMRPMaterialPlanPlugin;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * SPI对象处理基类
 */
public abstract class ResDataModel {

    private static Log logger = LogFactory.getLog(ResDataModel.class);
    private static final ORM orm = ORM.create();

    protected CalEnv env;

    public ResDataModel(CalEnv env) {
	this.env = env;
    }

    /**
     * 发布MQ, 异步取数.
     * 
     * @return 取数条目数
     */
    public int fetchDatas(Set<Long> resConfigIds, IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
        DynamicObjectCollection dqs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number",
            new QFilter[] {new QFilter("id", "in", resConfigIds)});
        return fetch(lr, env, dqs);
    }

    /**
     * 发布MQ, 异步取数.
     * 
     * @return 取数条目数
     */
    public int fetchDatas(IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
        if (getModel() != null) {
            DynamicObjectCollection dataSrcs = QueryServiceHelper.query("mrp_resource_dataconfig",
                "id,name,number", new QFilter[] {new QFilter("cgnumber.id", "=", getModel().getLong("id"))});
            return fetch(lr, env, dataSrcs);
        }
        return 0;
    }

    /**
     * 发布MQ, 异步取数.
     * 
     * @return 取数条目数
     */
    @SuppressWarnings("unchecked")
    private int fetch(IMRPExecuteLogRecorder lr, IMRPEnvProvider env, DynamicObjectCollection dataSrcs) {
	CacheDatas cacheDatas = env.getService(CacheDatas.class);
	// 实体名称
	String cacheKey = getCacheKey();

	// MQ&事件机制
	IMRPEventManager manager = env.getService(IMRPEventManager.class);
	// <模型id - 首次eventid>, 批量兼容
	HashMap<String, String> resId2EventId = new HashMap<>();
	HashMap<String, String> eventId2ResId = new HashMap<>();
	HashMap<String, Integer> eventId2LogIdx = new HashMap<>();
	// 执行dqs查询,message发送
	HashSet<String> ids = new HashSet<>();
	int subStepIdx = 0;
	boolean isRequire = this instanceof RequireDataModel;
	boolean isSupply = this instanceof SupplyDataModel;

	// 规划单选。是否走了指定单计划逻辑。
	String json = MRPCacheManager.getInst().getData(env,
	    MRPRuntimeConsts.getSelectBillSizeKey(env.getMRPContextId()));
	boolean isSelectBillPlan = json != null && Integer.parseInt(json) > 0;
	// 规划单选。是否走了指定物料计划逻辑。
	json =
	    MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSelectMaterialSizeKey(env.getMRPContextId()));
	boolean isSelectMaterialPlan = json != null && Integer.parseInt(json) > 0;
	// 是否是单物料方式。
	boolean isSelectBill2SelectMaterial = cacheDatas.isSelectMaterialPlan4PlanScope();
	if (isSelectBill2SelectMaterial) {
	    isSelectBillPlan = false;
	    isSelectMaterialPlan = true;
	}
	Set<String> dependDataSourceIds = cacheDatas.getDependDataSourceIds();
	for (DynamicObject dyn : dataSrcs) {
	    // 单实体取数
	    String id = dyn.getString("id");
	    ids.add(id);
	    // 数据源
	    String number = dyn.getString("number");
	    String name = dyn.getString("name");

	    MRPEvent event = getEvent();
	    event.setMrpContextId(env.getMRPContextId());
	    event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
	    event.setSubStepIdx(subStepIdx++);
	    IMRPExecuteLogRecorder recorder = env.createLogRecorder();
	    event.setRecorder(recorder);
	    if (isRequire && isSelectBillPlan) {
		String jsonStr = MRPCacheManager.getInst().getSubData(env, "selectbills",
		    MRPRuntimeConsts.getSelectBillDataKey(env.getMRPContextId(), id));
		// 需求规划走的指定物料逻辑。
		if (cacheDatas.isSelectBillPlan() && dependDataSourceIds.contains(id)) {
		    json = MRPCacheManager.getInst().getData(env,
		        MRPRuntimeConsts.getSelectBillMaterialKey(env.getMRPContextId()));
		    if (json != null) {
			Set<String> mIds = new HashSet<>(JSON.parseArray(json, String.class));
			String fieldKey =
			    DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH);
			QFilter qFilter = new QFilter(fieldKey, "in",
			    mIds.isEmpty() ? Collections.singletonList(0L) : MRPUtil.setStringParseLong(mIds));
			event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
			event.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, true);
			resId2EventId.put(id, event.getEventId());
			// 发布MQ消息
			manager.publishCalcEvent(event);
		    }
		} else {
		    // 规划单号&规划单分录Id
		    if (jsonStr != null) {
			List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
			List<Long> billIds = new ArrayList<>(list.size());
			List<Long> billEntryIds = new ArrayList<>(list.size());
			String billEntryKey = null;
			for (Object[] obj : list) {
			    Long billId = MRPUtil.convert(obj[0], 0L);
			    Long billEntryId = MRPUtil.convert(obj[1], 0L);
			    if (StringUtils.isEmpty(billEntryKey)) {
				billEntryKey = MRPUtil.convert(obj[2], "");
			    }
			    if (StringUtils.isNotEmpty(billEntryKey) && billEntryId > 0) {
				billEntryIds.add(billEntryId);
			    } else if (billId > 0) {
				billIds.add(billId);
			    }
			}
			QFilter qFilter = null;
			if (StringUtils.isNotEmpty(billEntryKey)) {
			    qFilter = new QFilter(billEntryKey + ".id", "in", billEntryIds);
			} else if (!billIds.isEmpty()) {
			    qFilter = new QFilter("id", "in", billIds);
			}
			if (qFilter != null) {
			    event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
			    resId2EventId.put(id, event.getEventId());
			    // 发布MQ消息
			    manager.publishCalcEvent(event);
			}
		    }
		}
	    } else if (((isSupply && isSelectBillPlan) || (isSelectMaterialPlan && (isRequire || isSupply)))
		&& !"mrp_cps_runner".equals(env.getRunMode())) {
		json = MRPCacheManager.getInst().getData(env,
		    MRPRuntimeConsts.getSelectBillMaterialKey(env.getMRPContextId()));
		if (json != null) {
		    Set<String> mIds = new HashSet<>(JSON.parseArray(json, String.class));
		    String fieldKey = isSupply ? DefaultField.SupplyField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)
			: DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH);
		    QFilter qFilter = new QFilter(fieldKey, "in",
			mIds.isEmpty() ? Collections.singletonList(0L) : MRPUtil.setStringParseLong(mIds));
		    event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
		    event.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectMaterialPlan);
		    resId2EventId.put(id, event.getEventId());
		    // 发布MQ消息
		    manager.publishCalcEvent(event);
		}
	    } else {
		resId2EventId.put(id, event.getEventId());
		// 发布MQ消息
		manager.publishCalcEvent(event);
	    }

	    eventId2ResId.put(event.getEventId(), id);
	    eventId2LogIdx.put(event.getEventId(), subStepIdx - 1);

	    String tip =
		String.format(ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据", "ResDataModel_0",
		    "mmc-mrp-mservice", new Object[0]), name == null ? "" : name, number);
	    lr.createSubStepLog(subStepIdx, tip, lr.getLogIdx());
	    lr.saveStepLog(false);
	}
	MRPCacheManager.getInst().putData(env, cacheKey,
	    JSON.toJSONString(ids, SerializerFeature.DisableCircularReferenceDetect));

	// 异步等待,取数
	manager.wait4Response();
	// 不管是否为空,总会有一些伴随着取数日志的东西需要回写.
	for (Entry<String, Integer> entry : eventId2LogIdx.entrySet()) {
	    Integer idx = entry.getValue();
	    String modelId = eventId2ResId.get(entry.getKey());
	    String rc = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getQueryModelRowCountKey(modelId));
	    String endTs = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId));
	    lr.updateSubStepLog(idx, "entrydetailmsg",
		String.format(ResManager.loadKDString("获取数据行数：%s", "ResDataModel_1", "mmc-mrp-mservice", new Object[0]),
		    rc == null ? 0 : rc));
	    lr.updateSubStepLog(idx, "entryoperatmin", endTs);
	    lr.updateSubStepLog(idx, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
	    lr.saveStepLog(false);
	}

	// merge bom.
	if (this instanceof BomDataModel) {
	    mergeBOMQueryDatas(resId2EventId);
	    return 0;
	}
	// 数据量回传,并把数据合并到仓库&物料维度.
	return cacheRefresh(resId2EventId, isRequire);
    }

    private int cacheRefresh(HashMap<String, String> resId2EventId, boolean isRequire) {
	String val;
	long start = System.currentTimeMillis();
	int rowCount = 0;
	HashMap<String, ArrayList<String>> summarize = new HashMap<>();
	for (Iterator<Entry<String, String>> it = resId2EventId.entrySet().iterator(); it.hasNext();) {
	    Entry<String, String> entry = it.next();
	    String evtId = entry.getValue();
	    String modelId = entry.getKey();
	    // 数据量
	    val = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getRowCountKey(evtId, modelId));
	    if (val == null || "null".equals(val)) {
	        DynamicObject ds =
	            orm.queryOne("mrp_resource_dataconfig", "id,number,name", new QFilter[] {
	                new QFilter("id", "=", Long.valueOf(modelId))});
	        throw new MRPBizException(new ErrorCode("FETCH_DATASOURCE_FAILED",
	            String.format(
	                ResManager.loadKDString("%1$s(%2$s)数据源取数失败，无法读取取数返回行数。", "ResDataModel_2",
	                    "mmc-mrp-mservice", new Object[0]),
	                new Object[] {ds.getString("name"), ds.getString("number")})));
	    }
	    rowCount += Integer.parseInt(val);
	    // 相关物料
	    val = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSeparateKey(evtId, modelId));
	    @SuppressWarnings("unchecked")
	    List<String> materialIds = JSON.parseArray(val, String.class);
	    for (String materialId : materialIds) {
		ArrayList<String> dataKeys = summarize.get(materialId);
		if (dataKeys == null) {
		    dataKeys = new ArrayList<>(16);
		}
		dataKeys.add(MRPRuntimeConsts.getDataKey(evtId, modelId, materialId));
		summarize.put(materialId, dataKeys);
	    }
	}
	String mrpContextId = env.getMRPContextId();

	if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
	    logger.warn(String.format("ctxid: %s, mrprunner-cacheRefresh-merge-datakeys-timecost: %s", mrpContextId,
		System.currentTimeMillis() - start));
	}
	start = System.currentTimeMillis();
	MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
	Set<String> enabledMaterialIds = planInfo.getEnabledMaterialIds();
	// 刷新造成的物料与unionKey存储
	for (Iterator<Entry<String, ArrayList<String>>> it = summarize.entrySet().iterator(); it.hasNext();) {
	    Entry<String, ArrayList<String>> entry = it.next();
	    String materialId = entry.getKey();
	    ArrayList<String> list = entry.getValue();
	    String key = isRequire ? MRPRuntimeConsts.getMaterialKey4Require(mrpContextId, materialId)
		: MRPRuntimeConsts.getMaterialKey4Supply(mrpContextId, materialId);
	    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
		logger.warn(String.format("mrprunner-recycle-materials, mid: %s, size: %s", materialId, list.size()));
	    }
	    MRPCacheManager.getInst().putData(env, key,
		JSON.toJSONString(list, SerializerFeature.DisableCircularReferenceDetect));
	    if (!isRequire && !enabledMaterialIds.contains(materialId)) {
		continue;
	    }
	    getTable().getSrcDataKeys().add(materialId);
	}
	logger.warn(String.format("ctxid: %s, mrprunner-cacheRefresh-refresh-datakeys-timecost: %s", mrpContextId,
	    System.currentTimeMillis() - start));
	return rowCount;
    }

    @SuppressWarnings("unchecked")
    private void mergeBOMQueryDatas(HashMap<String, String> resId2EventId) {
	for (Iterator<Entry<String, String>> it = resId2EventId.entrySet().iterator(); it.hasNext();) {
	    Entry<String, String> next = it.next();
	    String key = next.getKey();
	    String value = next.getValue();
	    String json = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSeparateKey(value, key));
	    if (json == null) {
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
		    logger.error("getDataError is null, key=" + MRPRuntimeConsts.getSeparateKey(value, key));
		}
		throw new RuntimeException(
		    "getDataError is null, key=" + MRPRuntimeConsts.getSeparateKey(value, key));
	    }
	    String[] metas = JSON.parseObject(json, String[].class);
	    for (String meta : metas) {
		List<Object[]> datas = JSON.parseArray(
		    MRPCacheManager.getInst().getSubData(env, "bom-" + meta,
			MRPRuntimeConsts.getDataKey(value, key, "")),
		    Object[].class);
		if (datas != null && !datas.isEmpty()) {
		    restoreTableDatas(value, key, null, datas);
		} else {
		    logger.warn(String.format("ctxid: %s, mrprunner-mergeBOMQueryDatas-isEmpty,metas:%s",
			env.getMRPContextId(), Arrays.toString(metas)));
		}
	    }
	}
    }

    public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas) {
	ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
	Map<String, DynamicObject[]> dataQueryCache = resDataModel.getDataQueryCache();
	// fetch目标表
	AbstractResModelDataTable table = getTable();
	// 资源模型定义
	DynamicObject resModel = getModel();
	// 获取当前数据源对应的表和映射关系
	DynamicObject[] cache = dataQueryCache.get(id);
	if (cache == null) {
	    // 当前数据源配置
	    DynamicObject dataSource = reloadDataById("mrp_resource_dataconfig", id);
	    // 获取单据字段转换对象
	    DynamicObject model = dataSource.getDynamicObject("billfieldtransfer");
	    model = reloadDataById("mrp_billfieldtransfer", model.getString("id"));
	    cache = new DynamicObject[] {dataSource, model};
	    dataQueryCache.put(id, cache);
	}
	DynamicObject dataSource = cache[0];
	DynamicObject model = cache[1];
	// 字段映射
	DynamicObjectCollection entrys = model.getDynamicObjectCollection("entryentity");
	table.getFieldsMap().clear();
	for (DynamicObject mapping : entrys) {
	    String destField = mapping.getString("destfieldflag").toUpperCase();
	    ArrayList<String> labels = table.getFieldsMap()
		.computeIfAbsent(destField, k -> new ArrayList<String>());
	    labels.add(destField);
	}
	List<String> metas = JSON.parseArray(MRPCacheManager.getInst().getData(env, // 一个表,处理一组字段,原样存进来
	    MRPRuntimeConsts.getMetaKey(evtId, id)), String.class);
	if (metas == null) {
	    String msg = String.format(ResManager.loadKDString("资源注册配置(%1$s) - 数据源配置(%2$s) - 取数列名数组（缓存）为空。",
		"ResDataModel_3", "mmc-mrp-mservice", new Object[0]), resModel.getString("name"),
		dataSource.getString("name"));
	    throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg);
	}
	// 每行数据,根据字段映射关系,填充
	StringBuilder message = new StringBuilder();
	String srcName = dataSource.getString("name");
	String dataSrcId = dataSource.getString("id");
	if (StringUtils.isEmpty(srcName)) {
	    srcName = model.getDynamicObject("srcbill").getString("name");
	}
	String srcId = model.getDynamicObject("srcbill").getString("id");
	StringBuilder fill = table.fill(metas, datas, srcId, dataSrcId, srcName, model.getString("name"));
	message.append(fill);
	if (message.length() > 0) {
	    String msg =
		String.format(ResManager.loadKDString("资源注册配置“%1$s” - 数据源配置“%2$s” - 实体字段映射“%3$s”:%4$s值为空。",
		    "ResDataModel_15", "mmc-mrp-mservice", new Object[0]), resModel.getString("name"),
		    dataSource.getString("name"), model.getString("name"), message.toString());
	    logger.warn(String.format("ctxid: %s, mrprunner-restoreTableDatas-error,message:%s", env.getMRPContextId(), msg));
	    writeMRPExceptionInfo(msg);
	}
    }

    public void writeMRPExceptionInfo(String msg) {
	String type = "B";
	if (getTable() instanceof RequirementDataTable) {
	    type = "R";
	} else if (getTable() instanceof SupplymentDataTable) {
	    type = "S";
	}

	RunLogModel runLogModel = env.getService(RunLogModel.class);
	DynamicObject mrpcalc_errorlog = BusinessDataServiceHelper.newDynamicObject("msplan_mrpcalc_errorlog");
	mrpcalc_errorlog.set("id", ID.genLongId());
	mrpcalc_errorlog.set("runlogno", runLogModel.getRunLogNumber());
	mrpcalc_errorlog.set("errorinfo_tag", msg);
	mrpcalc_errorlog.set("type", type);
	if (msg.length() > 250) {
	    mrpcalc_errorlog.set("errorinfo", msg.substring(0, 250));
	} else {
	    mrpcalc_errorlog.set("errorinfo", msg);
	}
	mrpcalc_errorlog.set("createtime", new Date());
	SaveServiceHelper.save(new DynamicObject[] {mrpcalc_errorlog});
    }

    protected DynamicObject reloadDataById(String entityName, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public abstract MRPEvent getEvent();

    public abstract String getCacheKey();

    public abstract DynamicObject getModel();

    public abstract AbstractResModelDataTable getTable();

    public abstract Set<String> getFields();

    protected Set<String> buildFields(DynamicObject model) {
	Set<String> fields = new LinkedHashSet<>();
	MainEntityType mainType =
	    MetadataServiceHelper.getDataEntityType(model.getDynamicObject("businessentity").getString("id"));
	String name = mainType.getName();
	Map<String, EntityType> allEntities = mainType.getAllEntities();
	for (Entry<String, EntityType> entry : allEntities.entrySet()) {
	    EntityType value = entry.getValue();
	    String entryName = value.getName();
	    if (name.equals(entryName)) {
		continue;
	    }
	    for (String field : value.getFields().keySet()) {
		String entryField = entryName + '.' + field;
		fields.add(entryField.toUpperCase(Locale.ENGLISH));
	    }
	}
	return fields;
    }

    public static List<FieldMapping> buildModelRelation(DynamicObjectCollection relations, Set<String> fromFields,
	boolean isOut) {
	String fromKey = "sourcefieldflag";
	String toKey = "destfieldflag";
	List<FieldMapping> ret = new ArrayList<>();
	FieldMapping mapping;
	StringBuilder message = new StringBuilder();
	for (DynamicObject relation : relations) {
	    mapping = new FieldMapping();
	    mapping.setFrom(relation.getString(fromKey).toUpperCase());
	    mapping.setTo(relation.getString(toKey).toUpperCase());
	    mapping.setConverttype(relation.getString("converttype"));
	    String condition = relation.getString("calculateexc");
	    // 字段匹配时取值为空的处理
	    boolean isNullMatch = relation.containsProperty("isnullmatch") && relation.getBoolean("isnullmatch");
	    mapping.setNullValueMatch(isNullMatch);
	    if (StringUtils.isNotEmpty(condition)) {
		condition = StringEscapeUtils.unescapeJava(condition);
		relation.set("calculateexc", condition);
	    }
	    // 字段与映射值解析
	    if (fromFields.contains(mapping.getFrom())) {
		ret.add(mapping);
	    } else if (!fromFields.contains(mapping.getFrom()) && !isOut) {
		MRPUtil.parseFormula(mapping, condition, message);
		ret.add(mapping);
	    } else {
		ret.add(mapping);
	    }
	    // 输出计算公式配置，获取真正的值
	    String convetType = String.valueOf(relation.get("converttype"));
	    if ("4".equals(convetType) || "5".equals(convetType)) {
		MRPUtil.parseFormula(mapping, condition, message);
	    }
	    if ("5".equals(convetType)) {
		mapping.setFlexMetricValue(condition);
	    }
	    if ("1".equals(convetType) || "3".equals(convetType)) {
		mapping.setFormulaValue(relation.getString("calculateexc"));
	    }
	    if ("2".equals(convetType)) {
		mapping.setFormulaValue(relation.getString("calculateexc_tag"));
	    }
	}
	if (message.length() > 0) {
	    throw new MRPBizException(Errors.getParseRelationFailed(), message);
	}
	return ret;
    }

    // ======================物料计划信息缓存=============================

    String getMRPContextId() {
	return env.getMRPContextId();
    }

    Set<String> getEnabledMaterialIds() {
	MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
	return planInfo.getEnabledMaterialIds();
    }

    Set<String> getEnabledMaterialPlanIds() {
	MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
	return planInfo.getEnabledMaterialPlanIds();
    }

    /**
     * 复用--- 根据有效物料,查询物料计划信息并缓存.
     * 
     */
    @SuppressWarnings("unchecked")
    public synchronized void initMaterialPlanInfos() {
	initMaterialPlanInfos(true, getEnabledMaterialIds());
    }

    /**
     * 复用--- 根据指定的物料,分批查询物料计划信息并缓存.
     * 
     */
    @SuppressWarnings("unchecked")
    public synchronized void initMaterialPlanInfos(boolean isGlobalInit, Set<String> enabledMaterialIds) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
	ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
	PlanModel planModel = env.getService(PlanModel.class);
	long start = System.currentTimeMillis();
	// 数据量在"计划物料"界面。有"是否启用当前",第二过滤条件$status=C
	QFilter dataFilter = new QFilter("status", "=", "C");
	dataFilter.and(new QFilter("enable", "=", "1"));
	if (isGlobalInit && MRPCacheManager.getInst().getData(env, "IS_MP_CACHED") != null) {
	    return;
	}
	if (isGlobalInit) {
	    MRPCacheManager.getInst().putData(env, "IS_MP_CACHED", "1");
	}
	// 1. 获取所有计划方式
	MRPRedisStore dstore = MRPCacheManager.getDStore(getMRPContextId());

	// 有效物料不能为空
	if (enabledMaterialIds.isEmpty()) {
	    StringBuilder msg = new StringBuilder(
		ResManager.loadKDString("mrprunner-load-material-range, 获取有效物料（缓存）为空, ctxid: ",
		    "ResDataModel_8", "mmc-mrp-mservice", new Object[0]))
		    .append(getMRPContextId());
	    throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg.toString());
	}
	Set<String> invPlanMaterials = new HashSet<>(16);
	if (isGlobalInit) {
	    String value = MRPCacheManager.getInst().getData(env,
		MRPRuntimeConsts.getInvMaterialKey(env.getMRPContextId()));
	    if (value != null) {
		invPlanMaterials.addAll(JSON.parseArray(value, String.class));
	    }
	}
	Iterator<String> iter = enabledMaterialIds.iterator();
	String ctxId = getMRPContextId();
	Set<Long> materials = new HashSet<>(1);
	int count = 0;
	int batch = env.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
	// 获取页签需求组织权限内有效的管控范围
	MRPORGUtil orgUtil = new MRPORGUtil();
	Set<Long> requireOrgs = MRPUtil.setStringParseLong(planModel.getRequirorgs());
	String mpSelectFields = getMaterialPlanSelectField();
	do {
	    count = 0;
	    materials.clear();

	    while (iter.hasNext()) {
		String id = iter.next();
		count++;
		materials.add(Long.valueOf(id));
		if (count == batch) {
		    break;
		}
	    }
	    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
		logger.info(String.format(
		    "ctxid: %s, mrprunner-fetchMP-loadMP, begin-batch, materials-size: %s, materials: %s ", ctxId,
		    materials.size(), materials));
	    }
	    QFilter mFilter = new QFilter("masterid", "in", materials);
	    Map<String, Map<String, Object>> materialBatchMap = new HashMap<>(materials.size());
	    // 创建组织共享缓存
	    Map<String, String> sharePlanInfoCache = new HashMap<>(8);
	    // 管控范围的共享缓存 <物料,<创建组织,管控范围>>
	    Map<String, Map<Long, Set<Long>>> controlScopeSharePlanInfoCache = new HashMap<>(8);
	    QFilter[] filters;
	    long stepStart = System.currentTimeMillis();
	    if ("IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
		filters = new QFilter[] {mFilter};
	    } else {
		filters = new QFilter[] {dataFilter, mFilter};
	    }
	    DataSet mpDataSet = null;
	    try {
		TXHandle h = TX.notSupported("initMaterialPlanInfos");
		Throwable e = null;

		try {
		    DataSet cds = cacheDatas.loadCacheDatas("mpdm_materialplan", mpSelectFields,
			filters, "id asc");
		    if (cds != null) {
			mpDataSet = SnapshotDataIntegrateUtils.wrap(cds);
		    } else {
			mpDataSet = orm.queryDataSet(KDCloudMRPEnv.class.getName(), "mpdm_materialplan",
			    mpSelectFields, filters, "id asc");
		    }

		    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-loadMP, step-timecost: %s(ms)",
			    ctxId, System.currentTimeMillis() - stepStart));
		    }

		    while (mpDataSet.hasNext()) {
			Row row = mpDataSet.next();
			long id = row.getLong("id");
			long masterId = row.getLong("masterid");
			long orgId = row.getLong("createorg");
			String ctrlstrategy = row.getString("ctrlstrategy");
			String cacheKey =
			    MRPRuntimeConsts.getMetaDynamicInfoKey(ctxId,
				resDataModelCollection.getMaterialPlanKeys(String.valueOf(masterId),
				    String.valueOf(orgId)));
			if (!isEnableMaterialPlan(row)) {
			    materialBatchMap.put(cacheKey, MRPUtil.emptyMapNotModify);
			    continue;
			}
			HashMap<String, Object> rowToMap = rowToMap(mpDataSet.getRowMeta(), row);
			String planMode = row.getString("planmode");
			if (env.isSpecialPlan()) {
			    planMode = MaterialPlanMode.MRP.getValue();
			    rowToMap.put("planmode", planMode);
			}
			if (isGlobalInit && !MaterialPlanMode.MANUPURCHASE.getValue().equalsIgnoreCase(planMode)) {
			    MRPUtil.addInvPlanMaterial(env, orgId, masterId, planMode, invPlanMaterials);
			}
			materialBatchMap.put(cacheKey, rowToMap);
			if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			    String number = row.getString("number");
			    logger.warn(String.format(
				"ctxid: %s, mrprunner-fetchMP-loadMP, mid: %s, mnum: %s, cacheKey: %s ,rowToMap : %s",
				ctxId, masterId, number, cacheKey, rowToMap));
			}
			if ("5".equals(ctrlstrategy)) {
			    sharePlanInfoCache.put(String.valueOf(masterId), String.valueOf(orgId));
			} else if (!"7".equals(ctrlstrategy)) {
			    Map<Long, Set<Long>> setMap = controlScopeSharePlanInfoCache
				.computeIfAbsent(String.valueOf(masterId), k -> new HashMap<>());
			    Set<Long> relationOrgs =
				orgUtil.getRelationOrg(orgId, id, "mpdm_materialplan", ctrlstrategy, requireOrgs);
			    setMap.put(orgId, relationOrgs);
			}
		    }

		    dstore.mapMSet(MtPlanInfoModel.REDIS_MP, materialBatchMap);
		    dstore.mapMSet(MtPlanInfoModel.REDIS_MP_SHARE, sharePlanInfoCache);
		    dstore.mapMSet(MtPlanInfoModel.REDIS_MP_CTRL_SHARE, controlScopeSharePlanInfoCache);
		} catch (Throwable e1) {
		    e = e1;
		    throw e1;
		} finally {
		    if (h != null) {
			if (e != null) {
			    try {
				h.close();
			    } catch (Throwable e2) {
				e.addSuppressed(e2);
			    }
			} else {
			    h.close();
			}
		    }

		}
	    } finally {
		if (mpDataSet != null) {
		    mpDataSet.close();
		}

	    }
	} while (count >= batch);
	Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
	if (isGlobalInit && cfgValue) {
	    getInvMt(dstore, ctxId);
	}
	PlanScopeModel planScopeModel = env.getService(PlanScopeModel.class);
	planScopeModel.initPlanScopeRelation(dstore, enabledMaterialIds, invPlanMaterials);
	if (isGlobalInit) {
	    MRPCacheManager.getInst().putData(env,
		MRPRuntimeConsts.getInvMaterialKey(env.getMRPContextId()),
		JSON.toJSONString(invPlanMaterials));
	}
	logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-all, timecost: %s(ms)", getMRPContextId(),
	    System.currentTimeMillis() - start));
    }

    /**
     * 获取物料计划字段
     * 
     * @return 字段集合
     */
    private String getMaterialPlanSelectField() {
	IMRPMaterialPlanPlugin imrpMaterialPlanPlugin =
	    ExtPluginUtil.getProxyPlugin(null, IMRPMaterialPlanPlugin.class,
		"MRP_MATERIALPLAN_PLUGIN_EXT", null);
	if (imrpMaterialPlanPlugin != null) {
	    String extFields = imrpMaterialPlanPlugin.getMaterialPlanExtQueryField();
	    if (StringUtils.isNotEmpty(extFields)) {
		List<String> mpExtFields =
		    Arrays.stream(extFields.split(",")).map(String::trim).collect(Collectors.toList());
		MtPlanInfoModel.mpFieldList.addAllAbsent(mpExtFields);
		return String.format("%s, %s",
		    "id,number,ctrlstrategy, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype, supplynetwork, reorderpoint, max, min, isincluderequire, isentrymanustrategy",
		    extFields);
	    }
	}
	return "id,number,ctrlstrategy, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype, supplynetwork, reorderpoint, max, min, isincluderequire, isentrymanustrategy";
    }

    /**
     * 获取有效仓库物料
     * 
     * @param dstore
     * @param ctxId
     */
    private void getInvMt(MRPRedisStore dstore, String ctxId) {
        InventoryModel invModel = env.getService(InventoryModel.class);
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
        InvLevel invLevel = invModel.getInvLevelAll();//有效仓库物料
        if (invLevel != null) {
            Map<String, Map<String, Object>> mtMap = new HashMap<>(32);
            Map<String, Boolean> invMap = new HashMap<>(32);
            List<InvLevelEntry> allBaseEntry = invLevel.getAllBaseEntry();
            for (InvLevelEntry entry : allBaseEntry) {
                Set<Object> mtIds = invLevel.getEntryMaterials(entry);
                Long orgLong = (Long)entry.getDimensionValue("bos_org");
                String orgStr = String.valueOf(orgLong);
                for (Object mt : mtIds) {
                    Long mtLong = MRPUtil.convert(mt, 0L);
                    String mtStr = String.valueOf(mtLong);
                    String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctxId,
                        resDataModelCollection.getMaterialPlanKeys(mtStr, orgStr, entry));
                    if (invModel.matchType(entry)) {
                        HashMap<String, Object> info = InventoryModel.invToMap(entry, orgLong, mtLong);
                        mtMap.put(cacheKey, info);
                        String ck = invModel.getCacheKey(orgStr, mtStr, entry);
                        invMap.put(ck, true);
                    } else {
                        mtMap.put(cacheKey, MRPUtil.emptyMapNotModify);
                    }
                }
            }
            dstore.mapMSet(MtPlanInfoModel.REDIS_MP, mtMap);
            invModel.cacheMt(dstore, invMap);
        }
    }

    /**
     * 物料计划行转换
     * 
     * @param rowMeta 行Meta
     * @param row 行
     * @return 行数据
     */
    HashMap<String, Object> rowToMap(RowMeta rowMeta, Row row) {
        int fieldCount = MtPlanInfoModel.mpFieldList.size();
        HashMap<String, Object> rowToMap = new HashMap<>(MtPlanInfoModel.mpFieldList.size());
        int[] mpFieldIndex = new int[fieldCount];
        int i = 0;
        for (String f : MtPlanInfoModel.mpFieldList) {
            mpFieldIndex[i++] = rowMeta.getFieldIndex(f);
        }
        i = 0;
        for (int index : mpFieldIndex) {
            rowToMap.put(MtPlanInfoModel.mpFieldList.get(i++), row.get(index));
        }
        return rowToMap;
    }

    /**
     * 批量根据物料id、供货组织id查询获取物料计划信息。此方法专用于单据关联的物料查询相关信息。
     * 
     * @param tableDatas 数据后续要增加物料计划维度字段，调用applier，<i>按这个提供的方法</i>。
     * @param materialField 物料字段
     * @param orgField 供货组织字段
     * @param tracknumberField 跟踪号字段
     * @param applier 物料计划信息的赋值方式
     */
    void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas, String materialField, String orgField,
        String tracknumberField, KDCloudMRPEnv.IMaterialPlanInfoApply applier) {
	loadMaterialPlanInfo(tableDatas, materialField, orgField, tracknumberField, null, applier);
    }

    /**
     * 加载物料计划信息
     * 
     * @param tableDatas 数据集
     * @param materialField 物料字段名称
     * @param orgField 组织字段名称
     * @param tracknumberField 跟踪号字段名称
     * @param absentOrgField 组织字段为空时使用的字段名称
     * @param applier 物料计划信息的赋值方式
     */
    @SuppressWarnings("unchecked")
    void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas, String materialField, String orgField,
        String tracknumberField, String absentOrgField, KDCloudMRPEnv.IMaterialPlanInfoApply applier) {
	MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
	// 物料计划信息（计划方式等
	ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
	Map<String, Map<String, Object>> materialPlanInfos = planInfo.getMaterialPlanInfos();
	String cacheKey;
	String materialId;
	String orgId;
	String tracknumberId;
	String mrpContextId = env.getMRPContextId();
	int size = tableDatas.size();
	if (size == 0) {
	    return;
	}

	HashMap<Integer, Map<String, Object>> colVals = new HashMap<>();

	RequirementDataTable requirementDataTable =
	    tableDatas instanceof RequirementDataTable ? (RequirementDataTable)tableDatas : null;
	SupplymentDataTable supplymentDataTable =
	    tableDatas instanceof SupplymentDataTable ? (SupplymentDataTable)tableDatas : null;

	Map<String, Set<Long>> manuStrategyMap = new HashMap<>();
	Map<String, Set<Long>> mftInfoMap = new HashMap<>();
	Set<Long> trackNumberIds = new HashSet<>();
	Set<Long> materialSet = new HashSet<>(); // 物料集合
	CacheDatas cacheDatas = env.getService(CacheDatas.class); // 缓存数据
	for (int i = 0; i < size; i++) {
	    if (requirementDataTable != null && requirementDataTable.isLock(i)) {
		continue;
	    }
	    materialId = String.valueOf(tableDatas.getValue(materialField, i));
	    orgId = String.valueOf(tableDatas.getValue(orgField, i));
	    if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
	        if (absentOrgField != null) {
	            // 组织字段为空时，取备用组织字段的值
	            orgId = String.valueOf(tableDatas.getValue(absentOrgField, i));
	            if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
	                tagDataException(i);
	                continue;
	            }
	        }
	        else {
                tagDataException(i);
                continue;
	        }
	    }
	    tracknumberId = String.valueOf(tableDatas.getValue(tracknumberField, i));
	    if (requirementDataTable != null || supplymentDataTable != null) {
		String key = String.format("%s\u0001%s", materialId, orgId);
		// 初始化加载计划策略
		if (!cacheDatas.getManuStrategyCache().containsKey(key)) {
		    Set<Long> manuSet = manuStrategyMap.computeIfAbsent(orgId, k -> new HashSet<>());
		    manuSet.add(Long.valueOf(materialId));
		}
		// 初始化加载追溯策略
		if (!DynamicObjDataUtil.isNullStringOr0Long(tracknumberId)
		    && !cacheDatas.getTrackStrategyCache().containsKey(tracknumberId)) {
		    trackNumberIds.add(Long.valueOf(tracknumberId));
		}
		// 初始化加载物料生产信息
		key = String.format("%s\u0001%s", orgId, materialId);
		if (!cacheDatas.getOrgAndMaterial2MftData().containsKey(key)) {
		    Set<Long> mftSet = mftInfoMap.computeIfAbsent(orgId, k -> new HashSet<>());
		    mftSet.add(Long.valueOf(materialId));
		}
		// 初始化物料的配置属性信息
		if (!cacheDatas.getmConfigPropertiesCache().containsKey(materialId)) {
		    materialSet.add(Long.valueOf(materialId));
		}
	    }
	}
	cacheDatas.batchQueryManuStrategy(manuStrategyMap);
	cacheDatas.batchQueryMftInfo(mftInfoMap);
	if (!trackNumberIds.isEmpty()) {
	    cacheDatas.batchQueryTrackStrategy(trackNumberIds);
	}
	if (!materialSet.isEmpty()) {
	    String configProperties;
	    try (DataSet dataSet = orm.queryDataSet(getClass().getSimpleName(), "bd_material",
		"id,configproperties", new QFilter[] {new QFilter("id", "in", materialSet)}, null)) {
		// 初始化缓存物料对应的配置属性
		while (dataSet.hasNext()) {
		    Row row = dataSet.next();
		    configProperties = row.getString("configProperties");
		    cacheDatas.getmConfigPropertiesCache().put(row.getString("id"), configProperties);
		}
	    }
	}
	for (int i = 0; i < size; i++) {
	    if (requirementDataTable != null && requirementDataTable.isLock(i)) {
		continue;
	    }
	    materialId = String.valueOf(tableDatas.getValue(materialField, i));
	    orgId = String.valueOf(tableDatas.getValue(orgField, i));
	    tracknumberId = String.valueOf(tableDatas.getValue(tracknumberField, i));
	    if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
	        if (absentOrgField != null) {
	            // 组织字段为空时，取备用组织字段的值
	            orgId = String.valueOf(tableDatas.getValue(absentOrgField, i));
	            if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
	                tagDataException(i);
	                continue;
	            }
	        }
	        else {
	            tagDataException(i);
	            continue;
	        }
	    }
	    if (requirementDataTable != null || supplymentDataTable != null) {
		initManustrategy(materialId, orgId, tracknumberId, tableDatas, i);
		initMaterialConfigProperties(materialId, tableDatas, i);
	    }

	    // 计划信息key类型（0:需求，1:供应，2:其他）
	    int type = 2;
	    if (supplymentDataTable != null) {
		type = 1;
	    } else if (requirementDataTable != null) {
		type = 0;
	    }
	    String key =
	        resDataModelCollection.getMaterialPlanKeys(materialId, orgId, tableDatas.fetchRow(i), type);
	    if (materialPlanInfos.containsKey(key)) {
		Map<String, Object> mp = materialPlanInfos.get(key);
		if (mp == null || mp.isEmpty()) {
		    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format(
			    "mrprunner-materialPlanInfos-empty-material-planinfo-loadMaterialPlanInfo, ctxid: %s, mid: %s",
			    mrpContextId, materialId));
		    }
		    if (mp == null) {
			tagDataException(i);
		    } else {
			tagDataException(i, ResManager.loadKDString("计划方式超出计算范围", "ResDataModel_9",
			    "mmc-mrp-mservice", new Object[0]), "97");
		    }
		} else {
		    colValPut(colVals, i, applier, mp);
		}
		continue;
	    } else {
		Set<String> enabledMaterialIds = getEnabledMaterialIds();
		Map<String, Object> info = null;
		boolean isShare = false;
		// 取计划信息、取共享缓存前，先判断物料是否有权限，没权限则标记数据异常。
		if (!enabledMaterialIds.contains(materialId)) {
		    tagDataException(i);
		} else {
		    cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(mrpContextId, key);
		    MRPRedisStore dstore = MRPCacheManager.getDStore(mrpContextId);
		    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format(
			    "mrprunner-empty-material-planinfo-loadMaterialPlanInfo, ctxid: %s, cacheKey: %s, mid: %s",
			    mrpContextId, cacheKey, materialId));
		    }
		    info = dstore.mapGet(MtPlanInfoModel.REDIS_MP, cacheKey);
		    // 存在并且info不为空的情况下，需要重新copy一份。
		    if (info != null) {
			if (info.isEmpty()) {
			    // 需要记录一条错误
			    tagDataException(i, ResManager.loadKDString("计划方式超出计算范围", "ResDataModel_9",
				"mmc-mrp-mservice", new Object[0]), "97");
			} else {
			    info = new HashMap<>(info);
			    colValPut(colVals, i, applier, info);
			}
		    } else {
			// 物料计划信息共享（即：另一个组织已经加载了这个物料的物料计划。
			isShare = true;
			info = loadShareMaterialPlanInfo(materialId, orgId, dstore);
			if (info == null) {
			    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format(
				    "mrprunner-put-null-material-planinfo-loadMaterialPlanInfo, ctxid: %s, cacheKey: %s, mid: %s",
				    mrpContextId, cacheKey, materialId));
			    }
			    tagDataException(i);
			} else {
			    colValPut(colVals, i, applier, info);
			}
		    }
		}
		if (!isShare && info != null && !info.isEmpty()) {
		    info = planInfo.zipPlanInfoMap(info);
		}
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
		    logger.warn(String.format(
			"mrprunner-put-data-material-planinfo-loadMaterialPlanInfo, ctxid: %s, key: %s, mid: %s , info : %s",
			mrpContextId, key, materialId, info));
		}
		// 特殊情况，强制缓存NULL值。
		materialPlanInfos.put(key, info);
	    }
	}
	applier.apply(colVals);
    }

    protected void colValPut(Map<Integer, Map<String, Object>> colVals, int i, KDCloudMRPEnv.IMaterialPlanInfoApply applier,
	Map<String, Object> info) {
	colVals.put(i, applier.toMap(info));
    }

    protected boolean[] getManustrategyParam(String materialId, String orgId) {
	return getManustrategyParam(env, materialId, orgId);
    }

    protected Long getManustrategyId(String materialId, String orgId) {
	return getManustrategyId(env, materialId, orgId);
    }

    @SuppressWarnings("unchecked")
    public static boolean[] getManustrategyParam(CalEnv env, Long manustrategy) {
	CacheDatas cacheDatas = env.getService(CacheDatas.class);
	String selectField = "id,traceway,invisolation,allowdrop";
	DynamicObject strategyObj = cacheDatas.reloadDataById("bd_manustrategy", manustrategy, selectField);
	boolean isTrackMatch = false;
	boolean isInvIsolation = false;
	boolean allowdrop = true;
	long traceDim = 1297144009797647360L;
	if (strategyObj != null && strategyObj.getLong("id") >= 0L) {
	    DynamicObjectCollection traceway = strategyObj.getDynamicObjectCollection("traceway");
	    for (DynamicObject trace : traceway) {
		long id = trace.getLong("fbasedataid.id");
		if (id == traceDim) {
		    isTrackMatch = true;
		    break;
		}
	    }

	    traceway = strategyObj.getDynamicObjectCollection("invisolation");
	    for (DynamicObject trace : traceway) {
		long id = trace.getLong("fbasedataid.id");
		if (id == traceDim) {
		    isInvIsolation = true;
		    break;
		}
	    }
	    allowdrop = strategyObj.getBoolean("allowdrop");
	}
	return new boolean[] {isTrackMatch, isInvIsolation, allowdrop};
    }

    public static boolean[] getManustrategyParam(CalEnv env, String materialId, String orgId) {
	Long manustrategy = getManustrategyId(env, materialId, orgId);
	return getManustrategyParam(env, manustrategy);
    }

    @SuppressWarnings("unchecked")
    private void initManustrategy(String materialId, String orgId, String tracknumberId,
	AbstractResModelDataTable tableDatas, int i) {
	boolean isRequire = tableDatas instanceof RequirementDataTable;
	Long manustrategy = 0L;
	if (!DynamicObjDataUtil.isNullStringOr0Long(tracknumberId)) {
	    if (isRequire) {
		Integer isDependent = MRPUtil.convert(
		    tableDatas.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName(), i), 0);
		if (isDependent == 0) {
		    manustrategy = getManustrategyIdByTracknumber(env, Long.valueOf(tracknumberId));
		}
	    } else {
		manustrategy = getManustrategyIdByTracknumber(env, Long.valueOf(tracknumberId));
	    }
	}
	if (manustrategy == 0L) {
	    manustrategy = getManustrategyId(materialId, orgId);
	}

	boolean[] param = getManustrategyParam(env, manustrategy);
	boolean isTrackMatch = param[0];
	boolean isInvIsolation = param[1];
	boolean allowdrop = param[2];
	if (isRequire) {
	    tableDatas.updateValue(DefaultField.RequireField.IS_TRACK_MATCH.getName(), i, isTrackMatch);
	    tableDatas.updateValue(DefaultField.RequireField.ALLOWDROP.getName(), i, allowdrop);
	    tableDatas.updateValue(DefaultField.RequireField.PLAN_STRATEGY.getName(), i,
		manustrategy > 0 ? manustrategy : null);
	} else {
	    if (MRPUtil.convert(tableDatas.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), i),
		0) != 0) {
		tableDatas.updateValue(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(), i,
		    isInvIsolation);
	    }
	    tableDatas.updateValue(DefaultField.SupplyField.IS_TRACK_MATCH.getName(), i, isTrackMatch);
	}
    }

    public static Long getManustrategyIdByTracknumber(CalEnv env, Long tracknumberId) {
	CacheDatas cacheDatas = env.getService(CacheDatas.class);
	Long manustrategyId = 0L;
	if (tracknumberId == 0L) {
	    return manustrategyId;
	}
	if (cacheDatas.getTrackStrategyCache().containsKey(tracknumberId.toString())) {
	    manustrategyId = cacheDatas.getTrackStrategyCache().get(tracknumberId.toString());
	} else {
	    String selectField = "id,manustrategy";
	    DynamicObject tracknumber = cacheDatas.reloadDataById("bd_tracknumber", tracknumberId, selectField);
	    if (tracknumber != null && tracknumber.getLong("id") >= 0L) {
		manustrategyId = tracknumber.getLong("manustrategy.id");
		cacheDatas.getTrackStrategyCache().put(tracknumberId.toString(), manustrategyId);
	    }
	}
	return manustrategyId;
    }

    public static Long getManustrategyId(CalEnv env, String materialId, String orgId) {
	CacheDatas cacheDatas = env.getService(CacheDatas.class);
	Long manustrategy = 0L;
	String key = String.format("%s\u0001%s", materialId, orgId);
	if (cacheDatas.getManuStrategyCache().containsKey(key)) {
	    manustrategy = cacheDatas.getManuStrategyCache().get(key);
	} else {
	    QFilter qFilterUseOrg = cacheDatas.getInvInfoOrgFilter().get(orgId);
	    if (qFilterUseOrg == null) {
		qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
		    Long.valueOf(orgId));
		cacheDatas.getInvInfoOrgFilter().put(orgId, qFilterUseOrg);
	    }
	    QFilter dataFilter = new QFilter("status", "=", "C");
	    dataFilter.and(new QFilter("enable", "=", "1"));
	    QFilter mFilter = new QFilter("masterid", "=", Long.valueOf(materialId));
	    QFilter[] filters = {dataFilter, mFilter, qFilterUseOrg};
	    String select = "id,createorg,masterid,manustrategy";
	    try (DataSet dataSet = orm.queryDataSet(ResDataModel.class.getSimpleName(), "bd_materialinventoryinfo",
		select, filters, "id desc");) {
		while (dataSet.hasNext()) {
		    Row row = dataSet.next();
		    long createorg = row.getLong("createorg");
		    manustrategy = row.getLong("manustrategy");
		    if (createorg == Long.parseLong(orgId)) {
			break;
		    }
		}
	    }
	    cacheDatas.getManuStrategyCache().put(key, manustrategy);
	}
	return manustrategy;
    }

    /**
     * 由于配置属性影响是否作存货隔离的逻辑处理，因此此处进行配置属性的设置
     * 
     * @param materialId
     * @param tableDatas
     * @param i
     */
    private void initMaterialConfigProperties(String materialId, AbstractResModelDataTable tableDatas, int i) {
	CacheDatas cacheDatas = env.getService(CacheDatas.class);
	String configProperties = cacheDatas.getConfigProperties(materialId);
	boolean isRequire = tableDatas instanceof RequirementDataTable;
	if (isRequire) {
	    tableDatas.updateValue(DefaultField.RequireField.CONFIGPROPERTIES.getName(), i, configProperties);
	} else {
	    tableDatas.updateValue(DefaultField.SupplyField.CONFIGPROPERTIES.getName(), i, configProperties);
	}
    }

    /**
     * 加载共享的物料计划（没找到可用的，返回null）
     * 
     * @param materialId 物料
     * @param orgId 组织
     * @return 物料计划（允许空
     */
    public Map<String, Object> loadShareMaterialPlanInfo(String materialId, String orgId,
	MRPRedisStore dstore) {
	MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);
	PlanModel planModel = env.getService(PlanModel.class);
	Map<String, Object> info = null;
	if (DynamicObjDataUtil.isNullStringOr0Long(orgId) || DynamicObjDataUtil.isNullStringOr0Long(materialId)
	    || planModel.isEnablePlanScope()) {
	    return info;
	}
	Set<String> enabledMaterialIds = getEnabledMaterialIds();
	// 共享物料计划前，先判断物料是否有权限。
	if (!enabledMaterialIds.contains(materialId)) {
	    return info;
	}
	String oriOrg;

	if (mtPlanInfoModel.getSharePlanInfoCache().containsKey(materialId)) {
	    oriOrg = mtPlanInfoModel.getSharePlanInfoCache().get(materialId);
	} else {
	    oriOrg = dstore.mapGet(MtPlanInfoModel.REDIS_MP_SHARE, materialId);
	    mtPlanInfoModel.getSharePlanInfoCache().put(materialId, oriOrg);
	}
	if (oriOrg != null) {
	    info = mtPlanInfoModel.getMaterialPlanInfo(materialId, oriOrg, null, true);
	} else {
	    Long org = Long.parseLong(orgId);

	    Map<Long, Set<Long>> map;
	    if (mtPlanInfoModel.getControlScopeSharePlanInfoCache().containsKey(materialId)) {
		map = mtPlanInfoModel.getControlScopeSharePlanInfoCache().get(materialId);
	    } else {
		map = dstore.mapGet(MtPlanInfoModel.REDIS_MP_CTRL_SHARE, materialId);
		mtPlanInfoModel.getControlScopeSharePlanInfoCache().put(materialId, map);
	    }
	    if (map != null) {
		for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
		    if (entry.getValue().contains(org)) {
			oriOrg = entry.getKey().toString();
			break;
		    }
		}
	    }
	}
	if (oriOrg != null) {
	    info = mtPlanInfoModel.getMaterialPlanInfo(materialId, oriOrg, null, true);
	}
	return info;
    }

    /**
     * 是否启用了物料计划
     *
     * @param row 查询到的物料计划字段行
     * @return true为启用
     */
    private boolean isEnableMaterialPlan(Row row) {
	Set<String> enabledMaterialPlanIds = getEnabledMaterialPlanIds();
	long masterId = row.getLong("masterid");
	long orgId = row.getLong("createorg");
	String id = row.getString("id");
	if (masterId == 0L || orgId == 0L) {
	    return false;
	} else {
	    return enabledMaterialPlanIds.contains(id);
	}
    }

    /**
     * 物料计划不存在或被禁用，打上数据异常标记。
     *
     * @param i 行
     */
    protected void tagDataException(int i) {
	String errorMsg = ModelUtil.getMaterialNotFoundError(env);
	String errorNumber = ModelUtil.getMaterialNotFoundNumber(env);
	tagDataException(i, errorMsg, errorNumber);
    }

    /**
     * 标记异常。
     * 
     * @param i 指定行
     * @param msg 需要记录的异常消息
     * @param expNum 异常编码
     */
    protected void tagDataException(int i, String msg, String expNum) {
	AbstractResModelDataTable tableDatas = getTable();
	if (i >= tableDatas.size()) {
	    return;
	}
	if (tableDatas instanceof RequirementDataTable) {
	    String expMsgFiled = DefaultField.RequireField.EXCEPTIONMESSAGE.getName();
	    String expNumFiled = DefaultField.RequireField.EXCEPTIONNUMBER.getName();
	    msg = MRPUtil.appendExceptionMsg(tableDatas.getValue(expMsgFiled, i), msg);
	    tableDatas.updateValue(expMsgFiled, i, msg);
	    expNum = MRPUtil.appendExceptionNumber(tableDatas.getValue(expNumFiled, i), expNum);
	    tableDatas.updateValue(expNumFiled, i, expNum);
	}
    }

}
