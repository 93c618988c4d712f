/*
 * Builds configured-item BOM rows for an MRP run. For each parent org, a remote PDM service
 * expands the configured codes and leaves each expanded tree as JSON in a distributed cache, which
 * this class reads back. Each tree's entries are grouped by parent id and linked to existing BOM
 * rows through their super-BOM entry id. They are then written into the shared structure table,
 * either by updating a row in place or by appending a modified copy. A second depth-first pass
 * rewrites each child row's BOM id, material and configured code. Orgs may run on a thread pool,
 * so table writes and the shared entry-id set are serialized on one static monitor.
 */
package kd.mmc.mrp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class GenOrderBomService {
	
	private static final Log logger = LogFactory.getLog(GenOrderBomService.class);
	
	/**
	 * Static, so every expansion in the JVM serializes its structure-table writes on this one
	 * monitor, not just the threads of a single run.
	 */
	private static final Object lock = new Object();

	/**
	 * <page>
	 *     构造配置品的计算BOM
	 * </page>
	 * 
	 * @param mrpCtx         上下文环境
	 * @param configCodes    需要构造的配置品 <父项组织id, <配置品id列表>>
	 * @param superBomDatas  所有父项bom明细
	 * @param bomStructTable 新建bom的结构表
	 * @param columnsNFIdx   结构表的列名与索引
	 */
	public static void genOrderBomByConfigCode(IMRPEnvProvider mrpCtx, Map<Long, Set<Long>> configCodes, GridData.Grid superBomDatas,
											   Map<Long, Integer> superBomId2Idx, 	Set<Long> existBomEntryIds,
											   BOMStructDataTable bomStructTable, Map<String, Integer> columnsNFIdx) {
		// A null or empty map means there is nothing to expand, so this returns before any
		// configuration is read.
		if (configCodes == null || configCodes.isEmpty()) {
			logger.warn("genOrderBomByConfigCode config isEmpty");
			return;
		}
		// Even with no parent BOM rows, expansion continues as long as the structure table has
		// source rows, because initNodes can fall back to finding rows in the table by entry id.
		if (superBomDatas.isEmpty()) {
			logger.warn(
					String.format("genOrderBomByConfigCode superBomDatas isEmpty, configId:%s, superBomSize:%s",
							configCodes, superBomDatas.size()));
			if (bomStructTable.getSrcDatas().getDatas().isEmpty()) {
				return;
			}
		}
		// If the flag is unset, FALSE is the fallback, and orgs are then expanded one after
		// another on the caller's thread.
		boolean is_call_circular_config_service = MRPUtil.convert(mrpCtx.getCfgValue(EnvCfgItem.IS_CALL_CIRCULAR_CONFIG_SERVICE), Boolean.FALSE);
		if (!is_call_circular_config_service) {
			for (Map.Entry<Long, Set<Long>> entry : configCodes.entrySet()) {
				// Each org's id set is copied into a list for the request's configCodeList; the
				// returned config-to-BOM map is not used here.
				genOrderBomBySingleConfigCode(mrpCtx, "model_mmc", entry.getKey(),
						null, null,
						new ArrayList<>(entry.getValue()), superBomDatas,  superBomId2Idx,
						bomStructTable, columnsNFIdx, existBomEntryIds);
			}
		} else {
			// The pool size comes from MRP_THREAD_COUNT, whose value the cast requires to be an
			// Integer; the context id in the name tells runs apart.
			ExecutorService service = ThreadPools.newExecutorService("mrprunner-configurecode-expand-pool: " + mrpCtx.getMRPContextId(),
					(Integer) mrpCtx.getCfgValue(EnvCfgItem.MRP_THREAD_COUNT));
			List<Future<?>> futures = new ArrayList<>(configCodes.size());
			for (Map.Entry<Long, Set<Long>> entry : configCodes.entrySet()) {
				// All tasks share superBomDatas, bomStructTable and existBomEntryIds; the writes
				// to them in initNodes and loadTree happen inside synchronized blocks on the
				// static lock.
				futures.add(service.submit(new Runnable() {
					@Override
					public void run() {
						genOrderBomBySingleConfigCode(mrpCtx, "model_mmc", entry.getKey(), null,
								null, new ArrayList<>(entry.getValue()), superBomDatas, superBomId2Idx,
								bomStructTable, columnsNFIdx, existBomEntryIds);
					}
				}));
			}
			// Without shutdown, awaitTermination would not return early once all tasks finish; it
			// would always wait out the full timeout.
			service.shutdown();
			try {
				// Waits at most MQ_TIMEOUT seconds for all org tasks; a task still running then, or
				// one that failed, fails the expansion.
				if (!service.awaitTermination((Long) mrpCtx.getCfgValue(EnvCfgItem.MQ_TIMEOUT), TimeUnit.SECONDS)) {
					service.shutdownNow();
					throw new RuntimeException("mrprunner-configurecode-expand-timeout");
				}
				// Each get rethrows a task's exception wrapped in ExecutionException, which is
				// turned into a RuntimeException below, so one failed org fails the whole call.
				for (Future<?> future : futures) {
					future.get();
				}
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException("mrprunner-configurecode-expand-threadpool-error", e);
			}

		}
	}

	/**
	 * @param configCodes    配置品id列表
	 * @param superBomDatas  所有父项bom明细
	 * @param bomStructTable 新建bom的结构表
	 * @param columnsNFIdx   结构表的列名与索引
	 */
	public static Map<Long, List<Long>> genOrderBomBySingleConfigCode(IMRPEnvProvider mrpCtx, String hostModel, Long parentOrgId,
																	  Long matId, Long bomId,
																	  List<Long> configCodes, GridData.Grid superBomDatas,
																	  Map<Long, Integer> superBomId2Idx, BOMStructDataTable bomStructTable,
																	  Map<String, Integer> columnsNFIdx, Set<Long> existBomEntryIds) {
		// try-with-resources closes the trace span even when the implementation throws.
		try (TraceSpan ts = Tracer.create("GenOrderBomService.genOrderBomBySingleConfigCode", "genOrderBomBySingleConfigCode")) {
			return genOrderBomBySingleConfigCodeImpl(mrpCtx, hostModel, parentOrgId, matId, bomId, configCodes, superBomDatas,
					superBomId2Idx, bomStructTable, columnsNFIdx, existBomEntryIds);
		}
	}

	private static Map<Long, List<Long>>  genOrderBomBySingleConfigCodeImpl(IMRPEnvProvider mrpCtx, String hostModel, Long parentOrgId,
																	  Long matId, Long bomId,
																	  List<Long> configCodes, GridData.Grid superBomDatas,
																	  Map<Long, Integer> superBomId2Idx, BOMStructDataTable bomStructTable,
																	  Map<String, Integer> columnsNFIdx, Set<Long> existBomEntryIds) {
		// Maps each configured code id to the ids of the root nodes built for it; the map stays
		// empty when the service reports failure or returns no usable trees.
		Map<Long, List<Long>> config2BOMIdMap = new HashMap<>(configCodes.size());
		JSONObject paramsJson = new JSONObject();
		paramsJson.put("isNeedProRoute", false);
		paramsJson.put("configCodeList", configCodes);
		paramsJson.put("model", hostModel);
		paramsJson.put("bomId", bomId);
		paramsJson.put("org", parentOrgId);
		paramsJson.put("matId", matId);
		// A fresh id on every call; the same serialized JSON is sent again to
		// clearConfigBomExpandCache, so both requests carry identical parameters.
		paramsJson.put("uuid", ID.genLongId());
		// Detail logging is on only when the setting equals the string "1".
		if ("1".equals(mrpCtx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("genOrderBomByConfigCode paramsJson : %s",
					paramsJson.toJSONString()));
		}

		// The reply holds status, msg and data; data is itself a JSON string carrying
		// configIdKeyList and redisCachePath for genOrderBom.
		JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm",
				"proConfigListQueryService", "getBatchProdConfigListByFeature", new Object[]{paramsJson.toJSONString()});

		String data = result.getString("data");
		String status = result.getString("status");
		// Either "success" or "true", in any case, counts as success; otherwise only a warning is
		// logged, the cache is not cleared, and an empty map is returned.
		if (!"success".equalsIgnoreCase(status) && !"true".equalsIgnoreCase(status)) {
			logger.warn(String.format("genOrderBomByConfigCode failed: %s", result.get("msg")));
		} else {
			try {
				JSONObject resJson = JSONObject.parseObject(data);
				if ("1".equals(mrpCtx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("genOrderBomByConfigCode success data: %s",
							resJson.toJSONString()));
				}
				genOrderBom(resJson, parentOrgId, mrpCtx, superBomDatas, superBomId2Idx, bomStructTable,
						columnsNFIdx, existBomEntryIds, config2BOMIdMap);
			} finally {
				// Runs even when building throws, so the service is asked to clear its cached
				// expansion; the original exception still propagates afterwards.
				DispatchServiceHelper.invokeBizService("mmc", "pdm",
						"proConfigListQueryService", "clearConfigBomExpandCache", new Object[]{paramsJson.toJSONString()});
			}
		}

		return config2BOMIdMap;
	}

	private static void genOrderBom(JSONObject resJson, Long orgId, IMRPEnvProvider mrpCtx,
									GridData.Grid superBomDatas,
									Map<Long, Integer> superBomId2Idx, BOMStructDataTable bomStructTable,
									Map<String, Integer> columnsNFIdx, Set<Long> existBomEntryIds,
									Map<Long, List<Long>> config2BOMIdMap) {
		boolean is_record_bom_to_table = MRPUtil.convert(mrpCtx.getCfgValue(EnvCfgItem.IS_RECORD_BOM_TO_TABLE), Boolean.FALSE);
		// Each key holds the config id before its first underscore; for example, a key like
		// 123_456 gives configId 123. A key with no underscore makes substring throw.
		List<?> configIdKeyList = resJson.getObject("configIdKeyList", List.class);
		String redisCachePath = resJson.getString("redisCachePath");
		// A blank redisCachePath falls back to a fixed default cache region name.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(StringUtils.isBlank(redisCachePath) ? "mmc-pdm-configbomsearch" : redisCachePath);
		for (Object configIdKey : configIdKeyList) {
			String configKey = String.valueOf(configIdKey);
			Long configId = Long.parseLong(configKey.substring(0, configKey.indexOf("_")));
			String cacheValue = (String) cache.get(configKey);

			// A key with no cached value parses to null, and that configuration is skipped.
			JSONObject jsonObject = JSONObject.parseObject(cacheValue);
			if (jsonObject != null) {
				JSONArray treeEntrys = jsonObject.getJSONArray("treeentryentity");
				// Empty trees are skipped. Only under detail logging are the configured code and
				// org loaded so the service's status, error message and stack trace can be logged.
				if (treeEntrys == null || treeEntrys.isEmpty()) {
					if (!"1".equals(mrpCtx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						continue;
					}
					String status = jsonObject.getString("success");
					String errorMsg = jsonObject.getString("errorMsg");
					String stackTrace = jsonObject.getString("StackTrace");
					DynamicObject configcode = BusinessDataServiceHelper.loadSingleFromCache(configId, "bd_configuredcode");
					DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
					logger.warn(String.format("genOrderBomByConfigCode configempty, key: %s, configno: %s, orgname: %s,"
											+ " status: %s, errorMsg: %s, StackTrace: %s"
							, configKey, configcode.getString("number")
							, org.getString("name"), status, errorMsg, stackTrace
					));
					continue;
				}

				if (is_record_bom_to_table) {
					recordBomToTable(mrpCtx, treeEntrys, configId, configKey);
				}

				// Roots are entries with pid 0; grouping also stamps configId onto roots that lack
				// a positive configcode.
				Map<Long, List<JSONObject>> parentIdMap = groupByParentId(treeEntrys, configId);
				List<JSONObject> roots = parentIdMap.get(0L);
				if (null == roots) {
					continue;
				}
				// The list is created before the trees are built, and root ids are appended in the
				// order initTree returns them.
				List<Long> bomIds = config2BOMIdMap.computeIfAbsent(configId, k -> new ArrayList<>(1));
				List<TreeNode> trees = initTree(roots, parentIdMap, superBomDatas,
						superBomId2Idx, columnsNFIdx, existBomEntryIds, bomStructTable);
				for (TreeNode root : trees) {
					bomIds.add(root.getId());
					// This runs only after initTree has placed every row of the tree, so loadTree
					// can read parent rows by their final indexes.
					loadTree(root, bomStructTable);
				}
			}
		}
	}

	/**
	 * 记录bom树到表中
	 *
	 * @param mrpCtx        上下文环境
	 * @param treeEntrys    bom树
	 * @param configId      配置品id
	 * @param cacheKey      缓存key
	 */
	public static void recordBomToTable(IMRPEnvProvider mrpCtx, JSONArray treeEntrys,
										Long configId, String cacheKey) {
		// All rows saved by one call share the run log number and timestamp.
		String runlog = mrpCtx.getRunLogNumber();
		Date date = new Date();
		//生成保存数据实体
		String MRP_CALCRECORDBOMDATA = "mrp_calcrecordbomdata";
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(MRP_CALCRECORDBOMDATA);
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
		// Rows are saved in batches of 5000; for example, 12000 entries give saves of 5000 and
		// 5000 in the loop, then 2000 after it.
		int batch = 5000;
		List<DynamicObject> saves = new ArrayList<>(batch);
		for (Object obj : treeEntrys) {
			if (obj == null) {
				continue;
			}
			DynamicObject data = (DynamicObject) entityType.createInstance();
			data.set("runlogno", runlog);
			data.set("createtime", date);
			data.set("expendconfigcode", configId);
			data.set("cachekey", cacheKey);
			JSONObject tree = obj instanceof JSONObject ?
					(JSONObject) obj : JSON.parseObject(obj.toString());
			// The tree's own id is stored in eid. Other keys are copied only when the entity
			// declares a field of that name, and the rest are dropped.
			for (Map.Entry<String, Object> entry : tree.entrySet()) {
				if (entry.getKey().equals("id")) {
					data.set("eid", entry.getValue());
				} else if (allFields.containsKey(entry.getKey())) {
					data.set(entry.getKey(), entry.getValue());
				}
			}
			saves.add(data);
			if (saves.size() == batch) {
				SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
				saves.clear();
			}
		}
		//保存数据
		if (!saves.isEmpty()) {
			SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
			saves.clear();
		}
	}

	private static void loadTree(TreeNode root, BOMStructDataTable bomStructTable) {
		// Roots built by initTree have index -1 because they have no row of their own.
		int parentIdx = root.getDataIdx();
		for (TreeNode child : root.getChildren()) {
			int childIdx = child.getDataIdx();

			// 结构表可能被多个线程同时更新
         	synchronized (lock) {
				// The row's original BOMID is saved into __SUPER_BOMID__ only while that column is
				// empty or ≤ 0, so later passes over the same row keep the first original id.
				Long superBomId = MRPUtil.convert(bomStructTable.getValue(
						DefaultField.BOMField.__SUPER_BOMID__.getName(), childIdx),
						Long.valueOf(0));
				if (superBomId == null || superBomId <= 0L) {
					bomStructTable.updateValue(DefaultField.BOMField.__SUPER_BOMID__.getName(), childIdx,
							bomStructTable.getValue(DefaultField.BOMField.BOMID.getName(), childIdx));
				}
				// Each child row is re-parented to the current node's id; for example, a node with
				// id 500 and a child row at index 7 sets row 7's BOMID to 500.
				bomStructTable.updateValue(DefaultField.BOMField.BOMID.getName(), childIdx, root.getId());
				// Below the first level, a child row takes its parent row's child material as its
				// material and the parent's entry configured code as its configured code.
				if (parentIdx >= 0) {
					bomStructTable.updateValue(DefaultField.BOMField.MATERIAL.getName(), childIdx,
							bomStructTable.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), parentIdx));
					bomStructTable.updateValue(DefaultField.BOMField.CONFIGUREDCODE.getName(),
							childIdx, bomStructTable.getValue(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(),
									parentIdx));
				}
				// Only roots get a config in initTree, so this override applies to first-level
				// rows only.
				if (root.getConfig() != null) {
					bomStructTable.updateValue(DefaultField.BOMField.CONFIGUREDCODE.getName(),
							childIdx, root.getConfig());
				}
			}
			// Recursion passes the child as the new root, so each level's rows point at their
			// immediate parent node.
			loadTree(child, bomStructTable);
		}
	}

	private static List<TreeNode> initTree(List<JSONObject> roots, Map<Long, List<JSONObject>> parentIdMap,
										   GridData.Grid superBomDatas,
										   Map<Long, Integer> superBomId2Idx, Map<String, Integer> columnsNFIdx,
										   Set<Long> existBomEntryIds, BOMStructDataTable bomStructTable) {
		// 根节点可能存在多个
		List<TreeNode> allTrees = new ArrayList<>(roots.size());
		for (JSONObject rootNode : roots) {
			Long rootId = rootNode.getLong("id");
			Long config = rootNode.getLong("configcode");
			// A root gets pid 0 and row index -1; its id is the service's node id, which becomes
			// the BOM id of its first-level rows.
			TreeNode root = new TreeNode(0L, rootId, -1);
			root.setConfig(config);
			allTrees.add(root);
			initNodes(root, parentIdMap, superBomDatas, superBomId2Idx,
					columnsNFIdx, existBomEntryIds, bomStructTable);
		}
		return allTrees;
	}

	private static void initNodes(TreeNode root, Map<Long, List<JSONObject>> parentIdMap,
								  GridData.Grid superBomDatas,
								  Map<Long, Integer> superBomId2Idx, Map<String, Integer> columnsNFIdx,
								  Set<Long> existBomEntryIds, BOMStructDataTable bomTable) {
		Long pid = root.getId();
		// A node's children are the entries whose pid equals its id; nodes with no entry in the
		// map are leaves.
		List<JSONObject> nodes = parentIdMap.get(pid);
		if (nodes == null) {
			return;
		}
		for (JSONObject node : nodes) {
			Long superbomentryId = node.getLong("superbomentryid");
			// The source row is taken from superBomDatas by index when mapped; otherwise it is the
			// first structure-table row with that ENTRYID. Entries found in neither place are
			// logged and skipped together with their subtree.
			Integer dataIdx = superBomId2Idx.get(superbomentryId);
            int origIdx = -1;
			Object[] bomData;
			if (dataIdx == null) {
			    // 获取父项的非孪生数据
				ColumnDatas columnDatas = bomTable.getCol(DefaultField.BOMField.ENTRYID.getName());
				origIdx = columnDatas.getFirstNoCheck(superbomentryId);
				if (origIdx < 0) {
				    logger.warn(String.format("genOrderBomByConfigCode not find bomEntry, entryid: %s, node: %s",
                            superbomentryId, node.toJSONString()));
					continue;
				}
                bomData = bomTable.getSrcDatas().getDatas().get(origIdx);
			} else {
			    bomData = superBomDatas.get(dataIdx);
            }
            synchronized (lock) {
                // 如果存在配置品展开bom数据
                boolean isFirstAdd = false;
                // The first claim of an entry id reuses the source row without copying. A table
                // row is then updated in place through origIdx, while a superBomDatas row is
                // appended below. Later claims, or any claim when the set is null, work on a clone
                // so earlier trees' values stay intact.
                if (existBomEntryIds != null && existBomEntryIds.add(superbomentryId)) {
                    isFirstAdd = true;
                    // 无需克隆
                } else {
                    bomData = bomData.clone();
                    origIdx = -1;
                }

				// A missing configcode or material is stored as 0.
				long configcode = node.getLong("configcode") == null ? 0L : node.getLong("configcode");
				updateBomRowData(bomTable, bomData, columnsNFIdx, origIdx,
						DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(), configcode);
				updateBomRowData(bomTable, bomData, columnsNFIdx, origIdx,
						DefaultField.BOMField.CHILDNUMERATOR.getName(), node.getBigDecimal("entryqtynumerator"));
				updateBomRowData(bomTable, bomData, columnsNFIdx, origIdx,
						DefaultField.BOMField.CHILDDENOMINATOR.getName(), node.getBigDecimal("entryqtydenominator"));
				// Child quantity is the numerator divided by the denominator, kept to 10 decimals
				// with HALF_DOWN; for example, 1/3 gives 0.3333333333. A zero denominator throws
				// ArithmeticException.
				BigDecimal entryqty = node.getBigDecimal("entryqtynumerator")
						.divide(node.getBigDecimal("entryqtydenominator"), 10, RoundingMode.HALF_DOWN);
				updateBomRowData(bomTable, bomData, columnsNFIdx, origIdx,
						DefaultField.BOMField.CHILDQTY.getName(), entryqty);
				long entrymaterial = node.getLong("entrymaterial_id") == null ? 0L : node.getLong("entrymaterial_id");
				updateBomRowData(bomTable, bomData, columnsNFIdx, origIdx,
						DefaultField.BOMField.CHILDMATERIAL.getName(), entrymaterial);

                // The type is read from the row array, which may be a clone, after the updates
                // above.
                String childtype = MRPUtil.convert(bomData[columnsNFIdx.get(DefaultField.BOMField.CHILDTYPE.getName())],
                        "");
                if ("B".equals(childtype)) {
                    // 原有BOM行变为副产，子项修改为普通
                    updateBomRowData(bomTable, bomData, columnsNFIdx, origIdx,
                            DefaultField.BOMField.CHILDTYPE.getName(), "A");
                }
                // Rows not yet in the table are added by zipFill. On a repeat claim, it is passed
                // the index of the first table row with the same entry id; the index it returns
                // becomes the node's row.
                if (origIdx < 0) {
                    int entryIdx = origIdx;
                    if (!isFirstAdd) {
                        entryIdx = bomTable.getCol(DefaultField.BOMField.ENTRYID.getName()).getFirstNoCheck(superbomentryId);
                    }
                    origIdx = bomTable.zipFill(bomData, entryIdx);
                }
            }
			Long id = node.getLong("id");
			// The node is keyed by the service's id; its row index is what loadTree reads and
			// writes.
			TreeNode child = new TreeNode(pid, id, origIdx);
			root.addChild(child);
			initNodes(child, parentIdMap, superBomDatas, superBomId2Idx,
					columnsNFIdx, existBomEntryIds, bomTable);
		}
	}

	/**
	 * Always writes into the row array. The table is written too only when the row already lives
	 * there (origIdx ≥ 0), so rows to be appended carry their values through the array.
	 */
	private static void updateBomRowData(BOMStructDataTable table, Object[] data, Map<String, Integer> columnsNFIdx,
										 int origIdx, String colName, Object value) {
		data[columnsNFIdx.get(colName)] = value;
		if (origIdx >= 0) {
			table.updateValue(colName, origIdx, value);
		}
	}

	private static Map<Long, List<JSONObject>> groupByParentId(JSONArray treeEntrys, Long configId) {
		Map<Long, List<JSONObject>> parentIdMap = new HashMap<>(16);
		for (Object obj : treeEntrys) {
			if (obj == null) {
				continue;
			}
			// Null elements are skipped, and elements that are not JSONObject are parsed from
			// their string form.
			JSONObject tree = obj instanceof JSONObject ?
					(JSONObject) obj : JSON.parseObject(obj.toString());
			Long pid = tree.getLong("pid");
			List<JSONObject> list = parentIdMap.computeIfAbsent(pid,
					k -> new ArrayList<>());
			list.add(tree);
			// 父项就是配置品
			if (pid == 0L && (tree.getLong("configcode") == null || tree.getLong("configcode") <= 0L)) {
				tree.put("configcode", configId);
			}
		}
		return parentIdMap;
	}

	/**
	 * One expanded BOM node: id from the service, dataIdx its structure-table row, or -1 for
	 * roots. Equality and hash use id alone, so a second child with the same id as a sibling is
	 * not added, and children are visited in HashSet order rather than insertion order.
	 */
	public static class TreeNode {
		private Long id;
		private Long config;
		private final Long pid;
		private final int dataIdx;
		private final Set<TreeNode> children = new HashSet<>();

		public TreeNode(Long pid, Long id, int dataIdx) {
			this.pid = pid;
			this.id = id;
			this.dataIdx = dataIdx;
		}

		public Long getConfig() {
			return config;
		}

		public void setConfig(Long config) {
			this.config = config;
		}

		public Long getPid() {
			return pid;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public void addChild(TreeNode child) {
			this.children.add(child);
		}

		public Set<TreeNode> getChildren() {
			return children;
		}

		public int getDataIdx() {
			return dataIdx;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TreeNode treeNode = (TreeNode) o;
			return Objects.equals(id, treeNode.id);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}

		@Override
		public String toString() {
			return id.toString();
		}
	}

}
