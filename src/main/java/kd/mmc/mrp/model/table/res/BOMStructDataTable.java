package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.replace.ReplaceStrategy;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.mservice.GenOrderBomService;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * MRP计算需求展BOM结果集对象
 *
 */
public class BOMStructDataTable extends AbstractResModelDataTable implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * bomid -> org集合
	 */
	private Map<Long, Set<Long>> shareCache = new HashMap<Long, Set<Long>>();
	private Map<String, Map<Long, Set<Long>>> ctrlStrategyCache = new HashMap<>(2);
	private Set<Long> requireOrgs;
	private Set<String> llcMetricsCols;
	private List<Set<String>> llc = new ArrayList<Set<String>>();

	private Set<String> requireMaterials = new HashSet<>();
	private Map<String, Set<String>> mergeGroups = new HashMap<>();
	private Map<String, Set<String>> origMergeGroups = new HashMap<>();
	private Map<String, Set<String>> dependMergeGroups = new HashMap<>();
	private Set<String> sended = new HashSet<>();

	private HashMap<String,ReplaceStruct> mainMaterialGroup=new HashMap<String,ReplaceStruct>(0);

	private MRPORGUtil orgUtil = new MRPORGUtil();

	private GridData superBomDatas;
	private Map<Long, Integer> entryId2SuperBom = new HashMap<Long, Integer>();

	private final Set<String> alreadyDynamicRestoreBOMMaterial = new HashSet<>(16);
	private HashMap<Integer, Map<String, Object>> tinyRowUpdates = new HashMap<>();

	private MRPRedisStore cache;

	public GridData getSuperBomDatas(){
		return this.superBomDatas;
	}

	@Override
	public String getLogo(Object[] row){
		MtPlanInfoModel planInfoModel =runParam.getService(MtPlanInfoModel.class);
		Object value = row[this.getColIdx().get(BOMField.BOMNUMBER.getName())];
		Object seq = row[this.getColIdx().get(BOMField.BOMENTRYSEQ.getName())];
		Object  material =  row[this.getColIdx().get(BOMField.CHILDMATERIAL.getName())];
		String name = value == null ? null : String.format(ResManager.loadKDString("", "BOMStructDataTable_5", "", new Object[0]), value.toString(), seq == null ? 0 : seq);
		if(name == null){
			value = row[this.getColIdx().get(BOMField.BOMID.getName())];
			name = value == null ? null : String.format("BOMID(%s)-", value.toString());
		}

		if (material != null) {
			String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
			String number = mData[0];
			name = name + String.format(ResManager.loadKDString("", "BOMStructDataTable_6", "", new Object[0]), number);
		}

		return name;
	}

	@Override
	public String getAlias4Name(String name){
		String alias = BOMField.getAlias4Name(name);
		if (alias == null){
			alias = name;
		}

		return alias;
	}

	@Deprecated
	public BOMStructDataTable() {
		this.superBomDatas = new GridData("MEM-ONLY");
		this.index.put(DefaultField.CommonField.MATERIAL.name(), new ColumnDatas());
		this.index.put(BOMField.__METRICS_KEY__.name(), new ColumnDatas());
	}

	@SuppressWarnings("deprecation")
	public BOMStructDataTable(CalEnv runParam, Set<String> indexCols, Set<String> llcMetricsCols) {
		super(runParam,indexCols);
		this.index.put(BOMField.PARENT.name(), new ColumnDatas());
		this.index.put(BOMField.__METRICS_KEY__.name(), new ColumnDatas());
		this.llcMetricsCols = llcMetricsCols;
		this.cache=MRPCacheManager.getDStore(runParam.getMRPContextId());
		boolean isEnable = (Boolean) runParam.getCfgValue(EnvCfgItem.ENABLE_BOM_COMPRESS_STORAGE);
		if (isEnable){
			this.srcDatas = new GridData("MEM-COMPRESS", (IMRPEnvProvider) runParam);
			this.superBomDatas = new GridData("MEM-COMPRESS", (IMRPEnvProvider) runParam);
		} else {
			this.superBomDatas = new GridData((IMRPEnvProvider) runParam);
		}
	}

	public void setLLCMetrics(Set<String> llcMetricsCols) {
		this.llcMetricsCols = llcMetricsCols;
	}

	public Set<String> getLLCMetrics() {
		return this.llcMetricsCols;
	}

	public Set<String> getRequireMaterials() {
		return requireMaterials;
	}

	public void setRequireMaterials(Set<String> requireMaterials) {
		this.requireMaterials = requireMaterials;
	}

	public void restoreDatas(List<Object[]> datas) {
		restoreDatas(datas.iterator());
	}

	public void restoreDatas(Iterator<Object[]> datas) {
		boolean isDynamicBOM = (Boolean)this.runParam.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
		int j = this.srcDatas.getDatas().size() - 1;
		while(datas.hasNext()) {
			++j;
			Object[] row = datas.next();
			this.srcDatas.getDatas().add(row);
			Object[] expandRow = row;
			boolean isZipRow = isZipRow(row);
			if (isZipRow) {
				if (isDynamicBOM) {
					int idx = getZipRowColIdx(BOMField.ENTRYID.getName());
					row[0] = this.getCol(BOMField.ENTRYID.getName()).getFirstNoCheck(row[idx]);
				}
				expandRow = fetchRow(j).getValues();
			}
			for (Entry<String, ColumnDatas> entry : index.entrySet()) {
				Integer idx = colIdx.get(entry.getKey());
				if (idx == null) {
					continue;
				}
				index.get(entry.getKey()).put((Comparable) expandRow[idx], j);
			}
			if (!isZipRow){
				this.refreshShareSettings(expandRow);
			}
		}
		this.batchRefreshShareSettings();
	}

	public boolean isUsableBom(Long bomFid, Long orgId) {
		Set<Long> value = this.shareCache.get(bomFid);
		return value != null && value.contains(orgId);
	}

	public Map<Long, Set<Long>> getShareCache() {
		return this.shareCache;
	}

	public void setShareCache(Map<Long, Set<Long>> shareCache) {
		this.shareCache = shareCache;
	}

	@Override
	public void applyColValues(Map<Integer, Map<String, Object>> colVals) {
		for (int i = 0; i < size(); i++) {
			Map<String, Object> ext = colVals.get(i);
			if (ext == null) {
				continue;
			}
			Object[] row = srcDatas.getDatas().get(i);
			if (isZipRow(row)) {
				continue;
			} else {
				for (Entry<String, Object> entry : ext.entrySet()) {
					Integer col = colIdx.get(entry.getKey());
					if (col == null) {
						continue;
					}
					ColumnDatas cd = index.get(entry.getKey());
					Object attr = ext.get(entry.getKey());
					if (col != null) {
						Object oldVal = row[col.intValue()];
						if (oldVal != null && (!(oldVal instanceof Number) || ((Number) oldVal).intValue() != 0)) {
							continue;
						}
						if (attr != null) {
							srcDatas.getDatas().updateValue(i, col.intValue(), attr);
						}
						if (cd != null) {
							cd.put((Comparable)attr, i);
						}
					}
				}
			}
		}
	}

	@Override
	protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
		if (resDataId != null) {
			row[getColIdx().get(CommonField.__MODEL_ID__.name()).intValue()] = resDataId;
		}
		if (resDataName != null) {
			row[getColIdx().get(CommonField.__MODEL_NUMBER__.name()).intValue()] = resDataName;
		}

		row[getColIdx().get(BOMField.__METRICS_KEY__.name()).intValue()] = getMetricsKey(row);
		if (modelId != null) {
			row[getColIdx().get(BOMField.__BILL_ENTITY__.name()).intValue()] = modelId;
		}

		row[getColIdx().get(BOMField.CHILDQTY.getName()).intValue()] = MRPUtil
				.toBigDecimal(row[getColIdx().get(BOMField.CHILDQTY.getName()).intValue()]);

		row[getColIdx().get(BOMField.CHILDNUMERATOR.getName()).intValue()] = MRPUtil
				.toBigDecimal(row[getColIdx().get(BOMField.CHILDNUMERATOR.getName()).intValue()]);
		row[getColIdx().get(BOMField.CHILDDENOMINATOR.getName()).intValue()] = MRPUtil
				.toBigDecimal(row[getColIdx().get(BOMField.CHILDDENOMINATOR.getName()).intValue()]);

		row[getColIdx().get(BOMField.CHILDFIXEDSCRAP.getName()).intValue()] = MRPUtil
				.toBigDecimal(row[getColIdx().get(BOMField.CHILDFIXEDSCRAP.getName()).intValue()]);

		row[getColIdx().get(BOMField.CHILDSCRAPRATE.getName()).intValue()] = MRPUtil
				.toBigDecimal(row[getColIdx().get(BOMField.CHILDSCRAPRATE.getName()).intValue()]);

		if (row[getColIdx().get(BOMField.CONFIGUREDCODE.getName()).intValue()] == null) {
			row[getColIdx().get(BOMField.CONFIGUREDCODE.getName()).intValue()] = 0L;
		}

		if (row[getColIdx().get(BOMField.CHILDPRODUCEDELAYTIME.getName()).intValue()] == null) {
			row[getColIdx().get(BOMField.CHILDPRODUCEDELAYTIME.getName()).intValue()] = 0;
		}

		String purpose = String.valueOf(row[getColIdx().get(BOMField.PURPOSE.getName()).intValue()]);
		if("".equals(purpose)){
			row[getColIdx().get(BOMField.ISSUPERBOM.getName()).intValue()] = true;
		}
	}

	private String getMetricsKey(Object[] row) {
		StringBuilder keyBuf = new StringBuilder();
		for (String col : llcMetricsCols) {
			keyBuf.append(String.valueOf(row[getColIdx().get(col)]));
		}
		return keyBuf.toString();
	}

	public void genOrderBomByConfig() {
		Map<Long, Set<Long>> org2configs = new HashMap<Long, Set<Long>>(8);
		Map<String, String> valMap = MRPCacheManager.getInst().getSubDataMap(runParam,
				MRPRuntimeConsts.getRequireConfigKey(runParam.getMRPContextId()));
		if (valMap != null) {
			for (Entry<String, String> entry : valMap.entrySet()) {
				for (String value : JSON.parseArray(entry.getValue(), String.class)) {
					String[] str = value.split("-");

                    Set<Long> configs = org2configs.computeIfAbsent(Long.parseLong(str[1]),  k -> new HashSet<>(16));
					configs.add(Long.parseLong(str[0]));
				}
			}
		}

		Set<Long> entryId2Use = new HashSet<Long>(this.entryId2SuperBom.size());
		
		boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(this.runParam.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM),false);
		if (!mrp_consider_pro_version_to_bom) {
			GenOrderBomService.genOrderBomByConfigCode((IMRPEnvProvider) runParam, org2configs,
					this.superBomDatas.getDatas(), this.entryId2SuperBom, entryId2Use, this, colIdx);
		}
		for (Entry<Long, Integer> entry : this.entryId2SuperBom.entrySet()) {
			if (entryId2Use.contains(entry.getKey())) {
				continue;
			}
			Object[] bomData = this.superBomDatas.getDatas().get(entry.getValue().intValue());
			fill(bomData);
		}
		this.superBomDatas.getDatas().clear();
		this.superBomDatas = null;
		this.entryId2SuperBom.clear();
		this.entryId2SuperBom = null;
	}

	
	public void initDependentReqStruct(IMRPEnvProvider ctx) {
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		Set<String> billNos = requireDataModel.getMaterialFlexNos();
		if (billNos == null || billNos.isEmpty())
			return;
		origMergeGroups = new HashMap<>(mergeGroups);
		QFilter qFilter = new QFilter("number", "in", billNos);
		Set<Long> idSet = new HashSet<>(16);
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(
				BOMStructDataTable.class.getName(),
				"msplan_flexmetricdefine",
				"id,sourceentity,targetentity",
				new QFilter[]{qFilter},
				null
		)){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String sourceentity = row.getString("sourceentity");
				String targetentity = row.getString("targetentity");
				if ("bd_material".equals(sourceentity) && "bd_material".equals(targetentity)){
					idSet.add(row.getLong("id"));
				}
			}
		}

		if (idSet.isEmpty()){
			return;
		}

		//查询需求维度定义实体msplan_flexmetricdefine
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine");
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idSet.toArray(new Long[0]), mainEntityType);


		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection materialColl = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject material : materialColl) {
				if (material.getLong("source_bd_id") == 0){
					continue;
				}

				Long materialId = material.getLong("source_bd_id");
				Set<String> currentReplaceId = new HashSet<>(materialColl.size());
				currentReplaceId.add(materialId.toString());

				DynamicObjectCollection replaceColl = material.getDynamicObjectCollection("subentryentity");
				for (DynamicObject replace : replaceColl) {
					if(replace.getLong("target_bd_id") == 0){
						continue;
					}

					Long replaceId = replace.getLong("target_bd_id");
					currentReplaceId.add(replaceId.toString());
				}

				for (String replaceMid : currentReplaceId) {
					mergeGroup(mergeGroups, replaceMid, currentReplaceId);
					mergeGroup(dependMergeGroups, replaceMid, currentReplaceId);
				}
			}

		}
	}

	private void mergeGroup(Map<String, Set<String>> mergeGroups, String replaceMid, Set<String> currentReplaceId) {
		if (mergeGroups.get(replaceMid) == null) {
			mergeGroups.put(replaceMid, currentReplaceId);
		} else {
			Set<String> mSets = new HashSet<>(currentReplaceId);
			mSets.addAll(mergeGroups.get(replaceMid));
			mergeGroups.put(replaceMid, mSets);
		}
	}

	
	public void refreshLLC(boolean isRefreshReplaceGroup, Collection<String> selectMids) {
		ColumnDatas keyCol = this.getCol(BOMField.__METRICS_KEY__.name());
		HashMap<String, TNode> nodes = new HashMap<>();
		HashMap<String, Set<String>> mGroups = new HashMap<String, Set<String>>();
		List<Set<String>> groups = new ArrayList<Set<String>>(10);
		if (isRefreshReplaceGroup) {
			Iterator<?> iter = keyCol.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				for (Integer rowIdx : keyCol.get(key)) {
					String cId = String.valueOf(this.getValue(BOMField.CHILDMATERIAL.getName(), rowIdx.intValue()));
					Long replaceId = MRPUtil.convert(this.getValue(BOMField.REPLACEPLAN.getName(), rowIdx.intValue()), 0L);
					if (replaceId == null || replaceId.longValue() <= 0) {
						continue;
					}
					Set<String> group = mGroups.computeIfAbsent(String.valueOf(replaceId), k -> new HashSet<>(5));
					group.add(cId);
				}
			}

			for (Set<String> group : mGroups.values()) {
				if (groups.isEmpty()) {
					groups.add(group);
				} else {
					Set<String> merge = new HashSet<String>(group);
					List<Set<String>> copyGroups = new ArrayList<Set<String>>(10);
					for (int i = 0; i < groups.size(); i++) {
						Set<String> old = groups.get(i);
						boolean isInteracted = false;
						for (String mId : group) {
							if (old.contains(mId)) {
								isInteracted = true;
								break;
							}
						}
						if (isInteracted) {
							merge.addAll(old);
						} else {
							copyGroups.add(old);
						}
					}
					if (copyGroups.size() != groups.size()) {
						copyGroups.add(merge);
						groups = copyGroups;
					} else {
						groups.add(group);
					}
				}
			}

			for (Set<String> group : groups) {
				for (String mId : group) {
					mergeGroups.put(mId, group);
				}
			}
		}

		CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
		List<Integer> copLists = new ArrayList<>(16);
		Iterator<?> iter = keyCol.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			for (Integer rowIdx : keyCol.get(key)) {
				String pId = String.valueOf(this.getValue(BOMField.MATERIAL.getName(), rowIdx.intValue()));
				String cId = String.valueOf(this.getValue(BOMField.CHILDMATERIAL.getName(), rowIdx.intValue()));
				if (pId.equals(cId)) {
					continue;
				}
				//1.废料废品特殊处理
				if(isCoproduct(rowIdx)){
					copLists.add(rowIdx);
					continue;
				}
				if (DynamicObjDataUtil.isNullStringOr0Long(cId)) {
					Long featuretype = MRPUtil.convert(this.getValue(BOMField.FEATURETYPE.getName(), rowIdx.intValue()),0L);
					if(featuretype > 0L){
						Set<Long> childs = cacheDatas.getChildByFeatureType(featuretype);
						for( Long cid : childs ){
							if(pId.equals(cid.toString())){
								continue;
							}
							buildStruct(nodes, pId, cid.toString(), rowIdx.intValue());
						}
					}
				} else {
					buildStruct(nodes, pId, cId, rowIdx.intValue());
				}
			}
		}
		// 把废料废品加进去
		for(Integer rowIdx : copLists){
			String pId = String.valueOf(this.getValue(BOMField.MATERIAL.getName(), rowIdx.intValue()));
			String cId = String.valueOf(this.getValue(BOMField.CHILDMATERIAL.getName(), rowIdx.intValue()));
			buildStruct(nodes, pId, cId, rowIdx.intValue());
		}
		
		if (cacheDatas.isSelectBillPlan()) {
			String cacheValue = MRPCacheManager.getInst().getData(this.runParam,
					MRPRuntimeConsts.getDependRequireLLCRelationKey(this.runParam.getMRPContextId()));
			if (cacheValue != null) {
				Map<String, Set<String>> p2childs = JSON.parseObject(cacheValue,
						new TypeReference<Map<String, Set<String>>>() {
						});
				for (Entry<String, Set<String>> entry : p2childs.entrySet()) {
					String pId = entry.getKey();
					for (String cId : entry.getValue()) {
						buildStruct(nodes, pId, cId, 0, false);
					}
				}
			}
		}

		Set<String> check = new HashSet<>(16);
		List<TNode> cycleChecker = new ArrayList<TNode>();
		for (Set<String> group : groups) {
			check.clear();
			for (String m1 : group) {
				for (String m2 : group) {
					if (StringUtils.equals(m1, m2)) {
						continue;
					}
					TNode n1 = nodes.get(m1);
					TNode n2 = nodes.get(m2);
					if (n1 == null || n2 == null) {
						continue;
					}
					String key1 = String.format("%s\u0001%s", m1, m2);
					String key2 = String.format("%s\u0001%s", m2, m1);
					if (check.contains(key1) || check.contains(key2)) {
						continue;
					}
					if (TNode.isAncestor(n1, n2, cycleChecker)) {
                        cycleChecker.add(n1);
						String msg = appendReplaceErrorMsg(cycleChecker, group, m2);
						throw new MRPBizException(Errors.getMaterialReplaceError(),
								msg);
					} else if (TNode.isAncestor(n2, n1, cycleChecker)) {
                        cycleChecker.add(n2);
						String msg = appendReplaceErrorMsg(cycleChecker, group, m1);
						throw new MRPBizException(Errors.getMaterialReplaceError(),
								msg);
					}
					check.add(key1);
					check.add(key2);
				}
			}
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		Set<String>[] bitmap = new Set[1000];
		if (selectMids != null && !selectMids.isEmpty()) {
			for (String mid : selectMids) {
				this.addLlcByMid(nodes, bitmap, mid);
			}
		} else {
			for (Entry<String, TNode> entry : nodes.entrySet()) {
				this.addLlc(entry.getValue(), bitmap, entry.getKey());
			}
		}

		llc = new ArrayList<>();
		for (Set<String> s : bitmap) {
			if (s != null) {
				llc.add(s);
			}
		}
	}

	private boolean isCoproduct(Integer rowIdx) {
		CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(this.getValue(BOMField.COPTYPE.getName(), rowIdx.intValue())));
		return copTypeEnum != null;
	}

	private void addLlc(TNode node, Set<String>[] bitmap, String mid) {

		int level = node.getLevel();
		if (level > 999) {
			throw new MRPBizException(Errors.getOverflowMaxLlc());
		}

		Set<String> ids = bitmap[level];
		if (ids == null) {
			ids = new HashSet<>();
			bitmap[level] = ids;
		}
		ids.add(mid);
	}

	private void addLlcByMid(HashMap<String, TNode> nodes, Set<String>[] bitmap, String mid) {
		TNode node = nodes.get(mid);
		if(node == null){
			return;
		}
		this.addLlc(node,  bitmap, mid);
		for (TNode child : node.getChildren()) {
			this.addLlcByMid(nodes, bitmap, child.toString());
		}
	}
	
	
	public String appendReplaceErrorMsg(List<TNode> cycleChecker, Set<String> group, String cId) {
		List<String> mIds = new ArrayList<String>(cycleChecker.size());
		for (TNode n : cycleChecker) {
			mIds.add(n.toString());
		}
		return String.format(
				"",
				appendMaterialMsg(new ArrayList<String>(group)), appendErrorMsg(cId, -1, mIds));
	}
	
	
	public String appendMaterialMsg(List<String> mids) {
		MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
        StringBuilder error = new StringBuilder();
		for (String id : mids) {
			if (error.length() > 0) {
				error.append(" -> ");
			}
			String[] pm = planInfoModel.getMaterialDataById(id);
			error.append(ResManager.loadKDString("", "BOMStructDataTable_7", "", new Object[0]))
					.append(pm[1])
					.append('（')
					.append(pm[0])
					.append('）');
		}
		return error.toString();
	}
	
	
	public String appendErrorMsg(String cId, int rowIdx, List<String> mIds) {
		CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
        StringBuilder error = new StringBuilder();
		String[] org;
		String msg;
		String p = cId;
		List<Integer> rows;
		ColumnDatas col;
		for(String c : mIds){
			rows = this.getCol(BOMField.MATERIAL.getName()).get(new BigDecimal(p));
			col = getCol(BOMField.CHILDMATERIAL.getName());
			col.setFilter(MRPUtil.array2Set(rows));
			rows = col.get(new BigDecimal(c));
			error.append("");
			for(Integer idx: rows){
				org = cacheDatas.getOrgById(String.valueOf(this.getValue(BOMField.PRODUCTORGUNIT.getName(), idx.intValue())));
				msg = String.format(ResManager.loadKDString("", "BOMStructDataTable_8", "", new Object[0]), this.getValue(BOMField.BOMNUMBER.getName(), idx.intValue()), org[1], org[0]);
				error.append(msg).append('，');					
			}
			error.deleteCharAt(error.length()-1);
			error.append("-> ");
			p = c;
		}
		if(rowIdx >= 0){
			error.append("");
			org = cacheDatas.getOrgById(String.valueOf(this.getValue(BOMField.PRODUCTORGUNIT.getName(), rowIdx)));
			msg = String.format(ResManager.loadKDString("", "BOMStructDataTable_4", "", new Object[0]), this.getValue(BOMField.BOMNUMBER.getName(), rowIdx), org[1], org[0]);
		    error.append(msg);
		    error.append("");
		} else {
			error.setLength(error.length() - 3);
		}
		
		return error.toString();
	}

	
	private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, int rowIdx) {
		buildStruct(nodes, pId, cId, rowIdx, true);
	}
	
	
	private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, int rowIdx, boolean throwException) {
		TNode pn, cn;
		List<TNode> cycleChecker = new ArrayList<TNode>();
		if (nodes.containsKey(pId)) {
			pn = nodes.get(pId);
			if (nodes.containsKey(cId)) {
				cn = nodes.get(cId);
				int cLevel = cn.getLevel();
				int pLevel = pn.getLevel();
				if (pLevel > cLevel) {
					if(TNode.isAncestor(pn, cn, cycleChecker)){
						if (throwException && !isCoproduct(rowIdx)) {
							List<String> mIds = new ArrayList<String>(cycleChecker.size());
							for (TNode n : cycleChecker) {
								mIds.add(n.toString());
							}
							List<String> all = new ArrayList<String>(2);
							all.add(pId);
							all.add(cId);
							String msg = String.format("",
									appendMaterialMsg(all), appendErrorMsg(cId, rowIdx, mIds));
							throw new MRPBizException(Errors.getBomCycleError(), msg);
						}
						return;
					}
				}
			} else {
				cn = new TNode(cId);
			}
		} else {
			pn = new TNode(pId);
			if (nodes.containsKey(cId)) {
				cn = nodes.get(cId);
			} else {
				cn = new TNode(cId);
			}
		}
		pn.addChild(cn);
		nodes.put(cId, cn);
		nodes.put(pId, pn);
	}

	private boolean isReplaceM(Integer index) {
		return MRPUtil.convert(this.getValue(BOMField.ISREPLACE.getName(), index.intValue()), Boolean.FALSE);
	}

	private boolean isMainReplaceM(Integer index) {
		return MRPUtil.convert(this.getValue(BOMField.ISREPLACEPLANMM.getName(), index.intValue()), Boolean.FALSE);
	}

	public void initReplaceInfo(boolean isFlexPropMatch) {
		PlanModel planModel = runParam.getService(PlanModel.class);
		if (!planModel.isReplace()) {
			return;
		}
		HashMap<String, List<String>> idxs = new HashMap<>();
		HashMap<String, Integer> mainIdxs = new HashMap<>();
		String replacePlan;
		String bomId;
		for (int i = 0; i < this.getSrcDatas().getDatas().size(); i++) {
			replacePlan = String.valueOf(this.getValue(BOMField.REPLACEPLAN.getName(), i));
			bomId = String.valueOf(this.getValue(BOMField.__SUPER_BOMID__.getName(), i));
			if (DynamicObjDataUtil.isNullStringOr0Long(bomId)) {
				bomId = String.valueOf(this.getValue(BOMField.BOMID.getName(), i));
			}

			String priority = String.valueOf(this.getValue(BOMField.REPLACEPRIORITY.getName(), i));
			if (replacePlan.equals("null") || replacePlan.equals("0") || bomId.equals("null") || bomId.equals("0") || priority.equals("null")) {
				continue;
			}

			String replacestra = String.valueOf(this.getValue(BOMField.REPLACESTRA.getName(), i));
			if (ReplaceStrategy.MANUAL.getValue().equals(replacestra)) {
				continue;
			}

			String key = MRPRuntimeConsts.getGroupKey(bomId, replacePlan, priority);
			List<String> list = idxs.getOrDefault(key, new ArrayList<String>(1));
			String mainM = String.valueOf(this.getValue(BOMField.CHILDMATERIAL.getName(), i));
			StringBuilder materialFlex = new StringBuilder(mainM);
			if (isFlexPropMatch) {
				materialFlex.append('\u0001')
						.append(MRPUtil.convert(this.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L));
			}
			if (isMainReplaceM(i)) {
				mainIdxs.put(key, Integer.valueOf(i));
			} else {
				list.add(materialFlex.toString());
			}
			idxs.put(key, list);
		}
		for (Entry<String, List<String>> entry : idxs.entrySet()) {
			String[] split = MRPRuntimeConsts.splitDataKey(entry.getKey());
			List<String> value = entry.getValue();
			Integer mainIdx = mainIdxs.get(entry.getKey());
			if (mainIdx == null) {
				continue;
			}
			String mainM = String.valueOf(this.getValue(BOMField.CHILDMATERIAL.getName(), mainIdx.intValue()));
			Long mainAuxproperty = 0L;
			if (this.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName(), mainIdx) != null) {
				mainAuxproperty = MRPUtil.convert(this.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName(), mainIdx.intValue()),0L);
			}
			ReplaceStruct replaceStruct = mainMaterialGroup.getOrDefault(MRPRuntimeConsts.getReplaceKey(split[0], split[1]), new ReplaceStruct());
			mainMaterialGroup.put(MRPRuntimeConsts.getReplaceKey(split[0], split[1]), replaceStruct);
			replaceStruct.setReplaceMethod(String.valueOf(this.getValue(BOMField.REPLACEMETHOD.getName(), mainIdx.intValue())));
			replaceStruct.setReplaceStra(String.valueOf(this.getValue(BOMField.REPLACESTRA.getName(), mainIdx.intValue())));

			//处理每一组主替代物料
			ReplaceMaterialStruct mainStruct = new ReplaceMaterialStruct();
			mainStruct.setMaterial(mainM);
			mainStruct.setMaterialAuxproperty(mainAuxproperty);

			//处理替代优先级
			String priority = String.valueOf(this.getValue(BOMField.REPLACEPRIORITY.getName(), mainIdx.intValue()));
			if (!"null".equals(priority)){
				mainStruct.setPriority(Integer.valueOf(priority));
			}
			mainStruct.setRepMaterials(listToMap(value));


			if (!isReplaceM(mainIdx)) {
				replaceStruct.setMainReplaceM(mainStruct);
				continue;
			}

			List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
			if (repList == null){
				repList = new ArrayList<>();
			}

			repList.add(mainStruct);
			replaceStruct.setReplaceMs(repList);

		}

	}

	private HashMap<String,RequireRowData> listToMap(List<String> value) {
		HashMap<String, RequireRowData> rowDataHashMap = new HashMap<>();
		if (value == null) {
			return rowDataHashMap;
		}
		for (String key : value) {
			rowDataHashMap.put(key, null);
		}

        return rowDataHashMap;
	}

	public HashMap<String, ReplaceStruct> getMainMaterialGroup() {
		return mainMaterialGroup;
	}

	public void setMainMaterialGroup(HashMap<String, ReplaceStruct> mainMaterialGroup) {
		this.mainMaterialGroup = mainMaterialGroup;
	}

	public List<Set<String>> getLLC() {
		return llc;
	}

	// 搜索合适的bom 取第1条
	public Integer searchBOM(List<Integer> boms, RowData requireData) {
		ExprContext ctx = new ExprContext();
		ctx.addPreDefinedParam("requireData", requireData);
		Long supplyOrg = MRPUtil.convert(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
		if (supplyOrg <= 0) {
			supplyOrg = MRPUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
		}
		final Long org = supplyOrg <= 0 ? MRPUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L) : supplyOrg;
		int idx = this.getColIdx().get(BOMField.COPTYPE.getName());
		if (!boms.isEmpty()) {
			List<Integer> newBoms = new ArrayList<>(boms);
			Iterator<Integer> its = newBoms.iterator();
			while (its.hasNext()) {
				Integer bom = its.next();
				Object v = fetchRow(bom).get(idx);
				CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
				if (copTypeEnum != null) {
					its.remove();
				}
			}
			if (newBoms.isEmpty()) {
				return -1;
			}
			BomDataModel bomDataModel = runParam.getService(BomDataModel.class);
			Long bomTime = MRPUtil.getExpendBomTime((IMRPEnvProvider) runParam, requireData);
			newBoms.sort((o1, o2) -> {
						int oIdx = getColIdx().get(BOMField.PRODUCTORGUNIT.getName());
						Long  org1 = MRPUtil.convert(fetchRow(o1).get(oIdx), 0L);
						Long  org2 = MRPUtil.convert(fetchRow(o2).get(oIdx), 0L);
						if (org.equals(org1) && !org.equals(org2)) {
							return -1;
						}
						if (!org.equals(org1) && org.equals(org2)) {
							return 1;
						}
						int i = getColIdx().get(BOMField.BOMVERSION.getName());
						Long v1 = MRPUtil.convert(fetchRow(o1).get(i), 0L);
						Long v2 = MRPUtil.convert(fetchRow(o2).get(i), 0L);
						//-1优先级大，0优先级相同，1优先级小
						return bomDataModel.compareBomVersionPriority(v1, v2, bomTime);
					}
			);
			idx = this.getColIdx().get(BOMField.ISSUPERBOM.getName());
			for (Integer bom : newBoms) {
				Boolean isSuperBom = MRPUtil.convert(fetchRow(bom).get(idx), false);
				if (!isSuperBom) {
					return bom;
				}
			}
			return newBoms.get(0);
		}
		return -1;
	}

	@Override
	protected Object[][] splitRow(Object[] row) {
		this.refreshShareSettings(row);
		Integer idx = this.getColIdx().get(BOMField.ISSUPERBOM.getName());
		Boolean isSuperBom = MRPUtil.convert(row[idx], Boolean.FALSE);
		boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(this.runParam.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM), false);
		if (!mrp_consider_pro_version_to_bom && isSuperBom != null && isSuperBom) {
			idx = this.getColIdx().get(BOMField.ENTRYID.getName()).intValue();
			this.entryId2SuperBom.put(MRPUtil.convert(row[idx], 0L), this.getSuperBomDatas().getDatas().size());
			this.getSuperBomDatas().getDatas().add(row);
			return new Object[0][];
		}
		return new Object[][] { row };
	}

	private void refreshShareSettings(Object[] row) {
		Long superBomId = MRPUtil.convert(row[this.getColIdx().get(BOMField.__SUPER_BOMID__.getName())],0L);
		Long bomId = superBomId > 0 ? superBomId
				: MRPUtil.convert(row[this.getColIdx().get(BOMField.BOMID.getName())], 0L);
		Long orgId = Long.valueOf(String.valueOf(row[this.getColIdx().get(BOMField.PRODUCTORGUNIT.getName())]));
		row[this.getColIdx().get(BOMField.PRODUCTORGUNIT.getName()).intValue()] = orgId;
		String bt = MRPUtil.convert(row[this.getColIdx().get(BOMField.__BILL_ENTITY__.getName()).intValue()], "");
		String ctrlstrategy = MRPUtil.convert(row[this.getColIdx().get(BOMField.CTRLSTRATEGY.getName()).intValue()],
				"");
		this.initRequireOrgs();
		if (bt != null && ctrlstrategy != null && this.requireOrgs != null
				&& !this.requireOrgs.isEmpty() && !this.shareCache.containsKey(bomId)) {
			if ("1".equals(ctrlstrategy) || "2".equals(ctrlstrategy) || "6".equals(ctrlstrategy)) {
				String key = bt + '\u0001' + ctrlstrategy;
				Map<Long, Set<Long>> createOrg2Pks = this.ctrlStrategyCache.computeIfAbsent(key, k->new HashMap<>(2));
				Set<Long> pks = createOrg2Pks.computeIfAbsent(orgId, k -> new HashSet<Long>(16));
				pks.add(bomId);
			} else {
				this.shareCache.put(bomId,
						this.orgUtil.getRelationOrg(orgId, bomId, bt, ctrlstrategy, this.requireOrgs));
			}
		}
	}

	private void initRequireOrgs() {
		if (runParam != null && requireOrgs == null) {
			PlanModel planModel = runParam.getService(PlanModel.class);
			this.requireOrgs = new HashSet<Long>();
			for (String rOrgId : planModel.getRequirorgs()) {
				this.requireOrgs.add(Long.valueOf(rOrgId));
			}
		}
	}

	public void batchRefreshShareSettings() {
		if (!this.ctrlStrategyCache.isEmpty()) {
			this.initRequireOrgs();
			for (Entry<String, Map<Long, Set<Long>>> entry : this.ctrlStrategyCache.entrySet()) {
				String[] strs = entry.getKey().split("\u0001");
				Map<Long, Set<Long>> result = this.orgUtil.batchGetRelationOrg(entry.getValue(), strs[0], strs[1],
						requireOrgs);
				for (Entry<Long, Set<Long>> entryRes : result.entrySet()) {
					this.shareCache.put(entryRes.getKey(), entryRes.getValue());
				}
			}
			this.ctrlStrategyCache.clear();
		}
	}

	@Override
	public RowData fetchRow(int rowIdx) {
		int srcRowIdx = rowIdx;
		Object[] values = this.getSrcDatas().getDatas().get(rowIdx);
		// a zip row points to the full row it was compressed from
		while (isZipRow(values)) {
			rowIdx = (int)values[0];
			values = this.getSrcDatas().getDatas().get(rowIdx);
		}
		if (srcRowIdx != rowIdx) {
			values = values.clone();
			Object[] tinyRow = this.getSrcDatas().getDatas().get(srcRowIdx);
			values[this.colIdx.get(BOMField.ENTRYCONFIGUREDCODE.getName())] = tinyRow[1];
			values[this.colIdx.get(BOMField.CHILDNUMERATOR.getName())] = tinyRow[2];
			values[this.colIdx.get(BOMField.CHILDDENOMINATOR.getName())] = tinyRow[3];
			values[this.colIdx.get(BOMField.CHILDQTY.getName())] = tinyRow[4];
			values[this.colIdx.get(BOMField.CHILDMATERIAL.getName())] = tinyRow[5];
			values[this.colIdx.get(BOMField.CHILDTYPE.getName())] = tinyRow[6];
			values[this.colIdx.get(BOMField.__SUPER_BOMID__.getName())] = tinyRow[7];
			values[this.colIdx.get(BOMField.BOMID.getName())] = tinyRow[8];
			values[this.colIdx.get(BOMField.CONFIGUREDCODE.getName())] = tinyRow[9];
			values[this.colIdx.get(BOMField.MATERIAL.getName())] = tinyRow[10];
			values[this.colIdx.get(BOMField.ENTRYID.getName())] = tinyRow[11];
			Map<String, Object> updates = this.tinyRowUpdates.get(srcRowIdx);
			if (updates != null) {
				Object[] ref = values;
				updates.forEach((k, v) -> {
					ref[colIdx.get(k)] = v;
				});
			}
		}
		return new RowData(srcDatas, getColIdx(), values, srcRowIdx, ResType.BOM);
	}

	@Override
	public List<RowData> fetchRow(Collection<Integer> rows) {
		List<RowData> datas = new ArrayList<>(rows.size());
		Iterator<Integer> iter = rows.iterator();
		while (iter.hasNext()) {
			datas.add(fetchRow(iter.next()));
		}
		return datas;
	}

	@Override
	public Object getValue(String colLabel, int rowIdx) {
		Integer idx = this.colIdx.get(colLabel);
		if (idx == null) {
			return null;
		}
		if (this.isZipRow(rowIdx)) {
			RowData row = this.fetchRow(rowIdx);
			return row.get(idx.intValue());
		}
		return this.srcDatas.getDatas().get(rowIdx)[idx.intValue()];
	}

	@Override
	public void updateValue(String colLabel, Integer rowIdx, Object newVal) {
		Object old;
		if (isZipRow(rowIdx.intValue())) {
			Object[] tinyRow = this.srcDatas.getDatas().get(rowIdx);
			int idx = getZipRowColIdx(colLabel);
			if (idx > 0) {
				old = tinyRow[idx];
				tinyRow[idx] = newVal;
			} else {
				Map<String, Object> updates = this.tinyRowUpdates.getOrDefault(rowIdx, new HashMap<>(4));
				if (!updates.containsKey(colLabel)) {
					RowData bomData = fetchRow(rowIdx);
					old = bomData.getValue(colLabel);
					if (!Objects.equals(old, newVal)) {
						updates.put(colLabel, newVal);
						this.tinyRowUpdates.put(rowIdx, updates);
					}
				} else {
					old = updates.put(colLabel, newVal);
				}
			}
		} else {
			Integer col = this.colIdx.get(colLabel);
			old = this.srcDatas.getDatas().get(rowIdx)[col];
			this.srcDatas.getDatas().updateValue(rowIdx, col, newVal);
		}
		ColumnDatas column = this.index.get(colLabel);
		if (column != null) {
			column.remove(old, rowIdx);
			column.put((Comparable)newVal, rowIdx);
		}
	}

    @Override
    protected boolean isValidDate(CalEnv runParam, Object[] rowData){
		return super.isValidDate(runParam, rowData);
    }


	@Override
	public void clear() {
		super.clear();
		if (superBomDatas != null) {
			superBomDatas.getDatas().clear();
		}
		if (entryId2SuperBom != null) {
			entryId2SuperBom.clear();
		}
		this.alreadyDynamicRestoreBOMMaterial.clear();
		this.tinyRowUpdates.clear();
	}


	public boolean isInReplaceGroup(String mId) {
		return mergeGroups.containsKey(mId);
	}

	public boolean isDependReplaceGroup(String mId) {
		return dependMergeGroups.containsKey(mId) && !origMergeGroups.containsKey(mId);
	}

	public boolean isSendedByReplaceGroup(String mId) {
		return this.sended.contains(mId);
	}

	public Set<String> getReplaceGroupAndTagSended(String mId) {
		Set<String> ids = mergeGroups.get(mId);
		this.sended.addAll(ids);
		return ids;
	}

	public void addMergeGroup(Collection<Set<String>> groups) {
		for (Set<String> group: groups) {
			for (String mId : group) {
				mergeGroups.put(mId, group);
			}
		}
	}

	@Override
	protected boolean setDefaultData(Object[] rowData) {
		int idx = this.getColIdx().get(BOMField.ISCOPDATA.getName());
		if (1 == MRPUtil.convert(rowData[idx], 0)) {
			idx = this.getColIdx().get(BOMField.CHILDMATERIAL.getName());
			if (MRPUtil.convert(rowData[idx], 0L) <= 0) {
				return false;
			}
			idx = this.getColIdx().get(BOMField.CHILDTYPE.getName());
			rowData[idx] = "";
			idx = this.getColIdx().get(BOMField.CHILDAMTTYPE.getName());
			rowData[idx] = "";
		}
		return super.setDefaultData(rowData);
	}

	@Override
	protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
		int idx = this.getColIdx().get(BOMField.CHILDTYPE.getName());
		String childType = MRPUtil.convert(row[idx], "");
		
		if("".equals(childType) && BOMField.CHILDMATERIAL.getName().equals(notNullCol)) {
			return true;
		} else {
			return super.isIgnoreNullValue(notNullCol, row);
		}
	}

	public Set<String> getAlreadyDynamicRestoreBOMMaterial() {
		return alreadyDynamicRestoreBOMMaterial;
	}

	public int zipFill(Object[] row, int origIdx) {
		int rowIdx = this.srcDatas.getDatas().size();
		for (Entry<String, Integer> entry : this.colIdx.entrySet()) {
			if (index.containsKey(entry.getKey())) {
				index.get(entry.getKey()).put((Comparable)row[this.colIdx.get(entry.getKey())], rowIdx);
			}
		}
		if (origIdx == -1) {
			this.srcDatas.getDatas().add(row);
		} else {
			Object[] tinyRow = new Object[] {
					origIdx,
					row[colIdx.get(BOMField.ENTRYCONFIGUREDCODE.getName())],
					row[colIdx.get(BOMField.CHILDNUMERATOR.getName())],
					row[colIdx.get(BOMField.CHILDDENOMINATOR.getName())],
					row[colIdx.get(BOMField.CHILDQTY.getName())],
					row[colIdx.get(BOMField.CHILDMATERIAL.getName())],
					row[colIdx.get(BOMField.CHILDTYPE.getName())],
					row[colIdx.get(BOMField.__SUPER_BOMID__.getName())],
					row[colIdx.get(BOMField.BOMID.getName())],
					row[colIdx.get(BOMField.CONFIGUREDCODE.getName())],
					row[colIdx.get(BOMField.MATERIAL.getName())],
					row[colIdx.get(BOMField.ENTRYID.getName())]
			};
			this.srcDatas.getDatas().add(tinyRow);
		}
		return this.srcDatas.getDatas().size() - 1;
	}

	public boolean isZipRow(int rowIdx) {
		Object[] row = this.srcDatas.getDatas().get(rowIdx);
		return isZipRow(row);
	}

	private boolean isZipRow(Object[] row) {
		return row.length < 30;
	}

	private int getZipRowColIdx(String colLabel) {
		int idx = -1;
		if (BOMField.ENTRYCONFIGUREDCODE.getName().equals(colLabel)) {
			idx = 1;
		} else if (BOMField.CHILDNUMERATOR.getName().equals(colLabel)) {
			idx = 2;
		} else if (BOMField.CHILDDENOMINATOR.getName().equals(colLabel)) {
			idx = 3;
		} else if (BOMField.CHILDQTY.getName().equals(colLabel)) {
			idx = 4;
		} else if (BOMField.CHILDMATERIAL.getName().equals(colLabel)) {
			idx = 5;
		} else if (BOMField.CHILDTYPE.getName().equals(colLabel)) {
			idx = 6;
		} else if (BOMField.__SUPER_BOMID__.getName().equals(colLabel)) {
			idx = 7;
		} else if (BOMField.BOMID.getName().equals(colLabel)) {
			idx = 8;
		} else if (BOMField.CONFIGUREDCODE.getName().equals(colLabel)) {
			idx = 9;
		} else if (BOMField.MATERIAL.getName().equals(colLabel)) {
			idx = 10;
		} else if (BOMField.ENTRYID.getName().equals(colLabel)) {
			idx = 11;
		}
		return idx;
	}
}
