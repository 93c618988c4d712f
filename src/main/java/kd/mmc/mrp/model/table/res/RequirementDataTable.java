package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class RequirementDataTable extends AbstractResModelDataTable implements Serializable{

	private static final Log logger = LogFactory.getLog(RequirementDataTable.class);

	private static final long serialVersionUID = 1L;


	private StringBuilder buffer = new StringBuilder();
	private int llc = 0;
	private HashMap<String, SafeInvRequire> latestSafeInvRequires = new HashMap<>();
	private List<Object[]> safeInvs;
	private HashSet<Integer> lockRows = new HashSet<>();
	private int lockPos = 0;
	private Map<String,Long> selectDatas = new HashMap<>();
	private Map<String,Map<Long,BigDecimal>> mid2billQtyRatio = new HashMap<>(2);
	private Map<String,Set<String>> bill2billEntrys = new HashMap<>(2);

	public Map<String, Set<String>> getBill2billEntrys() {
		return bill2billEntrys;
	}

	public RequirementDataTable(CalEnv runParam,Set<String> indexCols) {
		super(runParam,indexCols);
		this.filterKeyName = MultiThreadCacheKey.KEY_REQUIRE_FILTER; //多线程
		this.index.put(RequireField.__PRIORITY_LEVEL__.name(), new ColumnDatas());
	}

	public void setLLC(int llc) {
		this.llc = llc;
	}

	@Override
	public String getLogo(Object[] row) {
		RequireField billNumberField = RequireField.BILLNUMBER;
		Object value = row[getColIdx().get(billNumberField.getName())];
		Object seq = row[getColIdx().get(RequireField.BILLENTRYSEQ.getName())];
		Object material = row[getColIdx().get(DefaultField.RequireField.MATERIAL.getName())];
		String name = value == null ? null : String.format(
				ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-", "RequirementDataTable_0", "mmc-mrp-mservice", new Object[0]), value.toString(), seq == null ? 0 : seq);
		if (name == null) {
			value = row[getColIdx().get(RequireField.BILLID.getName())];
			name = value == null ? null : String.format(ResManager.loadKDString("单据ID(%s)-", "RequirementDataTable_1", "mmc-mrp-mservice", new Object[0]), value.toString());
		}
		if (material != null) {
			MtPlanInfoModel planInfoModel = this.runParam.getService(MtPlanInfoModel.class);
			String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
			String number = mData[0];
			name = name + String.format(ResManager.loadKDString("物料编码(%s)-", "RequirementDataTable_2", "mmc-mrp-mservice", new Object[0]), number);
		}
		return name;
	}

	@Override
	public String getAlias4Name(String name) {
		String alias = RequireField.getAlias4Name(name);
		if (alias == null) {
			alias = name;
		}
		return alias;
	}

	@Override
	protected void afterFillRow(Object[] row, String modelId,
			String resDataName, String resDataId) {
		row[getColIdx().get(RequireField.__REAL_QUATA__.getName())] = BigDecimal.ZERO;
		row[getColIdx().get(RequireField.__SUPPLY_QTY__.getName())] = BigDecimal.ZERO;
		row[getColIdx().get(RequireField.__INV_PO_QTY__.getName())] = BigDecimal.ZERO;

		if(row[getColIdx().get(CommonField.__MODEL_ID__.name())] == null){
			row[getColIdx().get(CommonField.__MODEL_ID__.name())] = resDataId;
		}
		if(row[getColIdx().get(CommonField.__MODEL_NUMBER__.name())] == null){
			row[getColIdx().get(CommonField.__MODEL_NUMBER__.name())] = resDataName;
		}
		// note 一开始构建优先级信息
		if(row[getColIdx().get(RequireField.__PRIORITY_LEVEL__.getName())] == null) {
			row[getColIdx().get(RequireField.__PRIORITY_LEVEL__.getName())] = 0;
		}

		// note 设置需求单据数据实体ID
		if (StringUtils.isNotBlank(modelId)) {
			row[getColIdx().get(RequireField.BILL_ENTITY.getName())] = modelId;
		}
		// note 复制一个"原始需求日期"字段
		row[getColIdx().get(RequireField.__ORIGIN_DEMAND_DATE__.getName())] = row[getColIdx().get(RequireField.DATE.getName())];
		Integer idx = getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName());
		String dataOrg = String.valueOf(row[idx.intValue()]);

		PlanModel planModel = this.runParam.getService(PlanModel.class);

		row[getColIdx().get(RequireField.QTY.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(RequireField.QTY.getName())]);
		if(row[getColIdx().get(RequireField.CONFIGUREDCODE.getName())] == null){
			row[getColIdx().get(RequireField.CONFIGUREDCODE.getName())] = 0L;
		}
		if(row[getColIdx().get(RequireField.TRACKNUMBER.getName())] == null){
			row[getColIdx().get(RequireField.TRACKNUMBER.getName())] = 0L;
		}
		row[getColIdx().get(RequireField.INV_IS_TRACK_MATCH.getName())] = true;
		buildReuireSourceNumber(row);
	}

	@Override
	protected Object[][] splitRow(Object[] row) {
		return super.splitRow(row);
	}

	@Override
	public StringBuilder fill(List<String> cols,
			List<Object[]> rows, String modelId,
			String resDataId, String resDataName, String modelName) {
		RunLogModel runLogModel = this.runParam.getService(RunLogModel.class);
		PlanModel planModel = this.runParam.getService(PlanModel.class);
		String jsonStr = MRPCacheManager.getInst().getSubData(this.runParam,"selectbills",MRPRuntimeConsts.getSelectBillDataKey(this.runParam.getMRPContextId(), resDataId));
		if(jsonStr != null) {
			List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
			list.forEach(obj -> {
				String key = String.valueOf(obj[0]) +"\u0001"+ String.valueOf(obj[1]);
				if(!obj[3].equals(0)) {
					if(obj[3] instanceof Integer) {
						this.selectDatas.put(key, ((Integer)obj[3]).longValue());
					}else {
						this.selectDatas.put(key, (Long)obj[3]);
					}
				}
			});
		}
		StringBuilder ret = super.fill(cols, rows, modelId, resDataId, resDataName,
				modelName);
		if(this.safeInvs == null){
			return ret;
		}
		if("1".equals(this.runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-safeInvs-require-fill, size: %s",safeInvs.size()));
		}
		for(Object[] rowData : safeInvs){
			if("1".equals(this.runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mrprunner-safeInvs-data: %s",new RequireRowData(srcDatas,0 ,colIdx,rowData).toString()));
			}
			Integer idx = getColIdx().get(RequireField.SUPPLYORGUNIT.getName());
			Object val = rowData[idx.intValue()];
			String supplyStorageOrgUnitID = String.valueOf(val);
			idx = getColIdx().get(RequireField.DATE.getName());
			Date requireDate = MRPUtil.normalize(new Date((long) rowData[idx]));
			idx = getColIdx().get(RequireField.INVALIDDATE.getName());
			Date invalidDate = rowData[idx]==null?runLogModel.getPlanDate():MRPUtil.normalize(new Date((long) rowData[idx]));
			checkStorageRequire(requireDate,invalidDate,supplyStorageOrgUnitID,rowData);
		}
		if(planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG) {
			for(Object[] rowData : safeInvs){
				this.fill(new RowData(srcDatas,colIdx, rowData, -1, ResType.REQUIRE));
				afterFillRow(rowData, modelId, resDataName, resDataId);
			}
		}else {
			for(SafeInvRequire sr : latestSafeInvRequires.values()) {
				this.fill(new RowData(srcDatas,colIdx, sr.rowData, -1, ResType.REQUIRE));
				afterFillRow(sr.rowData, modelId, resDataName, resDataId);
			}
		}
		latestSafeInvRequires.clear();
		safeInvs.clear();
		safeInvs = null;
		return ret;
	}

	private Map<Long, BigDecimal> getSelectPlanBillQtyRatioMap(String product) {
		return this.mid2billQtyRatio.computeIfAbsent(product, s->{
			String cacheValue = MRPCacheManager.getInst().getData(this.runParam, MRPRuntimeConsts.getDependSupplyKey(this.runParam.getMRPContextId(), product));
			return cacheValue==null?new HashMap<>(0):JSON.parseObject(cacheValue, new TypeReference<Map<Long,BigDecimal>>() {},new Feature[0]);
		});
	}

	@Override
	protected boolean isValidDate(CalEnv runParam,Object[] rowData, String modelId, String resDataId) {
		PlanModel planModel = runParam.getService(PlanModel.class);
		RunLogModel runLogModel = runParam.getService(RunLogModel.class);
		CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
		RequireDataModel requireDataModel = runParam.getService(RequireDataModel.class);
		//note 需移除的历史计划单据不纳入运算
		if(MRPUtil.isRemoveHisBill(runParam, MRPUtil.convert(rowData[getColIdx().get(RequireField.BILLID.getName())], 0L), modelId, this.llc)){
			return false;
		}
		Integer isDependIdx = getColIdx().get(RequireField.ISDEPENDENT.getName());
		boolean isToDependRequire = MRPUtil.convert(rowData[isDependIdx],false);
		//启用获取未展开但勾选的计划订单时
		if(cacheDatas.isSelectBillPlan() && isToDependRequire && StringUtils.isNotBlank(resDataId)){
			//计算范围内的计划订单中，那些未展开的计划订单勾选时，才应当把其需求纳入运算范围
			Set<String> dependDataSourceIds = cacheDatas.getDependDataSourceIds();
			if(dependDataSourceIds.contains(resDataId)){
				//按勾选计划订单的数量比例调整需求数量
				Integer productIdx = getColIdx().get(RequireField.PRODUCT.getName());
				boolean isRemove = true;
				if(productIdx != null){
					String product = String.valueOf(rowData[productIdx]);
					Map<Long, BigDecimal> billQtyRatioMap = getSelectPlanBillQtyRatioMap(product);
					if(billQtyRatioMap != null && !billQtyRatioMap.isEmpty()){
						Long supplybillid = MRPUtil.convert(rowData[getColIdx().get(RequireField.SUPPLYBILLID.getName())], 0L);
						BigDecimal billRatio = billQtyRatioMap.get(supplybillid);
						if(billRatio != null){
							BigDecimal qty = MRPUtil.convert(rowData[getColIdx().get(RequireField.QTY.getName())], BigDecimal.ZERO);
							rowData[getColIdx().get(RequireField.QTY.getName())] = MRPUtil.multiply(qty, billRatio);
							isRemove = false;
						}
					}
				}
				Long id = MRPUtil.convert(rowData[getColIdx().get(RequireField.BILLID.getName())], 0L);
				Long entryId = MRPUtil.convert(rowData[getColIdx().get(RequireField.BILLENTRYID.getName())], 0L);
				if(isRemove && !cacheDatas.isSelectBillRequire(resDataId, id, entryId)){
					return false;
				}
			}else{
				rowData[isDependIdx] = 0;
			}
		}
		Long planscope = runLogModel.getRunLogPlanScope();
		if("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-safeInvs-require-init, rowdata: %s",new RequireRowData(srcDatas,0,colIdx,rowData).toString()));
		}
		Integer idx = getColIdx().get(RequireField.DATE.getName());
		Date requireDate = MRPUtil.normalize(new Date(MRPUtil.convert(rowData[idx], 0L)));
		rowData[idx] =requireDate.getTime();
		if(rowData[getColIdx().get(RequireField.TOP_REQUIRE_DATE.getName())] == null) {
			rowData[getColIdx().get(RequireField.TOP_REQUIRE_DATE.getName())] =requireDate.getTime();
		}

		if( MRPUtil.convert(rowData[getColIdx().get(RequireField.ISSTOCK.getName())], Boolean.FALSE)) {
			boolean issafestock = (boolean) planModel.getPlanDataByParam("issafestock", true);
			if(!issafestock) {
				rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("计划方案未开启考虑安全库存，动态安全库存被排除。","RequirementDataTable_9","mmc-mrp-mservice");
				return planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
			if ("REQUIRE_ADJUST".equals(runParam.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
				//note 安全件不必加入请求列表
				return true;
			}
			if(this.safeInvs == null) {
				this.safeInvs = new ArrayList<>();
			}
			this.safeInvs.add(rowData);
			return false;
		}
		idx = getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName());
		String productStorageOrgUnitID = String.valueOf(rowData[idx.intValue()]);
		idx = getColIdx().get(RequireField.SUPPLYORGUNIT.getName());
		Object val = rowData[idx.intValue()];
		String supplyStorageOrgUnitID = String.valueOf(val);
		if(DynamicObjDataUtil.isNullStringOr0Long(supplyStorageOrgUnitID)){
			if(!planModel.getRequirorgs().contains(productStorageOrgUnitID)){
				rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求组织超出计算范围。", "RequirementDataTable_3", "mmc-mrp-mservice");
				return planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
			supplyStorageOrgUnitID = productStorageOrgUnitID;
		}else if(!planModel.getRequirorgs().contains(supplyStorageOrgUnitID)){
			rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
			rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的供应组织超出计算范围。", "RequirementDataTable_4", "mmc-mrp-mservice");
			return planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		MRPWorkCalendarManager manager = runParam.dateManager();
		OrgBasedCalendarModel sOcm = manager.get(supplyStorageOrgUnitID,productStorageOrgUnitID);
		int dayseq = sOcm.getWorkDaySeq(requireDate);
		Date startDate = manager.getBeginDateRequire(supplyStorageOrgUnitID,productStorageOrgUnitID);
		Date endDate = manager.getEndDateOutLook(supplyStorageOrgUnitID,productStorageOrgUnitID);
		int startseq = sOcm.getWorkDaySeq(startDate);
		int endseq = sOcm.getWorkDaySeq(endDate);
		boolean ret = startseq <= dayseq && endseq >= dayseq;
		if(!ret){
			rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "84";
			rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求时间超出计划日历计算范围。", "RequirementDataTable_5", "mmc-mrp-mservice");
			return planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		Integer planOutLook = planModel.getPlanOutLook();
		if(dayseq > (manager.getPlanDatePeriod(supplyStorageOrgUnitID,productStorageOrgUnitID)+planOutLook)){
			rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "84";
			rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求时间超出展望期计算范围。", "RequirementDataTable_6", "mmc-mrp-mservice");
			return planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		if(!selectDatas.isEmpty()){
			Integer billIdIdx = getColIdx().get(RequireField.BILLID.getName());
			Integer billEntryIdIdx = getColIdx().get(RequireField.BILLENTRYID.getName());
			String id = MRPUtil.convert(rowData[billIdIdx],"0");
			String entryId = MRPUtil.convert(rowData[billEntryIdIdx],"0");
			idx = getColIdx().get(RequireField.DATE.getName());
			if(selectDatas.containsKey(id+"\u0001"+entryId)) {
				rowData[idx] = selectDatas.get(id+"\u0001"+entryId);
			}
		}

		SupplyStruct ss = planModel.getPriorityRelations().get(supplyStorageOrgUnitID);
		if(planscope > 0L && ss != null && !planscope.equals(ss.getPlanScope())) {
			rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
			rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求组织超出计算范围。", "RequirementDataTable_3", "mmc-mrp-mservice");
			return planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		Long materialId = MRPUtil.convert(rowData[getColIdx().get(RequireField.MATERIAL.getName())], 0L);
		Long dataOrg = MRPUtil.convert(rowData[getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName())], 0L);
		Long supplyOrg = MRPUtil.convert(rowData[getColIdx().get(RequireField.SUPPLYORGUNIT.getName())], 0L);
		if(supplyOrg > 0L && !supplyOrg.equals(dataOrg)) {
			dataOrg = supplyOrg;
		}
		String exp = MRPUtil.convert(rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())], "");
		if(cacheDatas.isSelectMaterialPlan4PlanScope() && !MRPUtil.hasException(exp)) {
			Set<String> cacheValue = cacheDatas.getSelectMaterialPlanScope(runParam, dataOrg.toString(), materialId.toString());
			if(cacheValue == null) {
				rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求组织超出计算范围。", "RequirementDataTable_3", "mmc-mrp-mservice");
				return planModel.getOORDataResolveStrategy()==OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
		}

		if(requireDataModel.isIs_single_calc()) {
			idx = getColIdx().get(RequireField.__IS_EXPANDABLE__.getName());
			rowData[idx] = false;
		}

		if(cacheDatas.isSelectBillPlan() && !MRPUtil.convert(rowData[getColIdx().get(RequireField.__ISDEPENDENT__.getName())],Boolean.FALSE)) {
			Long billId = MRPUtil.convert(rowData[getColIdx().get(RequireField.BILLID.getName())], 0L);
			Long billEntryId = MRPUtil.convert(rowData[getColIdx().get(RequireField.BILLENTRYID.getName())], 0L);
			Set<String> entrys = this.getBill2billEntrys().computeIfAbsent(billId.toString(), k->new HashSet<>(2));
			if(billEntryId <= 0L) {
				entrys.add("");
				entrys.add("0");
			}else {
				entrys.add(billEntryId.toString());
			}
		}

		return true;
	}

	private void buildReuireSourceNumber(Object[] rowData) {
		if(rowData[getColIdx().get(RequireField.__REQUIRE_SOURCE__.getName())] != null) {
			//note 该部分数据不需要处理
			return;
		}
		String rt = String.valueOf(rowData[getColIdx().get(RequireField.REQUIRETYPE.getName())]);
		Long ts = (Long) rowData[getColIdx().get(RequireField.DATE.getName())];
		Date date = new Date(ts);
		String dateStr = MRPUtil.createSimpleDateFormat().format(date);
		buffer.setLength(0);
		if("ORDER".equals(rt)) {
			if(rowData[getColIdx().get(RequireField.BILLNUMBER.getName())] != null) {
				buffer.append(rowData[getColIdx().get(RequireField.BILLNUMBER.getName())]);
			}else {
				buffer.append(ResManager.loadKDString("未设置","RequirementDataTable_7","mmc-mrp-mservice"));
			}
			appendValue(rowData, RequireField.BILLENTRYSEQ, buffer);
		}
		if("SOP".equals(rt)) {
			buffer.append("SOP");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if("ID".equals(rt)) {
			buffer.append("ID");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if("SS".equals(rt)) {
			buffer.append("SS");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if("OH".equals(rt)) {
			buffer.append("OH");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if("WIP".equals(rt)) {
			buffer.append("WIP");
			appendValue(rowData, RequireField.BILLNUMBER, buffer);
			appendValue(rowData,RequireField.PRODUCTORGNUMBER,buffer);
		}
		if(buffer.length() == 0) {
			return;
		}
		buffer.append("_");
		buffer.append(dateStr);
		buffer.append("_");
		buffer.append(this.size());

		rowData[getColIdx().get(RequireField.__REQUIRE_SOURCE__.getName())] =
				buffer.toString();
	}

	private void appendValue(Object[] require,DefaultField.RequireField field,StringBuilder buffer) {
		buffer.append("_");
		if(require[getColIdx().get(field.getName())] != null) {
			buffer.append(require[getColIdx().get(field.getName())]);
		}else {
			buffer.append(ResManager.loadKDString("未设置", "RequirementDataTable_7", "mmc-mrp-mservice"));
		}
	}
	@Override
	public Integer size() {
		return super.size();
	}
	@Override
	public RequireRowData fetchRow(int rowIdx) {
		return new RequireRowData(
        		srcDatas,
                rowIdx,
                getColIdx(),
                getSrcDatas().getDatas().get(rowIdx));
	}
	@Override
	public List<RequireRowData> fetchRow(Collection<Integer> rows){
		List<RequireRowData> datas = new ArrayList<>(rows.size());
    	for(Integer next : rows){
    		 datas.add(new RequireRowData(
    	                srcDatas,
    	                next,
    	                getColIdx(),
    	                getSrcDatas().getDatas().get(next)));
    	}
    	return datas;
	}
	@Override
	public void clear() {
		super.clear();
		this.latestSafeInvRequires.clear();
		this.lockRows.clear();
		this.lockPos = 0;
		this.mid2billQtyRatio.clear();
	}

	@Override
	public Object getValue(String colLabel, int rowIdx) {
		return super.getValue(colLabel, rowIdx);
	}

	@Override
	public synchronized int fill(RowData data) {
		Object[] row = data.getValues();
		int rowIdx = super.getSrcDatas().getDatas().size();

		for (Map.Entry<String, Integer> entry : super.getColIdx().entrySet()) {
			if (super.index.containsKey(entry.getKey())) {
				ColumnDatas colDatas = super.index.get(entry.getKey());
				colDatas.put((Comparable) row[super.getColIdx().get(entry.getKey()).intValue()], rowIdx);
			}
		}
		super.getSrcDatas().getDatas().add(row);
		return super.getSrcDatas().getDatas().size() - 1;
	}

	@Override
	public ColumnDatas getCol(String colLabel) {
		ColumnDatas col = super.getCol(colLabel);
		col.setRemovedRows(this.lockRows);
		return col;
	}

	public void lockAll(){
		for(int i=this.lockPos;i<getSrcDatas().getDatas().size();i++){
			this.lockRows.add(i);
		}
		this.lockPos = getSrcDatas().getDatas().size();
	}
	public void lock(Integer rowIdx) {
		this.lockRows.add(rowIdx);
	}

    public boolean isLock(Integer rowIdx){
        if(this.lockRows.contains(rowIdx)){
            return true;
        }
        return false;
    }

    public boolean  noLock(){
		return this.lockRows.isEmpty();
	}

	private void checkStorageRequire(Date requireDate,Date invalidDate,String supplyStorageOrgUnitID,Object[] rowData){
		RunLogModel runLogModel = this.runParam.getService(RunLogModel.class);
		SafeInvRequire sr = latestSafeInvRequires.get(supplyStorageOrgUnitID);
		if(sr == null){
			 sr = new SafeInvRequire();
			 sr.rowData = rowData;
			if(requireDate.compareTo(runLogModel.getPlanDate()) <= 0 && invalidDate.compareTo(runLogModel.getPlanDate()) >= 0){
				sr.distance = 0;
			}else{
				sr.distance = Math.abs((int)((runLogModel.getPlanDate().getTime() - requireDate.getTime())/MRPRuntimeConsts.ONE_DAY_MILLISECONDS));
			}
			latestSafeInvRequires.put(supplyStorageOrgUnitID, sr);
		}else{
			int distance = -1;
			if(requireDate.compareTo(runLogModel.getPlanDate()) <= 0 && invalidDate.compareTo(runLogModel.getPlanDate()) >= 0){
				distance = 0;
			}else{
				distance = Math.abs((int)((runLogModel.getPlanDate().getTime() - requireDate.getTime())/MRPRuntimeConsts.ONE_DAY_MILLISECONDS));
			}
			 if(sr.distance > distance){
					sr.rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
					sr.rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("安全库存时间范围无效，需求被排除。","RequirementDataTable_8","mmc-mrp-mservice");
					sr.rowData = rowData;
					sr.distance = distance;
			 }else{
				 rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				 rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("安全库存时间范围无效，需求被排除。","RequirementDataTable_8","mmc-mrp-mservice");
			 }
		}
	}
}
