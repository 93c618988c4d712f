package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.DataTranslator;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

public class CacheDatas {
	private static final Log logger = LogFactory.getLog(CacheDatas.class);
	private Long versionId;
	private final Map<String, IDataEntityType> entityTypeCache = new HashMap<String, IDataEntityType>();
	private static final String REDIS_UNIT = "unit";
	private String runLogNumber;
	private final CalEnv env;
	private final Map<String,DynamicObject> planTags=new HashMap<String,DynamicObject>();//计划标签，key为id
	private final Map<String,QFilter> invInfoOrgFilter = new HashMap<String,QFilter>();
	private final Map<String,String> mConfigPropertiesCache = new HashMap<String,String>();
	private final Map<String, Long> manuStrategyCache = new HashMap<String, Long>();
	private final Map<String, Long> trackStrategyCache = new HashMap<String, Long>();

	public CacheDatas(CalEnv env) {
		this.env = env;
		this.env.addService(CacheDatas.class, this);
	}
	public void init()
	{		
		RunLogModel runLogModel = this.env.getService(RunLogModel.class);
		runLogNumber =runLogModel.getRunLogNumber();
	}
	
	public DataSet loadCacheDatas(String etStr,String selectFields,QFilter[] filters)
	{
		return  loadCacheDatas(etStr,selectFields,filters,null);
	}
	
	public DataSet loadCacheDatas(String etStr,String selectFields,QFilter[] filters,String orderBys)
	{
		if(versionId==null)
			versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNumber);
		if(versionId!=null&&versionId!=0)
		{
			if(selectFields==null)
				selectFields =  new SelectFieldBuilder(etStr,entityTypeCache)
						.buildSelectFields(true);
			return new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr, selectFields, filters, orderBys);
		}
		return null;
	}

	public Map<String, IDataEntityType> getEntityTypeCache() {
		return entityTypeCache;
	}
	public Map<String, QFilter> getInvInfoOrgFilter() {
		return invInfoOrgFilter;
	}
	public Map<String, String> getmConfigPropertiesCache() {
		return mConfigPropertiesCache;
	}
	public Map<String, Object[]> getOrgAndMaterial2MftData() {
		return orgAndMaterial2MftData;
	}

	public Map<String, Long> getTrackStrategyCache() {
		return trackStrategyCache;
	}
	
	public String getConfigProperties(String materialId)
	{

		String configProperties = null;

		if(!getmConfigPropertiesCache().containsKey(materialId)) {
			QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("id", "=", Long.valueOf(materialId));
			try (DataSet dataSet = orm.queryDataSet(getClass().getSimpleName(),
					"bd_material",
					"id,configproperties", filters, null, 1)) {

				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					configProperties = row.getString("configProperties");
				}
			}
			getmConfigPropertiesCache().put(materialId,configProperties);
		}else{
			configProperties = getmConfigPropertiesCache().get(materialId);
		}
		return configProperties;
	}

	public Map<String, Long> getManuStrategyCache() {
		return this.manuStrategyCache;
	}

	public String[] getPlanTagInfo(String id){
		String[] result = new String[]{"","" };
		if (StringUtils.isBlank(id) || "null".equals(id) || "0".equals(id))
			return result;
		DynamicObject tag =planTags.get(id);
		if(tag==null){
			tag= reloadDataById("mpdm_plantag",Long.valueOf(id));
			if(tag==null)
				return result;
			planTags.put(id,tag);
		}
		result[0]=tag.getString("number");
		result[1]=tag.getString("name");
		return result;
	}
	
	private Map<String,HashMap<String,Object>> id2ObjCache = new HashMap<String,HashMap<String,Object>>();
	private Map<String,DynamicObject> id2DynamicObjectCache = new HashMap<String,DynamicObject>();
	private Map<String,DynamicObject> nullFieldsObjectCache = new HashMap<String, DynamicObject>();
	public DynamicObject reloadDataById(String metaKey,Object id){
		return reloadDataById(metaKey,id,null);
	}

	private DataTranslator dt = new DataTranslator();
	private static final String REDIS_META = "meta-id";

	private ORM orm = ORM.create();

	@SuppressWarnings("unchecked")
	public DynamicObject reloadDataById(String metaKey,Object id,String fields){
		DynamicObject ret =null;
		StringBuilder sb = new StringBuilder();
		sb.append(metaKey)
		.append('\u0001').append(id)
		.append('\u0001').append(fields);;
		String key = sb.toString();
		if(id2ObjCache.containsKey(key))
			return id2DynamicObjectCache.get(key);		
		HashMap<String,Object> map = null;
		if(fields==null&&nullFieldsObjectCache.containsKey(metaKey + '\u0001' + id))
		{
			return nullFieldsObjectCache.get(metaKey + '\u0001' + id);
		}
		String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
		String cacheVal = MRPCacheManager.getInst().getSubData(env, REDIS_META,cacheKey);
		if(cacheVal!=null)
		{
			map = dt.deserialize(cacheVal, HashMap.class);
			ret = orm.newDynamicObject(metaKey);
			for(Map.Entry<String,Object> e:map.entrySet())
				ret.set(e.getKey(), e.getValue());
		}
		else
		{
			if(fields==null)
			{
				key = metaKey + '\u0001' + id;
				if(this.nullFieldsObjectCache.containsKey(key))
				{
					return nullFieldsObjectCache.get(key);
				}
				QFilter[] filters = new QFilter[]{
						new QFilter("id","=",Long.valueOf(id.toString()))
				};
				DataSet cds =loadCacheDatas(metaKey,null,filters);
				if(cds!=null)
				{
					
					try
					{
						DynamicObjectCollection c = 
							SnapshotDataIntegrateUtils.wrap(
							SnapshotDataIntegrateUtils.wrap(cds),metaKey,this.getEntityTypeCache(),1);
						if(c.size()>0)
							ret = c.get(0);
						else
							ret =null;
						this.nullFieldsObjectCache.put(key, ret);
						return ret;
					}
					finally{
						cds.close();
					}
				}
				else
				{
					DynamicObject obj = null;
					if(orm.exists(metaKey,Long.valueOf(id.toString()))) {
						obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), metaKey);
					}
					this.nullFieldsObjectCache.put(key, obj);
					return obj;
				}
			}
			else
			{
				map = new HashMap<String,Object>();
				if(orm.exists(metaKey,Long.valueOf(id.toString()))) {
					ret = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), metaKey, fields);
				}
				if(ret==null)
				{
					ret = this.orm.newDynamicObject(metaKey);
					logger.warn(String.format("mrprunner-mrpenv-loaddatafailed: metaKey: %s, id: %s, fields: %s", metaKey,id,fields));
					logger.warn("mrprunner-mrpenv-loaddatafailed-stacktrace",new RuntimeException().fillInStackTrace());
				}
				else
				{
					String[] cols = fields.split(",");
					for(int i = 0;i < cols.length;i++)
					{
						String field = cols[i].trim();
						map.put(field, ret.get(field));
					}
				}
				MRPCacheManager.getInst().putSubData(env, REDIS_META,cacheKey, dt.serialize(map));
			}
		}
		id2ObjCache.put(key, map);
		id2DynamicObjectCache.put(key, ret);
		return ret;
	}

	@SuppressWarnings("unchecked")
	public void batchRelodDataPutCache(String metaKey,Set<Object> ids,String fields){
		DynamicObject[] load;
		if(fields==null)
		{
			load=BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject(metaKey).getDynamicObjectType());
		}else {
	         load = BusinessDataServiceHelper.load(metaKey, fields, new QFilter[]{new QFilter("id", "in", ids)});
		}

		StringBuilder sb = new StringBuilder();
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (DynamicObject obj : load) {
			sb.setLength(0);
			sb.append(metaKey)
					.append('\u0001').append(obj.getPkValue())
					.append('\u0001').append(fields);
			String key = sb.toString();
			if (fields != null) {
				String[] cols = fields.split(",");
				map = new HashMap<String, Object>();
				for (int i = 0; i < cols.length; i++) {
					String field = cols[i].trim();
					map.put(field, obj.get(field));
				}
			}
			id2ObjCache.put(key, map);
			id2DynamicObjectCache.put(key, obj);
			ids.remove(obj.getPkValue());
		}
		for (Object id : ids) {
			sb.setLength(0);
			sb.append(metaKey)
					.append('\u0001').append(id)
					.append('\u0001').append(fields);
			String key = sb.toString();
			id2ObjCache.put(key, new HashMap<String, Object>());
			id2DynamicObjectCache.put(key, BusinessDataServiceHelper.newDynamicObject(metaKey));
		}
	}

	
	public Map<String, HashMap<String, Object>> getId2ObjCache() {
		return id2ObjCache;
	}
	public Map<String, DynamicObject> getId2DynamicObjectCache() {
		return id2DynamicObjectCache;
	}
	
	public String[] getOrgById(String orgId){
		String[] result = new String[]{"", ""};
		DynamicObject org =(StringUtils.isEmpty(orgId)||orgId.equalsIgnoreCase("null"))?null: reloadDataById("bos_org",orgId,"number,name,id");
		if(org!=null){
			result[0] = org.getString("number");
			result[1] = org.getString("name");
		}

		return result;
	}
	public HashMap<Integer, String> getUnit(Object unitId){
		HashMap<Integer, String> unitMap = new HashMap<>();
		unitMap.put(1, "4");
		unitMap.put(2, "1");
		if(unitId == null) {
			return unitMap;
		}
		HashMap<String,Object> unit;
		Map<String,HashMap<String,Object>> id2ObjCache = this.getId2ObjCache();
		if(id2ObjCache.containsKey(String.valueOf(unitId))) {
			unit = id2ObjCache.get(String.valueOf(unitId));
		}else {
			String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(this.env.getMRPContextId(), unitId.toString());
			String cacheVal = MRPCacheManager.getInst().getSubData(env, REDIS_UNIT, cacheKey);
			if(cacheVal != null) {
				unit = dt.deserialize(cacheVal, HashMap.class);
				id2ObjCache.put(String.valueOf(unitId), unit);
			}else {
				String selectFields = "id,precisionaccount,precision";
				DynamicObject dUnit = this.reloadDataById("bd_measureunits", unitId, selectFields);
				unit = new HashMap<>();
				if(dUnit != null) {
					String[] fields = selectFields.split(",");
					for(String field: fields) {
						unit.put(field.trim(), dUnit.get(field));
					}
				}
				cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(this.env.getMRPContextId(), String.valueOf(unitId));
				MRPCacheManager.getInst().putSubData(env, REDIS_UNIT, cacheKey, dt.serialize(unit));
			}
			id2ObjCache.put(String.valueOf(unitId), unit);
		}
		if(unit != null) {
			Object obj = unit.get("precision");
			unitMap.put(1, obj == null ? "4" : obj.toString());
			obj = unit.get("precisionaccount");
			unitMap.put(2, obj == null ? "1" : obj.toString());
		}
		return unitMap;
	}

	/**
	 * 供货组织对应的采购组织关系缓存
	 */
	private final Map<Long, Long> supplyOrg2PurOrg = new HashMap<>(16);
	public Long getPurOrgBySupplyOrg(Long orgId) {
		if (supplyOrg2PurOrg.containsKey(orgId)) {
			return supplyOrg2PurOrg.get(orgId);
		}
		QFilter idFilter = new QFilter("id", "=", orgId);
		QFilter[] filters = new QFilter[]{idFilter};
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "fispurchase", filters);
		boolean fispurchase = orgObj != null && orgObj.getBoolean("fispurchase");
		if (fispurchase) {
			supplyOrg2PurOrg.put(orgId, orgId);
			return orgId;
		}
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setToViewType("02");
		param.setDirectViewType("toorg");
		Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
		Long purOrg = 0L;
		Long org;
		Boolean isDefault;
		List<Map<String, Object>> data = (List<Map<String, Object>>) map.get("data");
		if (data != null) {
			for (Map<String, Object> res : data) {
				org = MRPUtil.convert(res.get("orgId"), 0L);
				isDefault = MRPUtil.convert(res.get("isDefault"), Boolean.FALSE);
				if (purOrg.longValue() == 0L) {
					purOrg = org;
				}
				if (isDefault) {
					purOrg = org;
					break;
				}
			}
		}
		supplyOrg2PurOrg.put(orgId, purOrg);
		return purOrg;
	}

	private final Map<String, Long> orgAndWarehouse2PlanScope = new HashMap<>(16);
	private final Map<String, Long[]> orgAndPlanScope2InWarehouse = new HashMap<>(16);
	private final Map<String, QFilter> org2MftFilter = new HashMap<>(16);
	private final Map<String, Object[]> orgAndMaterial2MftData = new HashMap<>(16);
	private final Map<String, Object[]> id2MftData = new HashMap<>(16);
	private final Map<String, Long[]> id2MftVersionData = new HashMap<>(16);
	private final Map<String, Long[]> orgAndMftInfo2MftVersionData = new HashMap<>(16);

	public Long getPlanScope4orgAndWarehouse(Long org, Long warehouse) {
		String key = org.toString() + (char)1 + warehouse.toString();
		if (orgAndWarehouse2PlanScope.containsKey(key)) {
			return orgAndWarehouse2PlanScope.get(key);
		}
		Long planScope = 0L;
		if (warehouse > 0L) {
			QFilter qFilterOrg = new QFilter("createorg", "=", org);
			QFilter qFilterWareHouse = new QFilter("warehouse", "=", warehouse);
			QFilter qFilter = new QFilter("effectuate_type", "=", "A");
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_planscope_whs",
					"planscope", new QFilter[]{qFilterOrg, qFilterWareHouse, qFilter}, null, 1)) {
				if (dataSet.hasNext()) {
					planScope = dataSet.next().getLong(0);
				}
			}
			orgAndWarehouse2PlanScope.put(key, planScope);
		}
		return planScope;
	}

	public Long[] getInWarehouse4orgAndPlanScope(Long org, Long planScope) {
		String key = org.toString() + (char)1 + planScope.toString();
		if (orgAndPlanScope2InWarehouse.containsKey(key)) {
			return orgAndPlanScope2InWarehouse.get(key);
		}
		Long warehouse = 0L;
		Long invorg = 0L;
		QFilter qFilterOrg = new QFilter("createorg", "=", org);
		QFilter qFilterPlanscope = new QFilter("planscope", "=", planScope);
		QFilter qFilter = new QFilter("effectuate_type", "=", "A");
		qFilter.and(new QFilter("is_ininv_whs", "=", true));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_planscope_whs",
				"warehouse,invorg", new QFilter[]{qFilterOrg, qFilter, qFilterPlanscope}, null, 1)) {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				warehouse = row.getLong(0);
				invorg = row.getLong(1);
			}
		}
		Long[] longs = new Long[]{warehouse, invorg};
		orgAndPlanScope2InWarehouse.put(key, longs);
		return longs;
	}

	public Object[] getMftData4OrgAndMaterial(Long org, Long material) {
		String key = org.toString() + (char)1 + material.toString();
		Object[] datas = orgAndMaterial2MftData.get(key);
		if (datas == null) {
			PlanModel planModel = this.env.getService(PlanModel.class);
			QFilter qFilter = org2MftFilter.get(org.toString());
			if (qFilter == null) {
				qFilter = planModel.isEnablePlanScope() ? new QFilter("createorg", "=", org)
						: BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org);
				org2MftFilter.put(org.toString(), qFilter);
			}
			QFilter maFilter = new QFilter("masterid", "=", material);
			QFilter dataFilter = new QFilter("status", "=", "C");
			dataFilter.and(new QFilter("enable", "=", "1"));
			if(!"IGNORE".equals(this.env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
				maFilter.and(dataFilter);
			}
			datas = new Object[10];
			Long id = 0L;
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
					"bd_materialmftinfo", getMftSelect(), new QFilter[]{maFilter, qFilter}, "id desc")) {
				Long createorg;
				for (Row row : dataSet) {
					createorg = row.getLong("createorg");
					id = row.getLong("id");
					putMftData(datas, row);
					if (org.equals(createorg)) {
						break;
					}
				}
			}
			orgAndMaterial2MftData.put(key, datas);
			if (id > 0) {
				id2MftData.put(id.toString(), datas);
			}
		}
		return datas;
	}

	public Object[] getMftData4Id(Long id) {
		Object[] datas = id2MftData.get(id.toString());
		if (datas == null) {
			QFilter qFilter = new QFilter("id", "=", id);
			datas = new Object[10];
			String key = "";
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
					"bd_materialmftinfo", getMftSelect(), new QFilter[]{qFilter}, null, 1)) {
				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					Long createorg = row.getLong("createorg");
					Long material = row.getLong("masterid");
					putMftData(datas, row);
					key = createorg.toString() + (char)1 + material.toString();
				}
			}
			id2MftData.put(id.toString(), datas);
			if (StringUtils.isNotEmpty(key)) {
				orgAndMaterial2MftData.put(key, datas);
			}
		}
		return datas;
	}

	private void putMftData(Object[] datas, Row row) {
		datas[0] = row.get("supplyorgunitid");
		datas[1] = row.get("warehouse");
		datas[2] = row.get("location");
		datas[3] = row.get("inwarorg");
		datas[4] = row.get("inwarehouse");
		datas[5] = row.get("inwarelocation");
		datas[6] = row.get("invinfosrc");
		datas[7] = row.get("id");
		datas[8] = row.get("createorg");
		datas[9] = row.get("isstockallot");
	}

	private String getMftSelect() {
		return "createorg,masterid,supplyorgunitid,warehouse,location,inwarorg,inwarehouse,inwarelocation,invinfosrc,isstockallot,id";
	}

	public Long[] getMftVersion4orgAndMftInfo(MftVersionQueryParam mftVersionQueryParam, Long expendBomTime, BigDecimal rQty) {
		String key = mftVersionQueryParam.toString() + (char)1
				+ expendBomTime.toString() + (char)1 + rQty.stripTrailingZeros().toPlainString();
		if (orgAndMftInfo2MftVersionData.containsKey(key)) {
			return orgAndMftInfo2MftVersionData.get(key);
		}
		Date date = new Date(expendBomTime.longValue());
		List<Map<String, Object>> params = new ArrayList<>(1);
		Map<String, Object> map = new HashMap<>(16);
		map.put("bizorg", mftVersionQueryParam.getBizorg());
		map.put("material", mftVersionQueryParam.getMaterial());
		map.put("materialInfo", mftVersionQueryParam.getMaterialMftInfo());
		map.put("bomdate", date);
		map.put("qty", rQty);
		if(mftVersionQueryParam.getConfigure()!=null)
		{
			map.put("configure", mftVersionQueryParam.getConfigure());
		}
		if(mftVersionQueryParam.getAuxproperty()!=null)
		{
			map.put("auxproperty", mftVersionQueryParam.getAuxproperty());
		}
		params.add(map);
		if("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
		{
			logger.warn(String.format("mrprunner-getMftVersion4orgAndMftInfo-getBatchManuVersion: params: %s",map));
		}
		Map<Object, Map<Object, Set<DynamicObject>>> resMap =
				(Map<Object, Map<Object, Set<DynamicObject>>>)DispatchServiceHelper.invokeBizService(
				"bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
		Set<DynamicObject> versionDyns = resMap.getOrDefault(mftVersionQueryParam.getBizorg(), new HashMap<>(0))
				.get(mftVersionQueryParam.getMaterial());
		if("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
		{
			logger.warn(String.format("mrprunner-getMftVersion4orgAndMftInfo-getBatchManuVersion: result: %s",versionDyns));
		}
		DynamicObject versionDyn = null;
		if (versionDyns != null) {
			for (DynamicObject v: versionDyns)
			{
				if(v != null)
				{
					versionDyn = v;
					break;
				}
			}
		}
		Long[] longs = new Long[6];
		orgAndMftInfo2MftVersionData.put(key, longs);
		if (versionDyn != null && versionDyn.getLong("id") > 0) {
			longs[0] = versionDyn.containsProperty("supstockorgid") ? versionDyn.getLong("supstockorgid") : 0L;
			longs[1] = versionDyn.containsProperty("supwarehouseid") ? versionDyn.getLong("supwarehouseid") : 0L;
			longs[2] = versionDyn.containsProperty("suplocationid") ? versionDyn.getLong("suplocationid") : 0L;
			longs[3] = versionDyn.containsProperty("id") ? versionDyn.getLong("id") : 0L;
			longs[4] = versionDyn.containsProperty("workcenter") ? versionDyn.getLong("workcenter") : 0L;
			longs[5] = versionDyn.containsProperty("bom") ? versionDyn.getLong("bom") : 0L;
			id2MftVersionData.put(versionDyn.getString("id"), longs);
		}
		return longs;
	}

	public static class MftVersionQueryParam {
		private final Long bizorg;
		private final Long material;
		private Long materialMftInfo;
		private Long configure = null;
		private Long auxproperty  = null;
		public MftVersionQueryParam(Long bizorg, Long material) {
			this.materialMftInfo = 0L;
			this.bizorg = bizorg;
			this.material = material;
		}

		public Long getBizorg() {
			return bizorg;
		}

		public Long getMaterialMftInfo() {
			return materialMftInfo;
		}

		public void setMaterialMftInfo(Long materialMftInfo) {
			this.materialMftInfo = materialMftInfo;
		}

		public Long getMaterial() {
			return material;
		}

		public Long getConfigure() {
			return configure;
		}

		public void setConfigure(Long configure) {
			this.configure = configure;
		}

		public Long getAuxproperty() {
			return auxproperty;
		}

		public void setAuxproperty(Long auxproperty) {
			this.auxproperty = auxproperty;
		}

		@Override
		public String toString() {
			return this.bizorg.toString() + (char)1
					+ this.material.toString() + (char)1
					+ (this.configure == null ? "0" : this.configure.toString()) + (char)1
					+ (this.auxproperty == null ? "0" : this.auxproperty.toString());
		}
	}

	public Long[] getMftVersion4Id(Long id) {
		Long[] longs = id2MftVersionData.get(id.toString());
		if (longs == null) {
			longs = new Long[6];
			if (id > 0L) {
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pdm_manuversion",
						getMftVersionSelect(), new QFilter[]{new QFilter("id", "=", id)}, null, 1)) {
					if (dataSet.hasNext()) {
						Row row = dataSet.next();
						putMftVersionData(longs, row);
					}
				}
				id2MftVersionData.put(id.toString(), longs);
			}
		}
		return longs;
	}

	private void putMftVersionData(Long[] longs, Row row) {
		longs[0] = row.getLong("supstockorgid");
		longs[1] = row.getLong("supwarehouseid");
		longs[2] = row.getLong("suplocationid");
		longs[3] = row.getLong("id");
		longs[4] = row.getLong("workcenter");
		longs[5] = row.getLong("bom");
	}

	private String getMftVersionSelect() {
		return "supstockorgid,supwarehouseid,suplocationid,id,createorg,workcenter,bom";
	}

	private final Map<String, Boolean> havValidPlanScopeByOrg = new HashMap<>(16);
	public boolean isValidPlanScopeByOrg(Long org, Long planScope) {
		String key = org.toString() + (char)1 + planScope.toString();
		if (havValidPlanScopeByOrg.containsKey(key)) {
			return havValidPlanScopeByOrg.get(key);
		}
		boolean hav = false;
		QFilter qFilterOrg = new QFilter("createorg", "=", org);
		QFilter qFilterPlanscope = new QFilter("planscope", "=", planScope);
		QFilter qFilter = new QFilter("effectuate_type", "=", "A");
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_planscope_whs",
				"id", new QFilter[]{qFilterOrg, qFilterPlanscope, qFilter}, null, 1)) {
			if (dataSet.hasNext()) {
				hav = true;
			}
		}
		havValidPlanScopeByOrg.put(key, hav);
		return hav;
	}

	private final Map<Long, Set<Long>> warehouse2org = new HashMap<>(16);
	public Set<Long> getOrgByWarehouse(Long warehouse) {
		if (warehouse2org.containsKey(warehouse)) {
			return warehouse2org.get(warehouse);
		}
		Set<Long> orgs = new HashSet<>(2);
		QFilter qFilterwarehouse = new QFilter( "warehouse", "=", warehouse);
		QFilter qFilterinitstatus = new QFilter("initstatus", "=", "B");
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and(new QFilter("enable", "=", "1"));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"im_warehousesetup", "org", new QFilter[]{qFilterwarehouse, qFilter, qFilterinitstatus}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				orgs.add(row.getLong(0));
			}
		}
		warehouse2org.put(warehouse, orgs);
		return orgs;
	}

	public void batchQueryOrgByWarehouse(Set<Object> warehouseIds) {
		QFilter qFilterwarehouse = new QFilter( "warehouse", "in", warehouseIds);
		QFilter qFilterinitstatus = new QFilter("initstatus", "=", "B");
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and(new QFilter("enable", "=", "1"));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"im_warehousesetup", "org,warehouse", new QFilter[]{qFilterwarehouse, qFilter, qFilterinitstatus}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Set<Long> orgs = warehouse2org.computeIfAbsent(row.getLong("warehouse"), k -> new HashSet<>());
				orgs.add(row.getLong("org"));
			}
		}
	}

	private final Map<String, Map<String, String>>  planScopeCache = new HashMap<>();
	@SuppressWarnings("unchecked")
	public String getPlanScopeCache(String cacheKey, String planScope) {
		Map<String, String> map = planScopeCache.computeIfAbsent(cacheKey, k -> new HashMap<>());
		if (map.containsKey(planScope)){
			return map.get(planScope);
		}
		MRPRedisStore dstore = MRPCacheManager.getDStore(this.env.getMRPContextId());
		Map<String, String> info = dstore.mapGet(MtPlanInfoModel.REDIS_SCOPE, cacheKey);
		String cacheValue = info != null ? info.get(planScope) : null;
		map.put(planScope, cacheValue);
		return cacheValue;
	}
	public String getPlanScopeCache(String cacheKey, String planScope, boolean filterDisableData) {
		String cacheValue = getPlanScopeCache(cacheKey, planScope);
		boolean isEnable = !filterDisableData || DataBalanceUtil.materialPlanScopeIsEnable(cacheValue);
		return isEnable ? cacheValue : null;
	}

	private Map<String, Set<String>> orgAndMid2scope = null;
	private Set<String> selectMaterialOrg = null;
	private Boolean isSelectMaterialPlan4PlanScope = null;

	public boolean isSelectBillPlan() {
		RunLogModel runLogModel = this.env.getService(RunLogModel.class);
		return runLogModel.getRunMode().equals("mrp_selectbillplan");
	}

	public boolean isSelectMaterialPlan() {
		RunLogModel runLogModel = this.env.getService(RunLogModel.class);
		return runLogModel.getRunMode().equals("mrp_selectmaterialplan");
	}

	public boolean isSelectMaterialPlan4PlanScope() {
		PlanModel planModel = this.env.getService(PlanModel.class);
		if (isSelectMaterialPlan4PlanScope == null) {
			String json = MRPCacheManager.getInst().getData(this.env,
					MRPRuntimeConsts.getSelectMaterialOrgKey(this.env.getMRPContextId()));
			isSelectMaterialPlan4PlanScope = planModel.isEnablePlanScope() && json != null;
		}
		return isSelectMaterialPlan4PlanScope;
	}

	public Set<String> getSelectMaterialPlanScope(CalEnv env, String org, String material) {
		if (!getSelectMaterialOrg().contains(org)) {
			return null;
		}
		String key = org + (char)1 + material;
		if (getOrgAndMid2scope().containsKey(key)) {
			return getOrgAndMid2scope().get(key);
		}
		String value = MRPCacheManager.getInst().getSubData(env, "materialscope_relation" + (char)1 + org,
				MRPRuntimeConsts.getSelectMaterialPlanScopeKey(env.getMRPContextId(), material));
		getOrgAndMid2scope().put(key, value == null ? null : new HashSet<>(JSON.parseArray(value, String.class)));
		return getOrgAndMid2scope().get(key);
	}

	public Map<String, Set<String>> getOrgAndMid2scope() {
		if (orgAndMid2scope == null) {
			orgAndMid2scope = new HashMap<>(4);
		}
		return orgAndMid2scope;
	}

	public Set<String> getSelectMaterialOrg() {
		if (selectMaterialOrg == null) {
			selectMaterialOrg = new HashSet<>(0);
			String json = MRPCacheManager.getInst().getData(this.env,
					MRPRuntimeConsts.getSelectMaterialOrgKey(this.env.getMRPContextId()));
			if (json != null) {
				selectMaterialOrg = new HashSet<>(JSON.parseArray(json, String.class));
			}
			PlanModel planModel = this.env.getService(PlanModel.class);
			selectMaterialOrg.retainAll(planModel.getRequirorgs());
		}
		return selectMaterialOrg;
	}

	private final Map<String, Set<Long>> llcToDeleteBills = new HashMap<>(16);
	public Set<Long> getDeleteBillsByLlc(Integer llc, String billEntity) {
		RequireDataModel requireDataModel = this.env.getService(RequireDataModel.class);
		String outputType = requireDataModel.getOutputType();
		String outputCollaborativeorder = requireDataModel.getOutputCollaborativeorder();
		if (!kd.bos.dataentity.utils.StringUtils.equals(outputType, billEntity)
				&& !kd.bos.dataentity.utils.StringUtils.equals(outputCollaborativeorder, billEntity)) {
			return new HashSet<>(0);
		}
		String key = llc.toString() + (char)1 + billEntity;
		if (llcToDeleteBills.containsKey(key)) {
			return llcToDeleteBills.get(key);
		}
		Set<Long> bills = new HashSet<>(2);
		String value = MRPCacheManager.getInst().getData(this.env, MRPRuntimeConsts.getDynamicDeleteDataKey(this.env.getMRPContextId(),
				llc, billEntity));
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(value)) {
			bills.addAll(JSON.parseArray(value, Long.class));
		}
		llcToDeleteBills.put(key, bills);
		return bills;
	}

	public void setDeleteBillsByLlc(Integer llc, String billEntity, Set<Long> bills) {
		String key = llc.toString() + (char)1 + billEntity;
		llcToDeleteBills.put(key, bills);
	}

	public void batchQueryMftInfo(Map<String, Set<Long>> mftInfoMap) {
		PlanModel planModel = this.env.getService(PlanModel.class);
		if (!mftInfoMap.isEmpty()) {
			for (Map.Entry<String, Set<Long>> entry : mftInfoMap.entrySet()) {
				QFilter qFilterUseOrg = org2MftFilter.get(entry.getKey());
				if (qFilterUseOrg == null) {
					qFilterUseOrg = planModel.isEnablePlanScope() ? new QFilter("createorg", "=",
							Long.valueOf(entry.getKey())) : BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
							Long.valueOf(entry.getKey()));
					org2MftFilter.put(entry.getKey(), qFilterUseOrg);
				}
				QFilter maFilter = new QFilter("masterid", "in", entry.getValue());
				QFilter dataFilter = new QFilter("status", "=", "C");
				dataFilter.and(new QFilter("enable", "=", "1"));
				if(!"IGNORE".equals(this.env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
					maFilter.and(dataFilter);
				}
				QFilter[] filters = {maFilter, qFilterUseOrg};

				try (DataSet dataSet = orm.queryDataSet(ResDataModel.class.getSimpleName(),
						"bd_materialmftinfo",
						getMftSelect(),
						filters,
						"id desc")){
					while (dataSet.hasNext()){
						Row row = dataSet.next();
						Long createorg = row.getLong("createorg");
						Long id = row.getLong("id");
						String key = String.format("%s\u0001%s", entry.getKey(), row.getLong("masterid"));
						Object[] datas = new Object[10];
						this.putMftData(datas, row);
						if (createorg == Long.parseLong(entry.getKey()))
							this.orgAndMaterial2MftData.put(key, datas);
						else {
							if (! this.orgAndMaterial2MftData.containsKey(key))
								this.orgAndMaterial2MftData.put(key, datas);
						}
						this.id2MftData.put(id.toString(), datas);
						entry.getValue().remove(row.getLong("masterid"));
					}
					for (Long masterId: entry.getValue())
					{
						String key = String.format("%s\u0001%s", entry.getKey(), masterId);
						this.orgAndMaterial2MftData.putIfAbsent(key, new Object[10]);
					}
				}
			}
		}
	}
	public void batchQueryTrackStrategy(Set<Long> trackNumberIds) {

		if (!trackNumberIds.isEmpty()) {
			QFilter dataFilter = new QFilter("id", "in", trackNumberIds);
			QFilter[] filters= {dataFilter};
			String select = "id,manustrategy";
			Set<Long> manuSet = new HashSet<>();
			try (DataSet dataSet = orm.queryDataSet(ResDataModel.class.getSimpleName(),
					"bd_tracknumber",
					select,
					filters,
					"id desc")){
				while (dataSet.hasNext()){
					Row row = dataSet.next();
					Long trackNumberId = row.getLong("id");
					Long manustrategy = row.getLong("manustrategy");
					String key = trackNumberId.toString();
					if (! this.trackStrategyCache.containsKey(key))
							this.trackStrategyCache.put(key, manustrategy);
					manuSet.add(manustrategy);
					trackNumberIds.remove(trackNumberId);
				}
				for (Long trackNumberId: trackNumberIds)
				{
					String key = trackNumberId.toString();
					this.trackStrategyCache.putIfAbsent(key, 0L);
				}
				String selectField="id,traceway,invisolation,allowdrop";
				DynamicObject[] load =  BusinessDataServiceHelper.load("bd_manustrategy",
						selectField,
						new QFilter[]{new QFilter("id","in",manuSet)});
				StringBuilder sb = new StringBuilder();
				Map<String,Map<String,Object>> m = new HashMap<String,Map<String,Object>>(load.length);
				for(DynamicObject ret:load)
				{
					sb.setLength(0);
					sb.append("bd_manustrategy")
							.append('\u0001').append(ret.getPkValue())
							.append('\u0001').append(selectField);
					String key = sb.toString();
					HashMap<String,Object> map = new HashMap<String,Object>();
					String[] cols = selectField.split(",");
					for(int i = 0;i < cols.length;i++)
					{
						String field = cols[i].trim();
						map.put(field, ret.get(field));
					}
					String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
					m.put(cacheKey, map);
					id2ObjCache.put(key, map);
					id2DynamicObjectCache.put(key, ret);
				}

				m.entrySet().forEach(row->MRPCacheManager.getInst().putSubData(env, REDIS_META,row.getKey(), dt.serialize(row.getValue())));
			}
		}
	}
	public void batchQueryManuStrategy(Map<String, Set<Long>> manuStrategyMap){

		if (!manuStrategyMap.isEmpty()) {
			Set<Long> manuSet = new HashSet<>();
			for (Map.Entry<String, Set<Long>> entry : manuStrategyMap.entrySet()) {
				QFilter qFilterUseOrg = invInfoOrgFilter.get(entry.getKey());
				if (qFilterUseOrg == null) {
					qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", Long.valueOf(entry.getKey()));
					invInfoOrgFilter.put(entry.getKey(),qFilterUseOrg);
				}
				QFilter dataFilter = new QFilter("status", "=", "C");
				dataFilter.and(new QFilter("enable", "=", "1"));
				QFilter mFilter = new QFilter("masterid", "in", entry.getValue());
				QFilter[] filters = {mFilter, qFilterUseOrg, dataFilter};
				String select = "id,createorg,masterid,manustrategy";
				try (DataSet dataSet = orm.queryDataSet(ResDataModel.class.getSimpleName(),
						"bd_materialinventoryinfo",
						select,
						filters,
						"id desc")){
					while (dataSet.hasNext()){
						Row row = dataSet.next();
						long createorg = row.getLong("createorg");
						String key = String.format("%s\u0001%s", row.getLong("masterid"), entry.getKey());
						Long manustrategy = row.getLong("manustrategy");
						if (createorg == Long.parseLong(entry.getKey()))
							this.manuStrategyCache.put(key, manustrategy);
						else {
							if (! this.manuStrategyCache.containsKey(key))
								this.manuStrategyCache.put(key, manustrategy);
						}
						manuSet.add(manustrategy);
						entry.getValue().remove(row.getLong("masterid"));
					}
					for (Long masterId: entry.getValue())
					{
						String key = String.format("%s\u0001%s", masterId, entry.getKey());
						this.manuStrategyCache.putIfAbsent(key, 0L);
					}
					String selectField="id,traceway,invisolation,allowdrop";
					DynamicObject[] load =  BusinessDataServiceHelper.load("bd_manustrategy",
							selectField,
							new QFilter[]{new QFilter("id","in",manuSet)});
					StringBuilder sb = new StringBuilder();
					Map<String,Map<String,Object>> m = new HashMap<String,Map<String,Object>>(load.length);
					for(DynamicObject ret:load)
					{
						sb.setLength(0);
						sb.append("bd_manustrategy")
								.append('\u0001').append(ret.getPkValue())
								.append('\u0001').append(selectField);
						String key = sb.toString();
						HashMap<String,Object> map = new HashMap<String,Object>();
						String[] cols = selectField.split(",");
						for(int i = 0;i < cols.length;i++)
						{
							String field = cols[i].trim();
							map.put(field, ret.get(field));
						}
						String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
						m.put(cacheKey, map);
						id2ObjCache.put(key, map);
						id2DynamicObjectCache.put(key, ret);
					}

					m.entrySet().forEach(row->MRPCacheManager.getInst().putSubData(env, REDIS_META,row.getKey(), dt.serialize(row.getValue())));
				}
			}
		}
	}


	private Map<Long, Set<Long>> childByFeatureTypeCache = new HashMap<>(16);

	public Set<Long> getChildByFeatureType(Long featuretype) {
		return getChildByFeatureTypes(Collections.singleton(featuretype));
	}

	public Set<Long> getChildByFeatureTypes(Set<Long> featuretypes) {
		Set<Long> childs = new HashSet<>(4);
		featuretypes = new HashSet<>(featuretypes);
		Iterator<Long> ites = featuretypes.iterator();
		while (ites.hasNext()) {
			Long featuretype = ites.next();
			if (childByFeatureTypeCache.containsKey(featuretype)) {
				childs.addAll(childByFeatureTypeCache.get(featuretype));
				ites.remove();
			} else {
				childByFeatureTypeCache.put(featuretype, new HashSet<>(2));
			}
		}
		if (!featuretypes.isEmpty()) {
			QFilter filter = new QFilter("featureinfo.featuretype", "in", featuretypes);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
					"pdm_proconfigscheme",
					"id,materielnum,featureinfo.featuretype featuretype",
					new QFilter[]{filter},
					null)) {
				for (Row row : dataSet) {
					Long materielnum = row.getLong("materielnum");
					Long featuretype = row.getLong("featuretype");
					if (materielnum > 0L) {
						childs.add(materielnum);
						Set<Long> newChilds = childByFeatureTypeCache.computeIfAbsent(featuretype, k -> new HashSet<>(2));
						newChilds.add(materielnum);
					}
				}
			}
		}
		return childs;
	}

	private Set<String> dependDataSourceIds;

	public Set<String> getDependDataSourceIds() {
		if (dependDataSourceIds == null) {
			String json = MRPCacheManager.getInst().getData(this.env,
					MRPRuntimeConsts.getIsDependRequireDataSourceKey(this.env.getMRPContextId()));
			dependDataSourceIds = json != null ? new HashSet<String>(JSON.parseArray(json, String.class)) : new HashSet<>(0);
		}
		return dependDataSourceIds;
	}

	private Map<String, Set<Long>> selectBillMap = new HashMap<>(2);

	public boolean isSelectBillRequire(String resId, Long id, Long entryId) {
		Set<Long> bills = selectBillMap.computeIfAbsent(resId, k -> {
			String jsonStr = MRPCacheManager.getInst().getSubData(this.env, "selectbills",
					MRPRuntimeConsts.getSelectBillDataKey(this.env.getMRPContextId(), resId));
			if (jsonStr == null) {
				return new HashSet<>(0);
			}
			List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
			String billEntryKey = null;
			Set<Long> ids = new HashSet<>(list.size());
			for (Object[] obj : list) {
				Long billId = MRPUtil.convert(obj[0], 0L);
				Long billEntryId = MRPUtil.convert(obj[1], 0L);
				if (StringUtils.isEmpty(billEntryKey)) {
					billEntryKey = MRPUtil.convert(obj[2], "");
				}
				if (StringUtils.isNotEmpty(billEntryKey) && billEntryId > 0) {
					ids.add(billEntryId);
				} else {
				if (billId > 0)
					ids.add(billId);
				}
			}
			return ids;
		});
		return bills.contains(entryId > 0 ? entryId : id);
	}
}
