package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.InvTransRatio;
import kd.mmc.mrp.integrate.PriorityComparator;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.StockSetUpEnum;
import kd.mmc.mrp.model.enums.status.MRPPlanModelStatus;
import kd.mmc.mrp.model.struct.InvRealBalanceStruct;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.MaterialStruct;
import kd.mmc.mrp.model.struct.PriorityStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

public class ResDataModelCollection {

	private static Log logger = LogFactory.getLog(ResDataModelCollection.class);
	private static final ORM orm = ORM.create();
	/**
	 * 资源模型（物料清单）数据模型
	 */
	private BomDataModel bom;
	/**
	 * 资源模型（需求）数据模型
	 */
	private RequireDataModel require;
	/**
	 * 资源模型（供应）数据模型
	 */
	private SupplyDataModel supply;
	
	private CalEnv env;
	
	private Map<String, DynamicObject[]> dataQueryCache = new HashMap<>();
	
	private HashMap<String, InvTransRatio> materialWasteRatios;
	
	private DynamicObject runLog;

	public ResDataModelCollection(CalEnv env, IResDataInfo resDataInfo, DynamicObject runLog) {
		this.materialWasteRatios = new HashMap<String, InvTransRatio>();
		this.env = env;
		env.addService(ResDataModelCollection.class, this);
		this.runLog = runLog;
	}
	
	public void init() {
		IResDataInfo resDataInfo = env.getService(PlanModel.class);
		this.require = new RequireDataModel(resDataInfo.getRequireResId(), resDataInfo.getR2STransId(), env);
		this.supply = new SupplyDataModel(resDataInfo.getSupplyResId(), resDataInfo.getR2STransId(), env);
		if (require.getR2b() != null) {
			this.bom = new BomDataModel(resDataInfo.getBomResId(), require.getR2b(), env);
		} else {
			this.bom = new BomDataModel(0L, null, env);
		}

		checkResData();
		initMaterialWaster();
	}

	/**
	 * 资源模型数据校验
	 */
	private void checkResData() {
		DynamicObject supplymentModel = getSupply().getModel();
		if (supplymentModel == null) {
			throw new MRPBizException(Errors.getNoSupplyModel(), Tips.getNosupplymodel());
		}

		String runType = runLog.getString("runtype");
		if (!MRPPlanModelStatus.APPROVED.getValue().equals(supplymentModel.getString("status"))) {
			throw new MRPBizException(
					new ErrorCode("UNAPPROVED_SUPPLY_MODEL", String.format(ResManager.loadKDString("编码“%s”资源模型（供应）未审核。",
							"ResDataModelCollection_0", "mmc-mrp-mservice", new Object[0]), supplymentModel.get("number"))),
					'【' + supplymentModel.getString("number") + '】' + Tips.getModelDisabled());
		}
		// 关联单据字段判断
		if (!"C".equals(runType) && !"B".equals(runType) && supplymentModel.get("outtosupply") == null) {
			throw new MRPBizException(
					new ErrorCode("EMPTTY_OUTTOSUPPLY", String.format(ResManager.loadKDString(
									"编码为“%s”的资源模型（供应）未设置输出转供应映射。", "ResDataModelCollection_1", "mmc-mrp-mservice", new Object[0]),
							supplymentModel.get("number"))),
					'【' + supplymentModel.getString("number") + '】' + Tips.getEmptyOuttosupply());
		}
		String supplySrcBill = "";
		DynamicObject outToSupply = (DynamicObject) supplymentModel.get("outtosupply");
		if (outToSupply != null && outToSupply.get("srcbill.id") != null) {
			supplySrcBill = outToSupply.getString("srcbill.id");
		}

		DynamicObject requirementModel = getRequire().getModel();
		if (requirementModel == null) {
			throw new MRPBizException(Errors.getNoRequireModel(), Tips.getNorequiremodel());
		}
		if (!MRPPlanModelStatus.APPROVED.getValue().equals(requirementModel.getString("status"))) {
			throw new MRPBizException(
					new ErrorCode("UNAPPROVED_REQUIRE_MODEL",
							String.format(ResManager.loadKDString("编码“%s”资源模型（需求）未审核。",
											"ResDataModelCollection_2", "mmc-mrp-mservice", new Object[0]),
									requirementModel.get("number"))),
					'【' + requirementModel.getString("number") + '】' + Tips.getModelDisabled());
		}
		String outPutType = "";
		if (requirementModel.get("outputtype.id") != null) {
			outPutType = requirementModel.getString("outputtype.id");
		}
		if (!"C".equals(runType) && !supplySrcBill.equals(outPutType)) {
			throw new MRPBizException(new ErrorCode("EMPTTY_OUTTOSUPPLY", String
					.format(ResManager.loadKDString("编码为“%1$s”的资源模型（供应）对应的输出转供应映射的源实体与编码为“%2$s”的资源模型（需求）的输出结果类型不一致。",
									"ResDataModelCollection_3", "mmc-mrp-mservice", new Object[0]), supplymentModel.get("number"),
							requirementModel.get("number"))),
					String.format(ResManager.loadKDString(
									"编码为“%1$s”的资源模型（供应）对应的输出转供应映射的源实体与编码为“%2$s”的资源模型（需求）的输出结果类型不一致。",
									"ResDataModelCollection_3", "mmc-mrp-mservice", new Object[0]), supplymentModel.get("number"),
							requirementModel.get("number")));
		}

		if (!getBom().isFake()) {
			DynamicObject bomModel = getBom().getModel();
			if (bomModel == null) {
				throw new MRPBizException(Errors.getNoBomModel(), Tips.getNobommodel());
			}
			if (!MRPPlanModelStatus.APPROVED.getValue().equals(bomModel.getString("status"))) {
				throw new MRPBizException(
						new ErrorCode("UNAPPROVED_BOM_MODEL",
								String.format(ResManager.loadKDString("编码%s资源模型(BOM)未审核",
												"ResDataModelCollection_4", "mmc-mrp-mservice", new Object[0]),
										bomModel.get("number"))),
						'【' + bomModel.getString("number") + '】' + Tips.getModelDisabled());

			}
			List<FieldMapping> b2r = getRequire().getR2b();
			if (MRPUtil.isEmpty(b2r)) {
				throw new MRPBizException(Errors.getEmptyB2rRelation());
			}

		}
		List<FieldMapping> r2s = getRequire().getR2s();
		if (r2s == null || MRPUtil.isEmpty(r2s)) {
			throw new MRPBizException(Errors.getEmptyR2sRelation());
		}
	}

	public BomDataModel getBom() {
		return bom;
	}

	public RequireDataModel getRequire() {
		return require;
	}

	public SupplyDataModel getSupply() {
		return supply;
	}

	public Map<String, DynamicObject[]> getDataQueryCache() {
		return dataQueryCache;
	}

	public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire) {
		if ("null".equals(id)) {
			AbstractResModelDataTable table = isRequire ? this.getRequire().getTable() : this.getSupply().getTable();
			String modelNumber = isRequire ? ResManager.loadKDString("相关需求", "ResDataModelCollection_5", "mmc-mrp-mservice", new Object[0]) : ResManager.loadKDString("新建计划订单（联副产品）", "ResDataModelCollection_6", "mmc-mrp-mservice", new Object[0]);
			table.getFieldsMap().clear();
			ArrayList<String> metas = new ArrayList<>(table.getColIdx().keySet());
			for (String key : table.getColIdx().keySet()) {
				ArrayList<String> labels = new ArrayList<>();
				labels.add(key);
				table.getFieldsMap().put(key, labels);
				metas.set(table.getColIdx().get(key), key);
			}
			StringBuilder message = new StringBuilder();
			StringBuilder fill = table.fill(metas, datas, null, null, modelNumber, modelNumber);
			message.append(fill);
			if (message.length() > 0) {
				message = new StringBuilder(modelNumber).append(":\r\n").append(message).append(ResManager.loadKDString("值为空。", "ResDataModelCollection_7", "mmc-mrp-mservice", new Object[0]));
				logger.warn(String.format("ctxid: %s, mrprunner-restoreTableDatas-error,message:%s", env.getMRPContextId(), message.toString()));
				if (isRequire) {
					this.getRequire().writeMRPExceptionInfo(message.toString());
				} else {
					this.getSupply().writeMRPExceptionInfo(message.toString());
				}
			}
		} else {
			if (isRequire) {
				this.getRequire().restoreTableDatas(evtId, id, groupKey, datas);
			} else {
				this.getSupply().restoreTableDatas(evtId, id, groupKey, datas);
			}
		}
	}
	
	public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String strategyId) {
		return sortByPriority(table, orgId, rows, strategyId, false);
	}
	
	public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse) {
		return sortByPriority(env, supplyTbl, orgId, rows, strategyId, checkCenterWarehouse, materialWasteRatios);
	}

	public static List<Integer> sortByPriority(CalEnv env, SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse, HashMap<String, InvTransRatio> materialWasteRatios) {
		PlanModel planModel = env.getService(PlanModel.class);
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		SupplyStruct struct = planModel.getPriorityRelations().get(orgId);
		if (struct == null) {
			return new ArrayList<Integer>();
		}
		boolean isCurrentStock = true, inway = true;

		try (TraceSpan span = Tracer.create("ResDataModelCollection.sortByPriority-loadManuStrategy", "sortByPriority-tmp_safe_inv")) {
			if (!DynamicObjDataUtil.isNullStringOr0Long(strategyId)) {
				// 先按 bd_manustrategy 加载制造策略，取不到再按 mpdm_manustrategy 加载
				DynamicObject strategy = cacheDatas.reloadDataById("bd_manustrategy", strategyId, "id,currentstock,inway");
				if (strategy == null || strategy.getLong("id") <= 0) {
					strategy = cacheDatas.reloadDataById("mpdm_manustrategy", strategyId, "id,currentstock,inway");
				}
				isCurrentStock = strategy == null ? true : strategy.getBoolean("currentstock");
				inway = strategy == null ? true : strategy.getBoolean("inway");
			}
		}
		Object tmp_safe_inv = "tmp_safe_inv";

		Map<String, List<PriorityStruct>> priorityMap = new HashMap<>(rows.size());
		try (TraceSpan span = Tracer.create("ResDataModelCollection.sortByPriority-group", "sortByPriority-group")) {
			for (Integer next : rows) {
				Object[] values = supplyTbl.getSrcDatas().getDatas().get(next);
				Object moduleId = values[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())];
				if (moduleId == null) {
					moduleId = 0L;
				}
				List<PriorityStruct> prioritys = priorityMap.get(String.valueOf(moduleId));
				if (prioritys == null) {
					prioritys = new ArrayList<>();
				}
				priorityMap.put(String.valueOf(moduleId), prioritys);
				Object requireKey = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__RESERVE_REQUIRE_KEY_.getName())];
				Object isReserveRequire = values[supplyTbl.getColIdx().get(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName())]; // 是否为预留冲减供应
				if (MRPUtil.convert(isReserveRequire, Boolean.FALSE) && StringUtils.isNotBlank(requireKey)) {
					// 预留冲减供应仅直接分配到相应需求
					PriorityStruct invAccStruct = new PriorityStruct(false, next, BigDecimal.ZERO);
					prioritys.add(invAccStruct);
					continue;
				}
				Object isInv = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName())];
				if (MRPUtil.convert(isInv, Boolean.FALSE)) {
					// 判断盘点账本与供应表内配置是否匹配，若不匹配，则表示无当前供应（可用），仅在途供应
					if (!isCurrentStock) {
						continue;
					}
					InvRealBalanceStruct invacc = new InvRealBalanceStruct(env, supplyTbl.getColIdx(), values);
					if (!invacc.isValidInv()) {
						PriorityStruct invAccStruct = new PriorityStruct(false, next, BigDecimal.ZERO);
						prioritys.add(invAccStruct);
					} else if (isStorageSupplyMatch(supplyTbl, struct, invacc, values, checkCenterWarehouse, planModel, next, prioritys, materialWasteRatios)) {
						continue;
					}
				} else {
					if (!inway) {
						continue;
					}
					PriorityStruct invAccStruct = new PriorityStruct(false, next, BigDecimal.ZERO);
					prioritys.add(invAccStruct);
				}
			}
		}
		List<Integer> newRows = new ArrayList<>();

		try (TraceSpan span = Tracer.create("ResDataModelCollection.sortByPriority-tmp_safe_inv", "sortByPriority-tmp_safe_inv")) {
			// 处理安全库存
			if (priorityMap.containsKey(tmp_safe_inv)) {
				newRows.addAll(getSortList(supplyTbl, priorityMap.remove(tmp_safe_inv), null, false));
			}
		}

		try (TraceSpan span = Tracer.create("ResDataModelCollection.sortByPriority-byDataSource", "sortByPriority-byDataSource")) {
			DynamicObjectCollection resPrioritys = planModel.getResPrioritys();
			if (!resPrioritys.isEmpty()) {
				for (int i = 0; i < resPrioritys.size(); i++) {
					DynamicObject res = resPrioritys.get(i);
					String resDataId = res.getDynamicObject("resourceregisters").getString("id");
					int priority = res.getInt("supplypriority");
					List<PriorityStruct> prioritys = priorityMap.get(resDataId);
					if (prioritys != null) {
						newRows.addAll(getSortList(supplyTbl, prioritys, priority, true));
					}
				}
			}
		}

		try (TraceSpan span = Tracer.create("ResDataModelCollection.sortByPriority-default", "sortByPriority-default")) {
			List<PriorityStruct> prioritys = priorityMap.get("0");
			if (prioritys != null) {
				newRows.addAll(getSortList(supplyTbl, prioritys, 0, true));
			}
		}
		return newRows;
	}

	/**
	 * 判断库存供应匹配
	 * @param supplyTbl
	 * @param struct
	 * @param invacc
	 * @param values
	 * @param checkCenterWarehouse
	 * @param planModel
	 * @param supplyRowIdx
	 * @param prioritys
	 * @return
	 */
	public boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, InvRealBalanceStruct invacc, Object[] values,
			boolean checkCenterWarehouse, PlanModel planModel, int supplyRowIdx, List<PriorityStruct> prioritys) {
		return isStorageSupplyMatch(supplyTbl, struct, invacc, values, checkCenterWarehouse, planModel, supplyRowIdx, prioritys, materialWasteRatios);
	}
	
	public static boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, InvRealBalanceStruct invacc, Object[] values,
			boolean checkCenterWarehouse, PlanModel planModel, int supplyRowIdx, List<PriorityStruct> prioritys,
			HashMap<String, InvTransRatio> materialWasteRatios) {
		if (struct == null) {
			return false;
		}
		checkCenterWarehouse = checkCenterWarehouse && planModel.isCenterWarehouse();
		int next = supplyRowIdx;
		if (checkStockTypeAndStatus(supplyTbl, struct, invacc, values)) {
			Object stockOrg = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKORG.getName())];// 供应表内库存组织
			Object supplyId = stockOrg == null ? values[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] : stockOrg;// 供应表内供应组织
			String wareHouseId = invacc.getWareHouseId();
			String locationId = invacc.getLocationId();
			// 若表内为空仓，则拿真实仓进行填充仓库与仓位
			if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSE.getName())] == null
					&& StringUtils.isNotBlank(wareHouseId)) {
				values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSE.getName())] = MRPUtil.convert(wareHouseId, 0L);
			}
			if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSENAME.getName())] == null
					&& StringUtils.isNotBlank(invacc.getWareHouseName())) {
				values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSENAME.getName())] = invacc.getWareHouseName();
			}
			if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKLOT.getName())] == null
					&& StringUtils.isNotBlank(locationId)) {
				values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKLOT.getName())] = MRPUtil.convert(locationId, 0L);
			}
			if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.LOCATIONNAME.getName())] == null
					&& StringUtils.isNotBlank(invacc.getLocationName())) {
				values[supplyTbl.getColIdx().get(DefaultField.SupplyField.LOCATIONNAME.getName())] = invacc.getLocationName();
			}
			
			BigDecimal reserveQty = BigDecimal.ZERO;// 预留量置为0
			InvSupplyStruct inv = struct.getInvSupplys().get(String.valueOf(supplyId));
			if (inv == null) {
				return false;
			}
			Object materialId = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())];
			MaterialStruct materialStruct = inv.getMaterials().get(String.valueOf(materialId));
			// 开始判断物料仓与仓库二级分配的情况
			boolean flag = isMaterialSetInv(supplyTbl, values, reserveQty, materialStruct, wareHouseId, locationId, next, prioritys);
			if (!flag) {
				// 物料仓无匹配的情况
				if (StockSetUpEnum.ALL_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
					setSupplyQty(supplyTbl, values, reserveQty, inv.getRatio(), next, inv.getPriority(), prioritys);
				} else if (StockSetUpEnum.IS_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
					List<InvWareHouseStruct> invWareHouses = new ArrayList<>(inv.getInvWareHouses());
					if (checkCenterWarehouse) {
						String key = String.format("%s\u0001%s", inv.getCenterWarehouseId(), inv.getCenterLocationId() == null ? "" : inv.getCenterLocationId());
						List<InvWareHouseStruct> centerWhs = planModel.getCenterWarehouse().getOrDefault(key, Collections.emptyList());
						invWareHouses.addAll(centerWhs);
					}
					HashSet<String> checked = new HashSet<>();// 检查过的仓库
					for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
						String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
						String mLocationId = wareHouseStruct.getLocationId() == null ? "" : wareHouseStruct.getLocationId();
						String key = mWareHouseId + mLocationId;
						if (checked.contains(key)) {// 该仓库已检查过无货位参与的情况，无需再检查
							continue;
						} else {
							checked.add(key);// 将该仓库录入检查
						}
						if (wareHouseId.equalsIgnoreCase(mWareHouseId) && ("".equals(mLocationId) || locationId.equalsIgnoreCase(mLocationId))) {// 实际查找到符合的仓库配置
							// 是否为废料仓
							BigDecimal useQty = MRPUtil.convert(values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())], BigDecimal.ZERO).subtract(reserveQty);
							BigDecimal qty = calcSupplyRatio(useQty, inv.getRatio(), values, supplyTbl);

							Object changed = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_CHANGED__.getName())];
							if (wareHouseStruct.isWasteWH() && changed == null) {
								if (materialWasteRatios.containsKey(String.valueOf(materialId))) {
									InvTransRatio itr = materialWasteRatios.get(String.valueOf(materialId));
									qty = MRPUtil.multiply(itr.getRatio(), qty);
									values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_STORAGE_RATIO__.getName())] = itr.getRatio();
									values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName())] = itr.getDealTime();
									logger.warn(String.format("mrprunner-have-materialWasteRatios mid: %s, wareHouseid: %s, locationid: %s, iswaste: %s",
											materialId, wareHouseStruct.getWarehouseId(), wareHouseStruct.getLocationId(), wareHouseStruct.isWasteWH()));
								} else {
									// 标记异常
									values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())] = "93";
									values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName())] =
											ResManager.loadKDString("未设置转换率的三品仓库物料。", "ResDataModelCollection_8", "mmc-mrp-mservice", new Object[0]);
								}
								values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_CHANGED__.getName())] = 1;
							}
							values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = qty;
							values[supplyTbl.getColIdx().get(DefaultField.SupplyField.USABLESTOQTY.getName())] = useQty;
							values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName())] = wareHouseStruct.getPriority().intValue();
							
							PriorityStruct invAccStruct = new PriorityStruct(true, next, wareHouseStruct.getPriority());
							prioritys.add(invAccStruct);
							return !prioritys.isEmpty();
						}
					}
				} else if (StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
					isNotMrpSetInv(supplyTbl, values, reserveQty, inv, wareHouseId, locationId, next, prioritys);
				}
			}
			return !prioritys.isEmpty();
		}

		return false;
	}
	
	/**
	 * @param supplyTbl
	 * @param struct
	 * @param invacc
	 * @param values
	 * @return
	 */
	public static boolean checkStockTypeAndStatus(SupplymentDataTable supplyTbl, SupplyStruct struct, InvRealBalanceStruct invacc, Object[] values) {
		Set<String> stockType = struct.getStockTypes();
		Set<String> stockStatus = struct.getStockStatus();
		
		String typeId = invacc.getTypeId();
		String statusId = invacc.getStatusId();
		boolean isTypeEnabled = stockType.contains(typeId);
		boolean isStatusEnabled = stockStatus.contains(statusId);
		
		if (isTypeEnabled && isStatusEnabled) {
			return true;
		}
		return false;
	}
	
	/**
	 * 仓库是否存在于供应数据的适用仓内
	 * @param wareHouseId
	 * @return
	 */
	public boolean isWarehouseDataHavScope(SupplyStruct struct, Long wareHouseId, String materialId, boolean checkCenterWarehouse) {
		// 当供应策略中为非纳入mrp仓库策略时，若仓库能够供应，但未在供应仓内，则返回true
		if (struct != null) {
			CacheDatas cacheDatas = env.getService(CacheDatas.class);
			PlanModel planModel = env.getService(PlanModel.class);
			checkCenterWarehouse = checkCenterWarehouse && planModel.isCenterWarehouse();
			Set<String> checked = new HashSet<>();
			Set<Long> orgs = cacheDatas.getOrgByWarehouse(wareHouseId);
			for (Long org : orgs) {
				InvSupplyStruct inv = struct.getInvSupplys().get(org.toString());
				if (isWarehouseDataHavScope(struct, inv, wareHouseId, materialId, checkCenterWarehouse, checked)) {// 当仓库能够提供供应，但未设置
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 仓库是否存在于供应数据的适用仓内
	 * @param struct
	 * @param inv
	 * @param wareHouseId
	 * @param materialId
	 * @param checkCenterWarehouse
	 * @param checked
	 * @return
	 */
	public boolean isWarehouseDataHavScope(SupplyStruct struct, InvSupplyStruct inv, 
			Long wareHouseId, String materialId, boolean checkCenterWarehouse, Set<String> checked) {
		PlanModel planModel = env.getService(PlanModel.class);
		if (inv == null) {
			return false;
		}
		MaterialStruct materialStruct = inv.getMaterials().get(materialId);
		if (materialStruct != null) {
			String mWareHouseId = materialStruct.getWarehouseId();
			if (mWareHouseId != null && mWareHouseId.equalsIgnoreCase(wareHouseId.toString())) {
				return true;
			}
		}
		if (StockSetUpEnum.ALL_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			return true;
		} else if (StockSetUpEnum.IS_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			List<InvWareHouseStruct> invWareHouses = new ArrayList<>(inv.getInvWareHouses());
			if (checkCenterWarehouse) {
				String key = String.format("%s\u0001%s", inv.getCenterWarehouseId(), inv.getCenterLocationId() == null ? "" : inv.getCenterLocationId());
				List<InvWareHouseStruct> centerWhs = planModel.getCenterWarehouse().getOrDefault(key, Collections.emptyList());
				invWareHouses.addAll(centerWhs);
			}
			for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
				String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
				if (checked.contains(mWareHouseId)) {// 该仓库已检查过无货位参与的情况，无需再检查
					continue;
				} else {
					checked.add(mWareHouseId);// 将该仓库录入检查
				}
				
				if (mWareHouseId.equalsIgnoreCase(wareHouseId.toString())) {
					return true;
				}
			}
		} else if (StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			boolean flag = true;
			List<InvWareHouseStruct> invWareHouses = inv.getInvWareHouses();
			for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
				String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
				if (mWareHouseId.equalsIgnoreCase(wareHouseId.toString())) {
					flag = false;
					break;
				}
			}
			return flag;
		}
		return false;
	}
	
	/**
	 * 处理非纳入MRP仓库模式
	 * @param supplyTbl
	 * @param values
	 * @param reserveQty
	 * @param inv
	 * @param wareHouseId
	 * @param locationId
	 * @param next
	 * @param prioritys
	 */
	private static void isNotMrpSetInv(SupplymentDataTable supplyTbl, Object[] values, BigDecimal reserveQty,
			InvSupplyStruct inv, String wareHouseId, String locationId, Integer next,
			List<PriorityStruct> prioritys) {
		boolean isMrp = true;
		List<InvWareHouseStruct> invWareHouses = inv.getInvWareHouses();
		for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
			String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
			String mLocationId = wareHouseStruct.getLocationId() == null ? "" : wareHouseStruct.getLocationId();
			if (wareHouseId.equalsIgnoreCase(mWareHouseId) && ("".equals(mLocationId) || locationId.equalsIgnoreCase(mLocationId))) {
				isMrp = false;
				break;
			}
		}
		if (isMrp) {
			setSupplyQty(supplyTbl, values, reserveQty, inv.getRatio(), next, inv.getPriority(), prioritys);
		}
	}
	
	/**
	 * 按照已设置的物料分仓分配
	 * @param supplyTbl
	 * @param values
	 * @param reserveQty
	 * @param materialStruct
	 * @param wareHouseId
	 * @param locationId
	 * @param next
	 * @param prioritys
	 */
	private static boolean isMaterialSetInv(SupplymentDataTable supplyTbl, Object[] values, BigDecimal reserveQty,
			MaterialStruct materialStruct, String wareHouseId, String locationId, Integer next, List<PriorityStruct> prioritys) {
		boolean flag = false;
		if (materialStruct != null) {
			String mWareHouseId = materialStruct.getWarehouseId();
			String mLocationId = materialStruct.getLocationId() == null ? "" : materialStruct.getLocationId();
			if (mWareHouseId != null && mWareHouseId.equalsIgnoreCase(wareHouseId) && mLocationId.equalsIgnoreCase(locationId)) {
				setSupplyQty(supplyTbl, values, reserveQty, materialStruct.getRatio(), next, materialStruct.getPriority(), prioritys);
				flag = true;
			}
		}
		return flag;
	}
	
	private static void setSupplyQty(SupplymentDataTable supplyTbl, Object[] values, BigDecimal reserveQty,
			BigDecimal ratio, Integer next, BigDecimal priority, List<PriorityStruct> prioritys) {
		BigDecimal useQty = MRPUtil.convert(values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())], BigDecimal.ZERO).subtract(reserveQty);
		BigDecimal qty = calcSupplyRatio(useQty, ratio, values, supplyTbl);
		values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = qty;
		values[supplyTbl.getColIdx().get(DefaultField.SupplyField.USABLESTOQTY.getName())] = useQty;
		
		PriorityStruct invAccStruct = new PriorityStruct(true, next, priority);
		prioritys.add(invAccStruct);
		return;
	}
	
	/**
	 * 判断是否已计算过适用比例
	 * @param useQty
	 * @param ratio
	 * @param values
	 * @param supplyTbl
	 */
	private static BigDecimal calcSupplyRatio(BigDecimal useQty, BigDecimal ratio, Object[] values,
			SupplymentDataTable supplyTbl) {
		Object changed = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__INV_CHANGED__.getName())];
		BigDecimal qty = useQty;
		if (changed == null) {// 为空表示未计算过
			qty = MRPUtil.multiply(ratio, useQty);
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__INV_CHANGED__.getName())] = 1;
		}
		return qty;
	}
	
	/**
	 * 按优先级设置重排顺序
	 * @param table
	 * @param prioritys
	 * @return
	 */
	private static List<Integer> getSortList(SupplymentDataTable table,
			List<PriorityStruct> prioritys, Integer supplypriority, boolean isUsePriority) {
		if (prioritys != null && !prioritys.isEmpty()) {
			List<Integer> newRows = new ArrayList<>(prioritys.size());
			boolean isInvData = prioritys.get(0).getInvData();
			if (isInvData) {
				prioritys.sort(new PriorityComparator());
			}
			
			for (PriorityStruct struct : prioritys) {
				newRows.add(struct.getRow());
				if (isUsePriority) {// 使用数据来源优先级
					table.updateValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), struct.getRow(), supplypriority);
				} else {
					table.updateValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), struct.getRow(), struct.getPriority() == null ? -1 : struct.getPriority().intValue());
				}
			}
			return newRows;
		}
		
		return new ArrayList<>();
	}
	
	private void initMaterialWaster() {
		PlanModel planModel = env.getService(PlanModel.class);
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		HashMap<String, InvTransRatio> tmpRatios = new HashMap<>();
		QFilter filter = null;
		QFilter[] wasteRatioFilters = {
				new QFilter("org", "=", planModel.getPlanOrgId())
				};
		String entityName = "mrp_wasteratio";
		String selectFields = "id, materialstandard, materialtype, wastertime, ratio";
		DataSet cds = cacheDatas.loadCacheDatas(entityName, selectFields, wasteRatioFilters);
		if (cds == null) {
			cds = orm.queryDataSet(this.getClass().getName(), entityName, selectFields, wasteRatioFilters, null);
		}
		try {
			for (Row ratio : cds) {
				Long materialStandardId = ratio.getLong("materialstandard");
				Long materialTypeId = ratio.getLong("materialtype");
				if (materialTypeId != null && materialTypeId > 0) {
					if (filter == null) {
						filter = new QFilter("standard", "=", materialStandardId);
						filter.and(new QFilter("group", "=", materialTypeId));
					} else {
						QFilter filter2 = new QFilter("standard", "=", materialStandardId);
						filter2.and(new QFilter("group", "=", materialTypeId));
						filter.or(filter2);
					}
					BigDecimal dealTime = ratio.getBigDecimal("wastertime");
					BigDecimal ratioValue = ratio.getBigDecimal("ratio");
					InvTransRatio itr = new InvTransRatio();
					itr.setDealTime(dealTime);
					itr.setRatio(ratioValue);
					String key = String.format("%s\u0001%s", materialStandardId, materialTypeId);
					tmpRatios.put(key, itr);
					
					logger.warn(String.format("mrprunner-query-materialWasteRatios key: %s", key));
				}
			}
		} finally {
			if (cds != null) {
				cds.close();
			}
		}
		
		if (filter != null) {
			entityName = "bd_materialgroupdetail";
			selectFields = "id,standard,group,material";
			QFilter[] filters = {
					filter
			};
			try {
				cds = cacheDatas.loadCacheDatas(entityName, selectFields, filters);
				if (cds == null) {
					cds = ORM.create().queryDataSet(this.getClass().getName(),
							entityName, selectFields, filters);
				}
				while (cds.hasNext()) {
					Row row = cds.next();
					String key = row.getString("standard") + '\u0001' + row.getString("group");
					this.materialWasteRatios.put(row.getString("material"), tmpRatios.get(key));
				}
			} finally {
				if (cds != null) {
					cds.close();
				}
			}
		}
	}

	public Map<String, Object> loadShareMaterialPlanInfo(String materialId, String orgId, MRPRedisStore dstore) {
		return require.loadShareMaterialPlanInfo(materialId, orgId, dstore);
	}

	public String getMaterialPlanKeys(String material, String org) {
		return getMaterialPlanKeys(material, org, (InvLevelEntry) null);
	}
	
	public String getMaterialPlanKeys(String material, String org, RowData rowData, int type) {
		InventoryModel invModel = env.getService(InventoryModel.class);
		InvLevel invLevel = invModel.getInvLevel();
		InvLevelEntry entry = invLevel == null ? null : invLevel.getEntry(org, material,
				new HashMap<>(InvPlanUtil.getExtendValMap(env, rowData, type)));
		return getMaterialPlanKeys(material, org, entry);
	}
	
	public String getMaterialPlanKeys(String material, String org, Map<String, Object> entityValMap) {
		InventoryModel invModel = env.getService(InventoryModel.class);
		InvLevel invLevel = invModel.getInvLevel();
		InvLevelEntry entry = invLevel == null ? null : invLevel.getEntry(org, material, entityValMap);
		return getMaterialPlanKeys(material, org, entry);
	}
	
	public String getMaterialPlanKeys(String material, String org, InvLevelEntry entry) {
		InventoryModel invModel = env.getService(InventoryModel.class);
		List<String> extendDimensions = invModel.getExtendDimensions();
		StringBuilder sb = new StringBuilder();
		sb.append(material).append('\u0001').append(org);
		for (String type : extendDimensions) {
			sb.append('\u0001');
			if (entry != null && entry.isExistDimension(type)) {
				sb.append(entry.getDimensionValue(type));
			} else {
				sb.append("null");
			}
		}
		return sb.toString();
	}
}
