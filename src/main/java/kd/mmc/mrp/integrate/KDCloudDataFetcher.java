/*
 * Builds the data set for a resource data model and wraps it for the MRP run. queryDatas loads the
 * model configuration into instance fields and builds the query. It then reads from the run log's
 * data-version snapshot when one exists, and otherwise queries live through the ORM with the SQL
 * logged. Resolver and caller filters are applied, then the result is ordered by the requested
 * columns plus the configured sort fields. fetchDatas calls queryDatas first and reuses the
 * configuration it stored, so those fields hold only the latest model queried.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * 获取数据接口的实现
 */
public class KDCloudDataFetcher implements IMRPDataFetcher {
    private static final Log logger = LogFactory.getLog(KDCloudDataFetcher.class);
    protected IMRPEnvProvider ctx;
    private DynamicObject mrpDs;
    private FetchDataQueryModule dataQueryModule;
    private String resId;
    private String resNumber;

    /**
     * Direction suffixes appended to every order-by column when the field transfer config sets a
     * sort type.
     */
    protected String TYPE_ASC = "asc";
    protected String TYPE_DESC = "desc";

    public KDCloudDataFetcher(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /**
     * 抓取数据的方法
     */
    @Override
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols) {
        return fetchDatas(modelId, metaCols, null, false);
    }

    @Override
    public DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
        final ORM orm = ORM.create();
        // Stores the model config, its id and its number in fields. fetchDatas reads them after
        // this call returns.
        mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        resId = String.valueOf(mrpDs.get("id"));
        resNumber = mrpDs.getString("number");
        // A filter with isSelectFilter false is built into the query model itself. In every other
        // case, including a null filter, the plain model query is used.
        if (filter != null && !isSelectFilter) {
            // 按过滤条件构建查询模型
            dataQueryModule = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(modelId), QFilter.fromSerializedString(filter));
        } else {
            dataQueryModule = DataSourceUtil.getQueryModuleByModel(Long.valueOf(modelId), null);
        }
        final String mt = dataQueryModule.getMt();
        final String oql = dataQueryModule.getOql();
        final String className = this.getClass().getName();
        QFilter[] qFilters = dataQueryModule.getqFilters();
        //将过滤条件过滤提前，过滤条件不为空
        boolean isFilter = filter != null && isSelectFilter;
        if (isFilter) {
            //将过滤条件作为新的过滤器 过滤源单据
            final QFilter qFilter = QFilter.fromSerializedString(filter);
            //取过滤字段对应的源单据物料字段
            String srcMaterial = DataSourceUtil.getSrcMaterialField(mrpDs, qFilter.getProperty());
            if (StringUtils.isNotBlank(srcMaterial)) {
                qFilter.__setProperty(srcMaterial);
                // Prepends the remapped filter: with 2 existing filters the new array has 3,
                // holding the caller's filter at index 0 and the originals at 1 and 2.
                QFilter[] newFilters = new QFilter[qFilters.length + 1];
                System.arraycopy(qFilters, 0, newFilters, 1, qFilters.length);
                newFilters[0] = qFilter;
                qFilters = newFilters;
                // Cleared so the same filter is not applied a second time after the model
                // transformation.
                isFilter = false;
            }
        }
        DataSet ds = null;
        // The run log is looked up by number to find its data version. A missing log or version
        // leads to a live query.
        final DynamicObject runlog = BusinessDataServiceHelper.loadSingle("mrp_caculate_log",
                "id, dataversion", new QFilter[]{new QFilter("number", "=", ctx.getRunLogNumber())});
        DynamicObject dataVersion = null;
        if (runlog != null) {
            dataVersion = runlog.getDynamicObject("dataversion");
        }
        if (dataVersion != null) {
            final Long versionId = dataVersion.getLong("id");
            //存在数据版本时从快照中获取数据
            final MMCSnapDataVisitor visitor = new MMCSnapDataVisitor();
            // Reads from the versioned snapshot. A null result falls through to the live query
            // below.
            ds = visitor.localFastDataVisit(versionId, null, mt, oql, qFilters, null);
        }
        //未取到快照数据时实时抓取数据
        if (null == ds) {
            ds = loadRealTimeDatas(orm, mt, qFilters, mrpDs, className, oql);
        }
        final IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();
        String algoFilter;
        // Applies the resolver's algorithm filter only when there is a resolver and it returns a
        // non-null filter for this model id and number.
        if (dataResolver != null && (algoFilter = dataResolver.getAlgoFilterStr(resId, resNumber)) != null) {
            ds = ds.where(algoFilter);
        }
        ds = DataSourceUtil.getDataSetByModel(dataQueryModule, ds);
        // 源单：物料字段 过滤
        if (isFilter) {
            final QFilter qFilter = QFilter.fromSerializedString(filter);
            // Reached only when the select filter could not be mapped to a source material field,
            // so it filters the transformed rows in memory.
            ds = ds.filter(qFilter.toString());
        }
        final DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");
        final DynamicObject transferDynCache = BusinessDataServiceHelper.loadSingleFromCache(transferDyn.getLong("id"), "mrp_billfieldtransfer");
        final DynamicObjectCollection fieldMappingAll = transferDynCache.getDynamicObjectCollection("entryentity");
        final RowMeta rowMeta = ds.getRowMeta();
        // 移除结果集中不存在的列
        metaCols.removeIf(s -> rowMeta.getFieldIndex(s, false) < 0);
        // Insertion order keeps the requested columns first. Sort fields already present are not
        // added twice.
        Set<String> metaColList = new LinkedHashSet<>(metaCols);
        final String sorttype = transferDynCache.getString("sorttype");
        // 排序类型
        String sort = "";
        // Any sort type other than "0" or "1" leaves sort empty, so columns are ordered without a
        // direction suffix.
        if (StringUtils.equals(sorttype, "0")) {
            // 升序
            sort = TYPE_ASC;
        } else if (StringUtils.equals(sorttype, "1")) {
            sort = TYPE_DESC;
        }
        // 追加排序字段
        for (final DynamicObject mappingEntry : fieldMappingAll) {
            final boolean issortfield = mappingEntry.getBoolean("issortfield");
            if (issortfield) {
                metaColList.add(mappingEntry.getString("destfieldflag"));
            }
        }

        final DataSet metaRs;
        if (metaColList.isEmpty()) {
            metaRs = ds;
        } else {
            final String[] metaArrays = metaColList.toArray(new String[0]);
            if (StringUtils.isNotBlank(sort)) {
                for (int i = 0; i < metaArrays.length; i++) {
                    // A column "material" becomes "material asc" when the sort type is "0".
                    metaArrays[i] = String.format("%s %s", metaArrays[i], sort);
                }
            }
            // Every column kept in metaColList becomes a sort key, so the result is ordered by the
            // requested columns first and then by the sort fields.
            metaRs = ds.orderBy(metaArrays);
        }
        return metaRs;
    }

    @Override
    public DynamicRowSet fetchDatas(final String modelId, Set<String> metaCols, final String filter, final boolean isSelectFilter) {
        final DataSet ds = queryDatas(modelId, metaCols, filter, isSelectFilter);

        // The row map starts empty. The wrapped data set carries the actual rows.
        HashMap<String, ArrayList<Object[]>> all = new HashMap<>();
        final IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();
        // Uses the config that queryDatas just stored, so this must stay after that call.
        String resId = String.valueOf(mrpDs.get("id"));
        String resNumber = mrpDs.getString("number");
        return visitDataSet(ds, metaCols, all, dataResolver, resId, resNumber);

    }

    private DataSet loadRealTimeDatas(final ORM orm, final String mt, final QFilter[] filters, final DynamicObject mrpDs, final String className, final String oql) {
        try {
            // The SQL tree is built only for logging. Any failure while building or logging it is
            // caught and logged, and the real query below still runs.
            final SqlTreeNode root = orm.getQuerySql(mt, oql, filters, null, 0, -1);
            logSql(ctx, root, mrpDs.getString("name"), mrpDs.getString("number"), className, mt);
        } catch (final Throwable e) {
            logger.error(String.format("mrprunner-fetch-datas-%s-parseSQLFailed", className), e);
        }
        return orm.queryDataSet(className, mt, oql, filters, null);
    }

    private DynamicRowSet visitDataSet(final DataSet ds, final Set<String> metaCols, final HashMap<String, ArrayList<Object[]>> all, final IMRPDataSourceResolver dataResolver, final String resId, final String resNumber) {
        final RowMeta meta = ds.getRowMeta();
        // Field names are copied in row-meta order, so array positions match the data set's field
        // indexes.
        final String[] metas = new String[meta.getFieldCount()];
        int idx = 0;
        for (int i = 0, len = meta.getFieldCount(); i < len; i++) {
            final String name = meta.getFieldName(i);
            metas[idx++] = name;
        }
        final DynamicRowSet rs = new DynamicRowSet();
        rs.setMetas(metas);
        rs.setRows(all);
        rs.setData(ds);
        rs.setModelId(resId);
        rs.setModelNumber(resNumber);
        return rs;
    }

    /**
     * Walks the SQL tree depth-first, logging each node's route, SQL and parent key at warn level;
     * nodes without a request are skipped but their children are still visited.
     */
    public static void logSql(final IMRPEnvProvider ctx, final SqlTreeNode node, final String dsName, final String dsNumber, final String className, final String mt) {
        final SqlRequest req = node.getValue();
        if (req != null) {
            logger.warn(String.format("mrprunner-fetch-datas-%s, rl: %s, dsname: %s(%s), mt: %s, route: %s, sql: %s, ppk: %s", className, ctx.getRunLogNumber(), dsName, dsNumber, mt, req.getDbRoute(), req.getSql(), req.getParentFK()));
        }

        final List<SqlTreeNode> children = node.getChildren();
        if (children == null) return;

        for (final SqlTreeNode c : children) {
            logSql(ctx, c, dsName, dsNumber, className, mt);
        }
    }
}
