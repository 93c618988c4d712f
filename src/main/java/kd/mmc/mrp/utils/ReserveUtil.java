package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class ReserveUtil {

	public static final String NetChangeRecordEntity = "msplan_net_change_record";
	public static final String MSMOD_RESERVE_RECORD = "msmod_reserve_record";
	private static final String algoKey = "ReserveUtil";
	public static final String REDIS_RESERVE_RECORD = "reserve_record";
	public static final String REDIS_RESERVE_PO_REMOVE = "reserve_record_po_removee";
	public static final String MrpNetChangeDetailEntity = "mrp_net_change_detail";
	private static final String selectFields = "id,bill_obj,bill_no,bill_id,billentry_id,billentry_seq,bal_obj,bal_id,s_billnum,bal_entryid,s_entryseq,s_materiel,base_qty,isweak";
	private volatile static Map<String, Integer> reserveColIndex = null;
	
	public static void reserveRemoveByBillId(Collection<Long> bills, String runLog) {
		Set<Long> recordIds = new HashSet<Long>(bills.size());
		QFilter fs = new QFilter("bill_id", QCP.in, bills);
		fs.or(new QFilter("bal_id", QCP.in, bills));
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, NetChangeRecordEntity, "id", new QFilter[] {fs}, null);
		try {
			for (Row row : dataSet) {
				recordIds.add(row.getLong("id"));
			}
		} finally {
			dataSet.close();
		}
		reserveRemove(recordIds, runLog);
	}
	
	public static void reserveRemove(Collection<Long> recordIds, String runLog) {
		if (recordIds.isEmpty()) {
			return;
		}
		
		QFilter filter = new QFilter("id", QCP.in, recordIds);
		TXHandle tx = TX.requiresNew("netChangeRemove");
		try {
			//先记录释放明细
			releaseReserveRecord(recordIds, runLog);
			removeReserveRecordByRecordId(new ArrayList<>(recordIds));
			
			//删除净变更记录
			DeleteServiceHelper.delete(NetChangeRecordEntity, filter.toArray());
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		}finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	public static void removeReserveRecordByRecordId(List<Object> ids) {
		DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "removeReserveRecordByRecordId",
				new Object[] { ids });
	}

	public static void releaseReserveRecord(Collection<Long> recordIds, String runLog) {
		QFilter filter = new QFilter("id", QCP.in, recordIds);
		//先查找并插入到mrp_net_change_detail
		String select = "id as record_id,s_materiel,bill_obj,r_sale_org,bill_no,bill_id,r_biz_date,r_biz_date as s_biz_date,billentry_id,"
				+ "billentry_seq,ori_qty,base_qty,base_qty as req_qty,s_baseunit,s_org,"
				+ "bal_obj,bal_id,s_billnum,bal_entryid,s_entryseq,isweak";
		List<DynamicObject> mrpSaves = new ArrayList<DynamicObject>(recordIds.size());
		Date date = new Date();
		
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(MrpNetChangeDetailEntity);
		DataSet dataSet = QueryServiceHelper.queryDataSet("reserveRemove", NetChangeRecordEntity, select, 
				new QFilter[] {filter}, null);
		try {
			RowMeta rowMeta = dataSet.getRowMeta();
			Field[] fields = rowMeta.getFields();

			for (Row row : dataSet) {
				DynamicObject reserveDetail = (DynamicObject) dataEntityType.createInstance();
				for (int i = 0; i < fields.length; i++) {
					Object value = row.get(i);
					String property = fields[i].getAlias();
					setDynamicObjValue(reserveDetail, dataEntityType, property, value);
				}
				reserveDetail.set("runlog", runLog);
				reserveDetail.set("type", "0");
				reserveDetail.set("createtime", date);
				mrpSaves.add(reserveDetail);
			}
		} finally {
			dataSet.close();
		}
		
		if (!mrpSaves.isEmpty()) {
			SaveServiceHelper.save(mrpSaves.toArray(new DynamicObject[0]));
		}
	}
	
	public static void createReserveRecord(Collection<DynamicObject> records) {
		DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "createReserveRecord",
				new Object[] { records });
	}
	
	public static int createReserveRecord(IMRPEnvProvider ctx, List<Map<String, Object>> params, Set<String> removePlanOrders) {
		int size = params.size();
		if (params.isEmpty()) {
			return 0;
		}
		
		Date date = new Date();
		
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(NetChangeRecordEntity);
		MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType(MrpNetChangeDetailEntity);
		List<DynamicObject> records = new ArrayList<DynamicObject>(size);
		List<DynamicObject> reserveDetails = new ArrayList<DynamicObject> (size);
		long[] ids = ID.genLongIds(size);
		
		LinkedHashMap<String, LinkedHashMap<String, BigDecimal>> ocpWeak = new LinkedHashMap<String, LinkedHashMap<String, BigDecimal>>();
		LinkedHashMap<String, LinkedHashMap<String, List<ReserveReplaceData>>> reserveReplaceDataMap = new LinkedHashMap<String, LinkedHashMap<String, List<ReserveReplaceData>>>();
		for (int i = 0; i < size; i++) {
			Map<String, Object> param = params.get(i);
			String billKey = String.format("%s-%s", param.get("bill_obj"), param.get("bill_id"));
			if (removePlanOrders.contains(billKey)) {
				changeReserveRecordRBill(param);
			}
			long id = ids[i];
			
			DynamicObject bill = (DynamicObject) dataEntityType.createInstance();
			DynamicObject reserveDetail = (DynamicObject) detailEntityType.createInstance();
			for (Entry<String, Object> entry : param.entrySet()) {
				setDynamicObjValue(bill, dataEntityType, entry.getKey(), entry.getValue());
				setDynamicObjValue(reserveDetail, detailEntityType, entry.getKey(), entry.getValue());
			}
			//记录id
			bill.set("id", id);
			records.add(bill);
			
			Object weakQty = param.get("ocp_weak_qty");
			if (weakQty != null) {
				String supBillKey = String.format("%s-%s", param.get("bal_id"), param.get("bal_entryid"));
				String reqBillKey = String.format("%s-%s", param.get("bill_id"), param.get("billentry_id"));
				LinkedHashMap<String, BigDecimal> req2weak = ocpWeak.computeIfAbsent(supBillKey, k -> new LinkedHashMap<String, BigDecimal>());
				BigDecimal qty = req2weak.getOrDefault(reqBillKey, BigDecimal.ZERO);
				qty = qty.add(MRPUtil.toBigDecimal(weakQty));
				req2weak.put(reqBillKey, qty);
				
				//缓存当前行数据
				ReserveReplaceData reserveReplaceData = new ReserveReplaceData(bill, reserveDetail, MRPUtil.toBigDecimal(weakQty));
				LinkedHashMap<String, List<ReserveReplaceData>> req2replace = reserveReplaceDataMap.computeIfAbsent(supBillKey, k -> new LinkedHashMap<>());
				List<ReserveReplaceData> replaceDataList = req2replace.computeIfAbsent(reqBillKey, k -> new ArrayList<ReserveReplaceData>(2));
				replaceDataList.add(reserveReplaceData);
			}
      
			reserveDetail.set("record_id", id);
			reserveDetail.set("req_qty", reserveDetail.get("base_qty"));
			reserveDetail.set("type", "1");
			reserveDetail.set("createtime", date);
			reserveDetail.set("runlog", ctx.getRunLogNumber());
			reserveDetails.add(reserveDetail);
		}
		
		//id-nowqty
		Map<Long, BigDecimal> updateRecordIds = new HashMap<Long, BigDecimal>(2);
		if (!ocpWeak.isEmpty()) {
			for (Entry<String, LinkedHashMap<String, BigDecimal>> entrySet : ocpWeak.entrySet()) {
				String supKey = entrySet.getKey();
				LinkedHashMap<String, BigDecimal> req2weak = entrySet.getValue();
				String[] strs = supKey.split("-");
				Long bal_id = Long.parseLong(strs[0]);
				Long bal_entryid = Long.parseLong(strs[1]);
				QFilter qFilter = new QFilter("bal_id", QCP.equals, bal_id);
				qFilter.and(new QFilter("bal_entryid", QCP.equals, bal_entryid));
				//仅替换弱需求
				qFilter.and(new QFilter("isweak", QCP.equals, true));
				//仅替换有供应数量的记录行
				qFilter.and(new QFilter("base_qty", ">", 0));
				DynamicObjectCollection datas = QueryServiceHelper.query(NetChangeRecordEntity, 
						selectFields + ",priority", 
						new QFilter[] {qFilter}, "priority");
				if (datas.size() <= 0) {
					continue;
				}
				
				List<DynamicObject> list = new ArrayList<DynamicObject>(datas.size());
				LinkedHashMap<String, List<DynamicObject>> map = new LinkedHashMap<String, List<DynamicObject>>(datas.size());
				//按需求分组
				for (DynamicObject data : datas) {
					String reqKey = String.format("%s-%s", data.get("bill_id"), data.get("billentry_id"));
					List<DynamicObject> l = map.computeIfAbsent(reqKey, k -> new ArrayList<DynamicObject>(2));
					l.add(data);
					BigDecimal base_qty = data.getBigDecimal("base_qty");
					data.set("base_qty", base_qty);
				}
				
				for (Entry<String, List<DynamicObject>> entry : map.entrySet()) {
					String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(), String.format("%s\u0001%s", entry.getKey(), supKey));
					String cache = MRPCacheManager.getInst().getSubData(ctx, REDIS_RESERVE_RECORD, cacheKey);
					BigDecimal useWeakQty = cache == null ? BigDecimal.ZERO:new BigDecimal(cache);
					
					if (useWeakQty.compareTo(BigDecimal.ZERO) <= 0) {
						list.addAll(entry.getValue());
						continue;
					}
					for (DynamicObject data : entry.getValue()) {
						BigDecimal qty = data.getBigDecimal("base_qty");
						if (useWeakQty.compareTo(BigDecimal.ZERO) <= 0) {
							list.add(data);
							continue;
						}
						if (useWeakQty.compareTo(qty) >= 0) {
							useWeakQty = useWeakQty.subtract(qty);
							continue;
						}
						qty = qty.subtract(useWeakQty);
						data.set("base_qty", qty);
						useWeakQty = BigDecimal.ZERO;
						list.add(data);
					}
				}

				//按需求分配弱需求数量
				LinkedHashMap<String, List<ReserveReplaceData>> req2replace = reserveReplaceDataMap.getOrDefault(supKey, new LinkedHashMap<>(0));
				for (Entry<String, BigDecimal> entry : req2weak.entrySet()) {
					String billKey = entry.getKey();
					BigDecimal weakQty = entry.getValue();
					//当前替换同一个需求
					List<ReserveReplaceData> replaceDataList = req2replace.getOrDefault(billKey, new ArrayList<ReserveReplaceData>(0));
					Iterator<ReserveReplaceData> replaceIts = replaceDataList.listIterator();

					ReserveReplaceData next = null;
					Iterator<DynamicObject> its = list.listIterator();
					while (its.hasNext()) {
						DynamicObject data = its.next();
						String reqKey = String.format("%s-%s", data.get("bill_id"), data.get("billentry_id"));
						//跳过本需求自身的记录
						if (billKey.equalsIgnoreCase(reqKey)) {
							continue;
						}
						if (weakQty.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
						Long id = data.getLong("id");
						BigDecimal qty = data.getBigDecimal("base_qty");
						//当前能分配的数量
						BigDecimal newQty = qty;
						//本次分配给弱需求占用数量
						while (newQty.compareTo(BigDecimal.ZERO) > 0) {
							if (next == null && replaceIts.hasNext()) {
								next = replaceIts.next();
							} else if (next == null) {
								break;
							}
							BigDecimal ocpQty;
							if (next.ocpWeakQty.compareTo(newQty) >= 0) {
								next.ocpWeakQty = next.ocpWeakQty.subtract(newQty);
								ocpQty = newQty;
								newQty = BigDecimal.ZERO;
							} else {
								ocpQty = next.ocpWeakQty;
								newQty = newQty.subtract(next.ocpWeakQty);
								next.ocpWeakQty = BigDecimal.ZERO;
							}
							
							//记录本次挂接的预留行,同一笔记录修改多次，只要做累加即可
							ocpQty = ocpQty.add(next.getParent2ocpQty().getOrDefault(id, BigDecimal.ZERO));
							next.getParent2ocpQty().put(id, ocpQty);
							if (next.ocpWeakQty.compareTo(BigDecimal.ZERO) <= 0) {
								next = null;
							}
						}
						
						if (weakQty.compareTo(qty) < 0) {
							updateRecordIds.put(id, weakQty.add(updateRecordIds.getOrDefault(id, BigDecimal.ZERO)));
							data.set("base_qty", qty.subtract(weakQty));
							weakQty = BigDecimal.ZERO;
							break;
						}
						updateRecordIds.put(id, qty.add(updateRecordIds.getOrDefault(id, BigDecimal.ZERO)));
						weakQty = weakQty.subtract(qty);
						its.remove();
					}
					
					//处理预留
					handleReplaceReserveRecord(replaceDataList, records, reserveDetails, ctx.getRunLogNumber());
				}
			}
		}
		
		TXHandle tx = TX.requiresNew("createNetChangeRecord");
		try
		{
			if (!updateRecordIds.isEmpty()) {
				Map<Long, BigDecimal> updateReserveRecordIds = new HashMap<Long, BigDecimal>(updateRecordIds);
				updateRecords(updateRecordIds, NetChangeRecordEntity);
				updateRecords(updateReserveRecordIds, MSMOD_RESERVE_RECORD);
			}
			//调用服务宿主接口创建需求供应挂接关系
			createReserveRecord(netChangeRecord2ReserveRecord(records));
			//保存净需求变更表
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
			//保存变更明细
			SaveServiceHelper.save(reserveDetails.toArray(new DynamicObject[0]));
		}
		catch (Exception e)
		{
			tx.markRollback();
			throw e;
		}
		finally
		{
			if (tx != null)
			{
				tx.close();
			}
		}
		return records.size();
	}
	
	private static void updateRecords(Map<Long, BigDecimal> updateRecordIds, String entity) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
		QFilter qFilter = new QFilter("id", QCP.in, updateRecordIds.keySet());
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, "id, base_qty", new QFilter[] {qFilter}, null);
		try {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				BigDecimal subQty = updateRecordIds.getOrDefault(id, BigDecimal.ZERO);
				BigDecimal qty = row.getBigDecimal("base_qty");
				qty = qty.subtract(subQty);
				updateRecordIds.put(id, qty);
			}
		} finally {
			dataSet.close();
		}
		//更新当前记录
		String updateSql = String.format("update %s set f_qty = ?,f_base_qty = ? where fid = ?", dataEntityType.getAlias());
		List<Object[]> ps = new ArrayList<Object[]>(updateRecordIds.size());
		for (Entry<Long, BigDecimal> entry : updateRecordIds.entrySet()) {
			Long id = entry.getKey();
			BigDecimal qty = entry.getValue();
			ps.add(new Object[]{qty, qty, id});
		}
		if (!ps.isEmpty()) {
			DB.executeBatch(new DBRoute(dataEntityType.getDBRouteKey()), updateSql, ps);
		}
	}
	
	public static Collection<DynamicObject> netChangeRecord2ReserveRecord(Collection<DynamicObject> netRecords) {
		return netChangeRecord2ReserveRecord(netRecords, false);
	}
	
	public static Collection<DynamicObject> netChangeRecord2ReserveRecord(Collection<DynamicObject> netRecords, boolean noCheck) {
		List<DynamicObject> records = new ArrayList<DynamicObject>(netRecords.size());
		if (!netRecords.isEmpty()) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(MSMOD_RESERVE_RECORD);
			for (DynamicObject net : netRecords) {
				DynamicObject bill = (DynamicObject) dataEntityType.createInstance();
				for (IDataEntityProperty property : net.getDataEntityType().getProperties()) {
					setDynamicObjValueNoF7(bill, dataEntityType, property.getName(), net.get(property));
				}
				//需求来源类型
				bill.set("bill_source", "1");
				//供应来源类型
				bill.set("bal_source", "1");
				//是否事务级
				bill.set("reserveprctype", "0");
				bill.set("r_invorg", bill.get("r_sale_org"));
				
				boolean is_gen_reserve = MRPUtil.convert(net.get("isgenreserve"), Boolean.FALSE);
				
				if (!StringUtils.equalsIgnoreCase("im_inv_realbalance", bill.getString("bal_obj"))) {
					bill.set("ispredict", true);
				}
				
				if (noCheck || is_gen_reserve) {
					records.add(bill);
				}
			}
		}
		return records;
	}
	
	//处理预留
	private static void handleReplaceReserveRecord(List<ReserveReplaceData> replaceDataList, List<DynamicObject> records, List<DynamicObject> reserveDetails, String runLog) {
		for (ReserveReplaceData replace : replaceDataList) {
			BigDecimal baseQty = replace.record.getBigDecimal("base_qty");
			
			//新增挂接行
			for (Entry<Long, BigDecimal> parentEntry : replace.getParent2ocpQty().entrySet()) {
				BigDecimal subQty = parentEntry.getValue();
				baseQty = baseQty.subtract(subQty);
				DynamicObject newRecord;
				//无残留数量时修改原记录
				if (baseQty.compareTo(BigDecimal.ZERO) <= 0) {
					newRecord = replace.record;
					newRecord.set("change_type", "3");
					newRecord.set("qty", subQty);
					newRecord.set("base_qty", subQty);
					newRecord.set("ori_qty", subQty);
					newRecord.set("parent_id", parentEntry.getKey());
					
					replace.mrpRecord.set("base_qty", subQty);
					replace.mrpRecord.set("req_qty", subQty);
				} else {
					newRecord = (DynamicObject) OrmUtils.clone(replace.record, replace.record.getDataEntityType(), true, true);
					long newId = getGlobeLongId();
					newRecord.set("id", newId);
					newRecord.set("change_type", "3");
					newRecord.set("qty", subQty);
					newRecord.set("base_qty", subQty);
					newRecord.set("ori_qty", subQty);
					newRecord.set("parent_id", parentEntry.getKey());
					records.add(newRecord);
					
					DynamicObject newMRPRecord = (DynamicObject) OrmUtils.clone(replace.mrpRecord, replace.mrpRecord.getDataEntityType(), true, true);
					newMRPRecord.set("record_id", newId);
					newMRPRecord.set("base_qty", subQty);
					newMRPRecord.set("req_qty", subQty);
					newMRPRecord.set("runlog", runLog);
					reserveDetails.add(newMRPRecord);
				}
			}
			
			//需求多余数量,记录残留
			if (baseQty.compareTo(BigDecimal.ZERO) > 0) {
				replace.record.set("base_qty", baseQty);
				replace.record.set("ori_qty", baseQty);
				replace.record.set("qty", baseQty);
				
				replace.mrpRecord.set("base_qty", baseQty);
				replace.mrpRecord.set("req_qty", baseQty);
			}
		}
	}
	
	/**
	 * 获取BOS引擎的全局唯一id
	 * 
	 * @return 唯一id
	 * */
	public static long getGlobeLongId() {
		return ID.genLongId();
	}
	
	private static void setDynamicObjValueNoF7(DynamicObject bill, EntityType entityType, String key, Object value) {
		IDataEntityProperty property = entityType.findProperty(key);
		if(property == null) return;
		if (value instanceof DynamicObject) {
			bill.set(key, ((DynamicObject) value).getPkValue());
			return;
		}
		Object rev = MRPUtil.convert(value, property);
		bill.set(key, rev);
	}
	
	public static void setDynamicObjValue(DynamicObject bill, EntityType entityType, String key, Object value) {
		IDataEntityProperty property = entityType.findProperty(key);
		if (property == null)
		{
			return;
		}
		
		Object rev = MRPUtil.convert(value, property);
		if (property instanceof BasedataProp)
		{
			BasedataProp propType = (BasedataProp) property;
			String baseEntityId = propType.getBaseEntityId();
			if (StringUtils.isNotBlank(baseEntityId))
			{
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
				obj.set("id", rev);
				bill.set(key, obj);
			}
			else
			{
				bill.set(key, rev);
			}
		}
		else
		{
			bill.set(key, rev);
		}
	}
	
	//发生重规划时，需求单据改为原始单据
	public static void changeReserveRecordRBill(Map<String, Object> param) {
		param.put("bill_obj", param.get("ori_bill_obj"));
		param.put("bill_no", param.get("ori_bill_no"));
		param.put("bill_id", param.get("ori_bill_id"));
		param.put("billentry_id", param.get("ori_billentry_id"));
		param.put("billentry_seq", param.get("ori_billentry_seq"));
		param.put("isdepend", true);
	}

	public static Map<String, List<Object[]>> getReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> enabledMaterialIds) {
		Iterator<String> iter = enabledMaterialIds.iterator();
		Set<Long> materials = new HashSet<Long>(1);
		int count = 0;
		int batch = ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
		String reserve_record_entity = ctx.getCfgValue(EnvCfgItem.RESERVE_RECORD_ENTITY);
		if (StringUtils.isBlank(reserve_record_entity)) {
			reserve_record_entity = ReserveUtil.NetChangeRecordEntity;
		}
		
		QFilter qFilterM;
		QFilter[] filters = new QFilter[] {null, new QFilter("base_qty", ">", BigDecimal.ZERO)};
		Map<String, List<Object[]>> rowDataMap = new HashMap(enabledMaterialIds.size());
		//字段-列索引
		Map<String, Integer> reserveColIndex = getReserveColIndex();
		do {
			count = batchLoop(iter, materials, batch);
			qFilterM = new QFilter("s_materiel", QCP.in, materials);
			//查询供应记录
			filters[0] = qFilterM;
			DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, reserve_record_entity, selectFields, filters, null);
			try {
				for (Row row : dataSet) {
					Long mid = row.getLong("s_materiel");
					List<Object[]> list = rowDataMap.computeIfAbsent(mid.toString(), k -> new ArrayList<>());
					Object[] values = new Object[reserveColIndex.size()];
					for (Entry<String, Integer> entry : reserveColIndex.entrySet()) {
						values[entry.getValue()] = row.get(entry.getKey());
					}
					list.add(values);
				}
			} finally {
				dataSet.close();
			}
		} while (count >= batch);
		return rowDataMap;
	}

	public static Map<String, Integer> getReserveColIndex() {
		if (reserveColIndex == null) {
			int size = 0;
			String[] strs = ReserveUtil.selectFields.split(",");
			Map<String, Integer> map = new HashMap<String, Integer>(strs.length);
			for (String field : strs) {
				map.put(field, size++);
			}
			reserveColIndex = Collections.unmodifiableMap(map);
		}
		return reserveColIndex;
	}
	
	public static int releaseReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> enabledMaterialIds, String releaseMode) {
		QFilter qFilterType = new QFilter("reservesource", QCP.equals, "MRP");
		if (StringUtils.equals("2", releaseMode)) {
			qFilterType.and(new QFilter("isweak", QCP.equals, true));
		} else if (!StringUtils.equals("1", releaseMode)) {
			return 0;
		}
		
		Iterator<String> iter = enabledMaterialIds.iterator();
		Set<Long> materials = new HashSet<Long>(1);
		int count = 0;
		int batch = ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
		
		QFilter qFilterM;
		QFilter[] filters = new QFilter[] {null, qFilterType};
		//按需求组织过滤
		PlanModel planModel = ctx.getService(PlanModel.class);
		qFilterType.and(new QFilter("r_sale_org", QCP.in, MRPUtil.setStringParseLong(planModel.getRequirorgs())));
		Set<Long> recordIds = new HashSet<Long>(16);
		do {
			count = batchLoop(iter, materials, batch);
			qFilterM = new QFilter("s_materiel", QCP.in, materials);
			filters[0] = qFilterM;
			DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, NetChangeRecordEntity, "id", filters, null);
			try {
				for (Row row : dataSet) {
					recordIds.add(row.getLong("id"));
				}
			} finally {
				dataSet.close();
			}
		} while (count >= batch);
		reserveRemove(recordIds, ctx.getRunLogNumber());
		return recordIds.size();
	}
	
	public static int releaseReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> enabledMaterialIds, String releaseMode, String reservesource) {
		QFilter qFilterType = new QFilter("reservesource", QCP.equals, reservesource);
		if (StringUtils.equals("2", releaseMode)) {
			qFilterType.and(new QFilter("isweak", QCP.equals, true));
		} else if (!StringUtils.equals("1", releaseMode)) {
			return 0;
		}

		Iterator<String> iter = enabledMaterialIds.iterator();
		Set<Long> materials = new HashSet<Long>(1);
		int count = 0;
		int batch = ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);

		QFilter qFilterM;
		QFilter[] filters = new QFilter[] { null, qFilterType };
		// 按需求组织过滤
		PlanModel planModel = ctx.getService(PlanModel.class);
		qFilterType.and(new QFilter("r_sale_org", QCP.in, MRPUtil.setStringParseLong(planModel.getRequirorgs())));
		Set<Long> recordIds = new HashSet<Long>(16);
		do {
			count = batchLoop(iter, materials, batch);
			qFilterM = new QFilter("s_materiel", QCP.in, materials);
			filters[0] = qFilterM;
			DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, NetChangeRecordEntity, "id", filters, null);
			try {
				for (Row row : dataSet) {
					recordIds.add(row.getLong("id"));
				}
			} finally {
				dataSet.close();
			}
		} while (count >= batch);
		reserveRemove(recordIds, ctx.getRunLogNumber());
		return recordIds.size();
	}
	
	private static int batchLoop(Iterator<String> iter, Set<Long> materials, int batch) {
		int count = 0;
		//清空上一轮的数据
		materials.clear();
		while (iter.hasNext()) {
			String id = iter.next();
			count++;
			materials.add(Long.valueOf(id));
			if (count == batch) {
				break;
			}
		}
		return count;
	}
	
	private static class ReserveReplaceData {
		DynamicObject record;
		DynamicObject mrpRecord;
		BigDecimal ocpWeakQty;
		LinkedHashMap<Long, BigDecimal> parent2ocpQty = new LinkedHashMap<Long, BigDecimal>();
		
		ReserveReplaceData(DynamicObject record, DynamicObject mrpRecord, BigDecimal ocpWeakQty) {
			this.record = record;
			this.mrpRecord = mrpRecord;
			this.ocpWeakQty = ocpWeakQty;
		}

		public LinkedHashMap<Long, BigDecimal> getParent2ocpQty() {
			return parent2ocpQty;
		}
	}
	
  //创建供应预留行
	public static void createCPSReserveDatas(PlanModel planModel, List<Map<String, Object>> reserveList,
			Map<String, String> reserveType, RequireRowData requireRow, RowData supplyRow, HashMap<String, Object> row,
			RequireRowData topRequireRow) {
		//当生成供应预留开关关闭 return
		if (!planModel.isReserve())
		{
			return;
		}
		if (!"A".equals(planModel.getPlanDataByParam("resultreserve", "")))
		{
			return;
		}
		//当供应记录无对应的预留类型 return
		String resDataId = supplyRow.getString(DefaultField.CommonField.__MODEL_ID__.name());
		String reserve = reserveType.get(resDataId);
		if (reserve == null)
		{
			return;
		}
		//相关需求 return
		if ("1".equals(MRPUtil.convert(requireRow.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), "")))
		{
			return;
		}
		if (MRPUtil.convert(requireRow.getValue(DefaultField.RequireField.__ISONWORK__.getName()), Boolean.FALSE))
		{
			return;
		}
		if(!"".equals(reserve) && !"A".equals(reserve)) {
			if ("B".equals(reserve)) {
				//顶层需求仍有待供应数量时，不产预留
				BigDecimal netDemand = MRPUtil.convert(topRequireRow.getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
				if(netDemand.compareTo(BigDecimal.ZERO)>0)
					{
						return;
					}
				}else if (!"C".equals(reserve))//不预留 return
			{
				return;
			}
			Long reqBillId = MRPUtil.convert(requireRow.getValue(DefaultField.RequireField.BILLID.getName()), Long.valueOf(0L));
			Long reqBillEntryId = MRPUtil.convert(requireRow.getValue(DefaultField.RequireField.BILLENTRYID.getName()), Long.valueOf(0L));
			if (reqBillEntryId == 0L)
			{
				reqBillEntryId = reqBillId;
			}
			String billEntity = requireRow.getString(DefaultField.RequireField.BILL_ENTITY.getName());
			String billNo = requireRow.getString(DefaultField.RequireField.BILLNUMBER.getName());
			Integer billEntrySeq = requireRow.getInteger(DefaultField.RequireField.BILLENTRYSEQ.getName());
			if (requireRow.getString(DefaultField.RequireField.ORIGIN_BILLENTITY.getName()) != null)
			{
				billEntity = requireRow.getString(DefaultField.RequireField.ORIGIN_BILLENTITY.getName());
				billNo = requireRow.getString(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName());
				billEntrySeq = requireRow.getInteger(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName());
				reqBillId = MRPUtil.convert(requireRow.getValue(DefaultField.RequireField.ORIGIN_BILLID.getName()), Long.valueOf(0L));
				reqBillEntryId = MRPUtil.convert(requireRow.getValue(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName()),
						reqBillId);
			}
			Map<String, Object> resMap = new HashMap<String, Object>(16);
			//需求单据类型
			resMap.put("bill_obj", billEntity);
			
			resMap.put("r_sale_org", requireRow.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
			//需求日期
			resMap.put("r_biz_date", requireRow.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null ? requireRow.getLong(DefaultField.RequireField.DATE.getName()) : requireRow.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
			//单据编号
			resMap.put("bill_no", billNo);
			//需求外键
			resMap.put("bill_id", reqBillId);
			resMap.put("billentry_id", reqBillEntryId);
			resMap.put("billentry_seq", billEntrySeq);
	
			resMap.put("s_org", supplyRow.getLong(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
			//供应单据类型
			resMap.put("bal_obj", supplyRow.getString(DefaultField.SupplyField.BILL_ENTITY.getName()));
			Long supBillId = MRPUtil.convert(supplyRow.getValue(DefaultField.SupplyField.BILLID.getName()), Long.valueOf(0L));
			Long supBillEntryId = MRPUtil.convert(supplyRow.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), Long.valueOf(0L));
			if (supBillEntryId == 0L)
			{
				supBillEntryId = supBillId;
			}
			//供应单据内码
			resMap.put("bal_id", supBillId);
			//供应单据编号
			resMap.put("s_billnum", supplyRow.getString(DefaultField.SupplyField.BILLNUMBER.getName()));
			//供应分录号
			resMap.put("s_entryseq", supplyRow.getInteger(DefaultField.SupplyField.BILLENTRYSEQ.getName()));
			//供应单据日期
			resMap.put("s_biz_date", supplyRow.getLong(DefaultField.SupplyField.DATE.getName()));
			//供应分录内码
			resMap.put("bal_entryid", supBillEntryId);
			//物料
			resMap.put("s_materiel", supplyRow.getString(DefaultField.SupplyField.MATERIAL.getName()));
			//单位
			resMap.put("s_unit", supplyRow.getLong(DefaultField.RequireField.BASEUNIT.getName()));
			//供应基本单位
			resMap.put("s_baseunit", supplyRow.getLong(DefaultField.RequireField.BASEUNIT.getName()));
			BigDecimal qty = MRPUtil.convert(row.get("supplyqty"), BigDecimal.ZERO);
			//预留数量
			resMap.put("qty", qty);
			//基本单位数量
			resMap.put("base_qty", qty);
			//原始数量
			resMap.put("ori_qty", qty);
			//1添加
			resMap.put("change_type", "1");
			//创建时间
			resMap.put("create_date", new Date());
			//创建人
			resMap.put("creater", RequestContext.get().getCurrUserId());
			//来源类型
			resMap.put("reservesource", "CPS");
			//是否生成预留
			resMap.put("isgenreserve", Boolean.valueOf(true));
			//优先级
			resMap.put("priority", requireRow.getInteger(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
			Boolean isStorageSupply = MRPUtil.convert(supplyRow.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
			if (isStorageSupply)
			{
				resMap.put("s_warehouse", supplyRow.getLong(DefaultField.SupplyField.WAREHOUSE.getName()));
				resMap.put("s_location", supplyRow.getLong(DefaultField.SupplyField.STOCKLOT.getName()));
				resMap.put("s_invstatus", supplyRow.getLong(DefaultField.SupplyField.STOCKSTATUS.getName()));
				resMap.put("s_invtype", supplyRow.getLong(DefaultField.SupplyField.STOCKTYPE.getName()));
			}
			
			//是否已生成预留
			row.put("isreseve", true);
			reserveList.add(resMap);
		}
	}
	
	public static int releaseReserveRecordByBillIds(IMRPEnvProvider ctx, Set<Long> bills, String releaseMode, String reservesource) {
		if (!StringUtils.equals("1", releaseMode)) {
			return 0;
		}
		Set<Long> recordIds = new HashSet<Long>(bills.size());
		QFilter[] filters = new QFilter[] {new QFilter("bill_id", QCP.in, bills), new QFilter("reservesource", QCP.equals, reservesource), null};
		PlanModel planModel = ctx.getService(PlanModel.class);
		filters[2] = new QFilter("r_sale_org", QCP.in, MRPUtil.setStringParseLong(planModel.getRequirorgs()));
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, NetChangeRecordEntity, "id", filters, null);
		
		try {
			for (Row row : dataSet) {
				recordIds.add(row.getLong("id"));
			}
		} finally {
			dataSet.close();
		}
		
		reserveRemove(recordIds, ctx.getRunLogNumber());
		return recordIds.size();
	}
}
