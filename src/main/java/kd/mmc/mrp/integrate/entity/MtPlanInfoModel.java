/*
 * Builds the set of materials and material plan records that one MRP run covers, and serves
 * per-material, per-organization plan information to the rest of the run. createMaterialTableDatas
 * queries mpdm_materialplan and lets PlanScopeModel widen the range. It can also add
 * inventory-level materials, then writes three id sets to the run cache under keys derived from
 * the MRP context id. The id getters restore those sets from that cache whenever their field is
 * still null. getMaterialPlanInfo looks in a local map first, then a Redis map, then shared plan
 * info, and keeps each lookup's result, null included, in the local map.
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.ArrayBasedHashMap;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;

/**
 * MRP运算环境-物料计划信息模型<br>
 */
public class MtPlanInfoModel {

	private static final Log logger = LogFactory.getLog(MtPlanInfoModel.class);
	/**
	 * The entries are separated by a comma and often a space, so mpFieldList trims each one after
	 * splitting.
	 */
	public static final String materialPlanFields = "id,number,ctrlstrategy, masterid, createorg, materialattr, leadtimetype, fixedleadtime"
			+ ", changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag"
			+ ", wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod"
			+ ", leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy"
			+ ", batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod"
			+ ", partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype, supplynetwork"
			+ ", reorderpoint, max, min, isincluderequire, isentrymanustrategy";
	/**
	 * Name of the Redis map that getMaterialPlanInfo reads single plan-info records from.
	 */
	public static final String REDIS_MP = "mpList";
	public static final String REDIS_MP_SHARE = "mpList_share";
	public static final String REDIS_MP_CTRL_SHARE = "mpList_ctrl_share";
	/** 影响范围cache */
	public static final String REDIS_SCOPE = "mpList_scope";
	protected static final CopyOnWriteArrayList<String> mpFieldList = Arrays
			.stream(MtPlanInfoModel.materialPlanFields.split(",")).map(String::trim)
			.collect(Collectors.toCollection(CopyOnWriteArrayList::new));
	/** 生效的物料计划单ID集合 */
	private Set<String> enabledMaterialPlanIds;
	/** 生效的物料ID集合 */
	private Set<String> enabledMaterialIds;
	/** 原始物料表（未加库存等级物料） */
	private Set<String> oriEnabledMaterialIds;
	/** 物料计划信息缓存，key=物料计划信息key，value=物料计划信息 */
	private Map<String, Map<String, Object>> materialPlanInfos = new HashMap<String, Map<String, Object>>(8);
	private Map<String, String> sharePlanInfoCache = new HashMap<String, String>(8);
	private Map<String, Map<Long, Set<Long>>> controlScopeSharePlanInfoCache = new HashMap<String, Map<Long, Set<Long>>>(8);
	private CalEnv env;

	/** 物料计划信息字典，快速查询 */
	private Map<String, Integer> indexes;
	/**
	 * Second header index, used by zipPlanInfoMap for maps whose field count differs from the one
	 * behind indexes.
	 */
	private Map<String, Integer> invIndexes;

	/**
	 * Registers this instance with the environment so other models can reach it through
	 * env.getService(MtPlanInfoModel.class).
	 */
	public MtPlanInfoModel(CalEnv env) {
		this.env = env;
		env.addService(MtPlanInfoModel.class, this);
	}

	/**
	 * 创建物料表，加载所需要的物料计划信息并缓存
	 **/
	public int createMaterialTableDatas() {
		// A null filter makes the overload build the default filter from the plan's requirement
		// organizations.
		return createMaterialTableDatas(null);
	}
	/**
	 * 创建物料表，加载所需要的物料计划信息并缓存
	 *
	 * @param outFilter 外部添加的物料计划过滤器
	 **/
	public int createMaterialTableDatas(QFilter outFilter) {
		long startTime = System.currentTimeMillis();
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		PlanModel planModel = env.getService(PlanModel.class);

		Set<String> materialIds = new HashSet<>();
		Set<String> materialPlanIds = new HashSet<>();

		QFilter[] filters = getMaterialPlanFilter();
		// The text holds only the status and mode filters, because it is built before the
		// organization filter is added; it is used only in the detail log.
		StringBuilder sb = new StringBuilder();
		for (QFilter filter : filters) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(filter.toString());
		}

		// Each requirement organization must parse as a long, or Long.parseLong throws before any
		// query runs.
		if (outFilter == null) {
			// 默认过滤
			List<Long> orgIds = new ArrayList<Long>(planModel.getRequirorgs().size());
			for (String org : planModel.getRequirorgs()) {
				orgIds.add(Long.parseLong(org));
			}
			outFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgIds, false);
		}
		// getBaseDataFilter may return null, in which case only the status and mode filters apply.
		if (outFilter != null) {
			// The organization filter goes first; for example, two base filters become an array of
			// three with outFilter at index 0.
			QFilter[] newFilters = new QFilter[filters.length + 1];
			System.arraycopy(filters, 0, newFilters, 1, filters.length);
			newFilters[0] = outFilter;
			filters = newFilters;
		}

		DataSet set = null;
		Set<String> existMaterialPlans = new HashSet<>(16);
		try {
			// A cached snapshot is tried first, and the ORM query runs only when that returns
			// null.
			set = cacheDatas.loadCacheDatas("mpdm_materialplan", "id, masterid, createorg", filters,
					null);
			if (set == null) {
				set = ORM.create().queryDataSet(this.getClass().getName(), "mpdm_materialplan",
						"id, masterid, createorg", filters, null);
			}

			int rc = 0; // 记录行数
			while (set.hasNext()) {
				rc++;
				Row row = set.next();
				materialIds.add(row.getString("masterid"));
				materialPlanIds.add(row.getString("id"));

				// The org and material ids are joined with character 1 so that the two parts of
				// the key stay separate.
				existMaterialPlans.add(row.getString("createorg") + '\1' + row.getString("masterid"));
			}

			// A detail-log setting of "1" turns on these row-count and timing warnings.
			if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mrprunner-init-material-range-by-snap, filter: %s, rc: %s", sb.toString(), rc));
			}
		} finally {
			// The data set is closed even when the query or row reading throws.
			if (set != null) {
				set.close();
			}
		}

		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-init-material-query-planinfo, time: %s MS", System.currentTimeMillis() - startTime));
		}
		startTime = System.currentTimeMillis();

		// 根据影响范围添加物料范围
		PlanScopeModel planScopeModel = env.getService(PlanScopeModel.class);
		// The id sets are passed in as mutable sets, together with the existing org-material pairs
		// and the filter used above.
		planScopeModel.addMaterByPlanScopeRelation(materialIds, materialPlanIds, existMaterialPlans, outFilter);

		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-init-material-planscope-relation, time: %s MS", System.currentTimeMillis() - startTime));
		}
		startTime = System.currentTimeMillis();

		// This copy is taken after the scope additions but before the inventory-level additions,
		// so only the latter are left out of it.
		this.oriEnabledMaterialIds = new HashSet<>(materialIds);
		// 库存等级时添加库存等级物料
		this.addInvLevelMaterial(materialIds);

		// 缓存所有涉及的物料，包括影响范围中的
		this.enabledMaterialIds = materialIds;
		this.enabledMaterialPlanIds = materialPlanIds;

		// Circular-reference detection is turned off so that fastjson writes a plain JSON array.
		// The getters parse these arrays back when their fields are null.
		MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getOriMaterialTableKey(env.getMRPContextId()),
				JSON.toJSONString(this.oriEnabledMaterialIds,
						SerializerFeature.DisableCircularReferenceDetect));
		MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getMaterialTableKey(env.getMRPContextId()),
				JSON.toJSONString(this.enabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));
		MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getMaterialPlanTableKey(env.getMRPContextId()),
				JSON.toJSONString(this.enabledMaterialPlanIds, SerializerFeature.DisableCircularReferenceDetect));

		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-init-material-write-redis, time: %s MS",
					System.currentTimeMillis() - startTime));
		}

		// The count covers scope-added and inventory-level materials, not just rows from the
		// query.
		return materialIds.size();
	}

	/**
	 * 根据物料ID集合实时创建物料表
	 *
	 * @param mIds 物料ID集合
	 **/
	public void createMaterialTableByMid(Set<String> mIds) {
		// If no range is loaded yet, one is built limited to the given master ids. The caller's
		// set is then intersected in place; for example, {1,2,3} against an enabled set {2,3,4}
		// leaves {2,3}. If nothing is left, the method throws. Only the enabled-material set and
		// its cache entry are replaced; the plan-id set and the original set stay as they were.
		Set<String> enabledMaterialIds = this.getEnabledMaterialIds();
		if (enabledMaterialIds.isEmpty()) {
			this.createMaterialTableDatas(new QFilter("masterid", "in", MRPUtil.setStringParseLong(mIds)));
			enabledMaterialIds = this.getEnabledMaterialIds();
		}
		mIds.retainAll(enabledMaterialIds);// 选单/选料范围内的物料
		if (mIds.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("选单/选料物料不在计算范围内。", "MtPlanInfoModel_0", "mmc-mrp-mservice", new Object[0]));
		}
		this.setEnabledMaterialIds(mIds);
		MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getMaterialTableKey(env.getMRPContextId()),
				JSON.toJSONString(mIds, SerializerFeature.DisableCircularReferenceDetect));
	}

	/**
	 * 添加库存等级物料
	 **/
	private void addInvLevelMaterial(Set<String> materialIds) {
		// Inventory-level materials are added only when inventory-level calculation is switched on
		// and the inventory model holds a level.
		Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
		if (cfgValue) {
			InventoryModel service = env.getService(InventoryModel.class);
			InvLevel invLevel = service.getInvLevel();
			if (invLevel != null) {
				Set<Object> allMaterials = invLevel.getAllMaterials();
				// Ids are turned into strings so they match the string ids held in the set.
				materialIds.addAll(allMaterials.stream().map(Object::toString).collect(Collectors.toSet()));
			}
		}

	}

	/**
	 * Status "C" and enable "1" form one combined filter. A MATERIAL_PLAN_INFO_SETTINGS value of
	 * "IGNORE" drops it, and special plans drop the plan-mode filter, so the returned array may be
	 * empty.
	 */
	private QFilter[] getMaterialPlanFilter() {
		// 生效
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		qFilterStatus.and(new QFilter("enable", "=", "1"));
		// 模式
		QFilter qFilterMode = new QFilter("planmode", "in", this.getPlanType());

		List<QFilter> qFilterList = new ArrayList<>(3);
		// 根据配置可以跳过生效状态过滤；特殊计划跳过计划模式过滤
		if (!"IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
			qFilterList.add(qFilterStatus);
		}
		if (!env.isSpecialPlan()) {
			qFilterList.add(qFilterMode);
		}
		return qFilterList.toArray(new QFilter[0]);
	}

	/**
	 * One plan-mode value is added for each mode the plan has switched on, so the list may be
	 * empty.
	 */
	public List<String> getPlanType() {
		PlanModel planModel = env.getService(PlanModel.class);
		List<String> planType = new ArrayList<>(3);
		if (planModel.isMPS()) {
			planType.add(MaterialPlanMode.MPS.getValue());
		}
		if (planModel.isMRP()) {
			planType.add(MaterialPlanMode.MRP.getValue());
		}
		if (planModel.isReorderPoint()) {
			planType.add(MaterialPlanMode.REORDERPOINT.getValue());
		}
		if (planModel.isMaxMinInventory()) {
			planType.add(MaterialPlanMode.MAXANDMININV.getValue());
		}
		return planType;
	}

	/**
	 * 获取有效物料计划单ID集合
	 **/
	public Set<String> getEnabledMaterialPlanIds() {
		// A missing cache entry gives an empty set. Because an empty set is not null, the cache is
		// not read again on later calls.
		if (this.enabledMaterialPlanIds == null) {// 未初始化时从缓存读取
			List<String> materialPlanIds = JSON.parseArray(
					MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMaterialPlanTableKey(env.getMRPContextId())),
					String.class);
			if (materialPlanIds == null) {
				this.setEnabledMaterialPlanIds(new HashSet<>(0));
			} else {
				this.setEnabledMaterialPlanIds(new HashSet<>(materialPlanIds));
			}
		}
		return this.enabledMaterialPlanIds;
	}

	public void setEnabledMaterialPlanIds(Set<String> enabledMaterialPlanIds) {
		this.enabledMaterialPlanIds = enabledMaterialPlanIds;
	}

	/**
	 * 有效物料集合
	 */
	public Set<String> getEnabledMaterialIds() {
		// This uses the same lazy restore as the plan ids, but from the material-table key.
		if (this.enabledMaterialIds == null) {// 未初始化时从缓存读取
			List<String> ids = JSON.parseArray(
					MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMaterialTableKey(env.getMRPContextId())),
					String.class);
			if (ids == null) {
				this.setEnabledMaterialIds(new HashSet<>(0));
			} else {
				this.setEnabledMaterialIds(MRPUtil.array2Set(ids));
			}
		}
		return this.enabledMaterialIds;
	}

	public Set<String> getOriEnabledMaterialIds() {
		// This restores from the key written before inventory-level materials were added. There is
		// no setter, so only this method and createMaterialTableDatas assign the field.
		if (this.oriEnabledMaterialIds == null) {
			List<String> materialIds = JSON.parseArray(
					MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getOriMaterialTableKey(env.getMRPContextId())),
					String.class);
			if (materialIds == null) {
				this.oriEnabledMaterialIds = new HashSet<>(0);
			} else {
				this.oriEnabledMaterialIds = new HashSet<>(materialIds);
			}
		}
		return this.oriEnabledMaterialIds;
	}

	public void setEnabledMaterialIds(Set<String> enabledMaterialIds) {
		this.enabledMaterialIds = enabledMaterialIds;
	}

	/**
	 * 物料计划管理信息
	 **/
	public Map<String, Map<String, Object>> getMaterialPlanInfos() {
		// The live maps are returned, so callers' changes are made directly to this model's
		// caches.
		return this.materialPlanInfos;
	}

	public Map<String, String> getSharePlanInfoCache() {
		return this.sharePlanInfoCache;
	}

	public Map<String, Map<Long, Set<Long>>> getControlScopeSharePlanInfoCache() {
		return this.controlScopeSharePlanInfoCache;
	}

	/**
	 * 获取某物料在某计划组织下的物料性质
	 *
	 * @param id    物料ID
	 * @param orgId 计划组织ID
	 */
	public String getMaterialAttr(String id, String orgId) {
		Set<String> enabledMaterialIds = this.getEnabledMaterialIds();
		if (StringUtils.isEmpty(id) || StringUtils.isEmpty(orgId)) {
			return null;
		}
		// 判断当前物料是否为本次计算可或已处理过的物料
		if (!enabledMaterialIds.contains(id)) {
			return null;
		}
		return this.getMaterialAttrNoCheckEnable(id, orgId);
	}

	/**
	 * 获取某物料在某计划组织下的物料性质
	 *
	 * @param id    物料ID
	 * @param orgId 计划组织ID
	 */
	private String getMaterialAttrNoCheckEnable(String id, String orgId) {
		// 加载物料计划信息
		Map<String, Object> info = this.getMaterialPlanInfo(id, orgId);
		// A record with no materialattr value gives the string "null", not null.
		return (info == null) ? null : String.valueOf(info.get("materialattr"));
	}

	/**
	 * 获取物料计划信息
	 *
	 * @param materialId    物料ID
	 * @param orgId         计划组织ID
	 * @param extendDimVals 多维组织维度值下的物料视窗
	 */
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId,
												   Map<String, Object> extendDimVals) {
		return this.getMaterialPlanInfo(materialId, orgId, extendDimVals, false);
	}

	/**
	 * 获取物料计划信息
	 *
	 * @param materialId         物料ID
	 * @param orgId              计划组织ID
	 * @param extendDimVals      多维组织维度值下的物料视窗
	 * @param ignoreSharePlanInfo 是否需要忽略共享物料计划管理信息
	 */
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId,
												   Map<String, Object> extendDimVals, boolean ignoreSharePlanInfo) {
		ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
		// 加载物料计划信息
		Map<String, Map<String, Object>> materialPlanInfos = this.getMaterialPlanInfos();
		// This key is also used for the local map, so both layers are looked up with the same
		// material-org key.
		String key = resDataModel.getMaterialPlanKeys(materialId, orgId);
		Map<String, Object> info;
		// containsKey is checked rather than the result of get, so a null result cached earlier is
		// returned without another Redis lookup.
		if (materialPlanInfos.containsKey(key)) {
			info = materialPlanInfos.get(key);
		} else {
			String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
			MRPRedisStore dstore = MRPCacheManager.getDStore(env.getMRPContextId());
			info = dstore.mapGet(REDIS_MP, cacheKey);
			// When the extended-dimension lookup is tried, the key is replaced. The result is
			// therefore cached locally under the dimension key rather than the plain key.
			if (info == null && (extendDimVals != null && !extendDimVals.isEmpty())) {
				// 使用多维组织维度值作为视窗从缓存获取物料计划管理信息
				key = resDataModel.getMaterialPlanKeys(materialId, orgId, extendDimVals);
				cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
				info = dstore.mapGet(REDIS_MP, cacheKey);
			}
			if (info == null) {
				// This return skips the local put, so a later call that does not ignore shared
				// info still tries to load it.
				if (ignoreSharePlanInfo) {
					// 忽略共享物料计划管理信息
					return info;
				}
				// 本组织没有计划信息时，加载共享物料计划信息
				info = resDataModel.loadShareMaterialPlanInfo(materialId, orgId, dstore);
			} else {
				// 压缩信息
				info = this.zipPlanInfoMap(info);
			}
			materialPlanInfos.put(key, info);

			// 空计划管理信息输出日志
			if (info == null) {
				logger.warn(String.format("mrprunner-put-null-material-planinfo-getMaterialPlanInfo, "
						+ "ctxid: %s, cacheKey: %s, mid: %s", env.getMRPContextId(), cacheKey, materialId));
			}
		}
		return info;
	}

	/**
	 * 获取物料计划信息
	 *
	 * @param materialId    物料ID
	 * @param orgId         计划组织ID
	 */
	@Deprecated
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
		// Passing an empty map means the extended-dimension lookup is never tried.
		return this.getMaterialPlanInfo(materialId, orgId, new HashMap(0), false);
	}

	/**
	 * 获取物料计划信息
	 *
	 * @param materialId         物料ID
	 * @param orgId              计划组织ID
	 * @param ignoreSharePlanInfo 是否需要忽略共享物料计划管理信息
	 */
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, boolean ignoreSharePlanInfo) {
		return this.getMaterialPlanInfo(materialId, orgId, new HashMap(0), ignoreSharePlanInfo);
	}

	/**
	 * 通过物料ID获取物料编号和物料名称
	 *
	 * @param id 物料ID
	 */
	public String[] getMaterialDataById(String id) {
		// Two empty strings come back for a blank id or a missing material. A non-numeric id makes
		// Long.valueOf throw.
		String[] str = new String[]{"", ""};
		if (id == null || id.trim().isEmpty()) {
			return str;
		}
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
				"number,name", new QFilter[]{qFilter}, null, 1)) {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				str[0] = row.getString(0);
				str[1] = row.getString(1);
			}
			return str;
		}
	}

	/**
	 * The first map seen sets indexes. The first later map whose size differs from it sets
	 * invIndexes. Headers are matched by field count only, not by field names. For example, if the
	 * first map has 45 fields and a later one has 47, those fill the two slots; a map of any third
	 * size gets a fresh header parsed on every call.
	 */
	public Map<String, Object> zipPlanInfoMap(Map<String, Object> info) {
		// 压缩存储信息
		if (indexes == null) {
			indexes = ArrayBasedHashMap.parseHeader(info);
		} else if (invIndexes == null && info.size() != indexes.size()) {
			invIndexes = ArrayBasedHashMap.parseHeader(info);
		}
		if (indexes != null && indexes.size() == info.size()) {
			info = ArrayBasedHashMap.wrap(indexes, info);
		} else if (invIndexes != null && invIndexes.size() == info.size()) {
			info = ArrayBasedHashMap.wrap(invIndexes, info);
		} else {// 字段不一致时重新构建
			info = ArrayBasedHashMap.wrap(ArrayBasedHashMap.parseHeader(info), info);
		}
		return info;
	}

}
