/*
 * Helpers for MRP data sources, in three groups. Several methods only delegate to
 * DataSourceFetchDataUtil to build fetch query models and datasets. Two expression checks parse a
 * string with SqlExprParser and walk the Expr tree recursively: one checks attribute paths against
 * an entity's metadata, the other tries to resolve every function call. The last two methods read
 * a data source's field-transfer setting (mrp_billfieldtransfer): one finds the source field
 * mapped to a material field, the other decides whether the source counts as a dependent
 * requirement.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.schema.RegisterSchema;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

import org.apache.commons.lang.StringEscapeUtils;

public class DataSourceUtil {

    public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
        return DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);
    }

    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
        return DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet);
    }

    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
        return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, masterIdSet);
    }

    /**
     * Passes null as the master id set, so only the given filter is forwarded to the
     * three-argument overload.
     */
    public static FetchDataQueryModule getQueryModuleByModelFilter(Long modelId, QFilter filter) {
        return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, null, filter);
    }

    /**
     * 检查表达式合法性
     *
     * @return 表达式中在实体上找不到的字段路径
     */
    public static List<String> checkExpr(String exprStr, String entityName) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Parser sqlParser = getParser();
        Expr expr = sqlParser.parseExpr(exprStr);
        // An empty list means every attribute path in the expression was found on the entity.
        return resolver(expr, dataEntityType);
    }

    /**
     * Walks the dotted name parts of each UnresolvedAttribute down the entity's type tree and
     * records the path of any part that cannot be navigated. Example: for entity pur_order and
     * parts [pur_order, material, nosuch], the first part is taken as the entity prefix. The
     * complex property material then moves the walk into its type, and the missing nosuch records
     * "pur_order.material.nosuch".
     */
    private static List<String> resolver(Expr expr, DynamicObjectType type) {
        List<String> result = new ArrayList<>();
        if (expr instanceof UnresolvedAttribute) {
            List<String> nameParts = ((UnresolvedAttribute)expr).getNameParts();
            Iterator<String> iterator = nameParts.iterator();
            StringBuilder sb = new StringBuilder(16);
            DynamicObjectType currentType = type;
            boolean first = true;
            while (iterator.hasNext()) {
                String next = iterator.next();
                sb.append(next);
                if (first) {
                    first = false;
                    // Only the first part may be the entity name, compared case-insensitively; it
                    // is skipped as a prefix instead of being looked up as a property.
                    if (type.getName().equalsIgnoreCase(next)) {
                        sb.append('.');
                        continue;
                    }
                }
                DynamicProperty property = currentType.getProperty(next);
                // The recorded path includes the missing part itself, and the walk stops, so each
                // attribute adds at most one entry.
                if (property == null) {
                    result.add(sb.toString());
                    break;
                } else if (iterator.hasNext()) {
                    if (property instanceof DynamicCollectionProperty) {
                        DynamicCollectionProperty entryProp = (DynamicCollectionProperty)property;
                        currentType = (DynamicObjectType)entryProp.getItemType();
                        sb.append('.');
                    } else if (property instanceof DynamicComplexProperty) {
                        DynamicComplexProperty complexProp = (DynamicComplexProperty)property;
                        currentType = (DynamicObjectType)complexProp.getComplexType();
                        sb.append('.');
                    } else {
                        // A simple property cannot be navigated further, so the following part is
                        // consumed, appended and reported; any parts after it are ignored.
                        sb.append('.').append(iterator.next());
                        result.add(sb.toString());
                        break;
                    }
                }
            }
        }
        // Children are checked from the root entity type, not from currentType, so nested
        // attributes inside functions or operators are resolved from the entity root.
        List<Expr> children = expr.getChildren();
        if (children != null) {
            for (Expr child : children) {
                result.addAll(resolver(child, type));
            }
        }
        return result;
    }

    /**
     * Returns one message per function call that fails to resolve; an empty list means every call
     * resolved.
     */
    public static List<String> checkFunCall(String exprStr) {
        Parser sqlParser = getParser();
        Expr expr = sqlParser.parseExpr(exprStr);
        return resolver(expr);
    }

    private static Parser getParser() {
        return new SqlExprParser();
    }

    private static List<String> resolver(Expr expr) {
        List<String> result = new ArrayList<>();
        List<Expr> children = expr.getChildren();
        if (expr instanceof UnresolvedFuncall) {
            // Each call is resolved against a freshly constructed RegisterSchema; only a failure
            // is recorded, and the resolved result is discarded.
            try {
                ((UnresolvedFuncall)expr).resolve(new RegisterSchema());
            } catch (Exception e) {
                String msg = e.getMessage();
                // A null message becomes an empty string, so a failing call still adds exactly one
                // entry.
                msg = (msg == null) ? "" : msg;
                result.add(msg);
            }
        }
        // Children are walked even when the node is a function call, so nested calls are checked
        // too.
        if (children != null) {
            for (Expr child : children) {
                result.addAll(resolver(child));
            }
        }
        return result;
    }

    /**
     * 获取物料字段对应的源单字段
     *
     * @param mrpDs 数据源
     * @return 源单字段
     */
    public static String getSrcMaterialField(DynamicObject mrpDs, String materialField) {
        // 取数设置
        DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");
        // The data source must reference a transfer setting; it is reloaded from the cache by id
        // to read its mapping rows and source bill.
        transferDyn = BusinessDataServiceHelper.loadSingleFromCache(transferDyn.getLong("id"), "mrp_billfieldtransfer");
        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
        // 源单单据标识
        DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");
        MainEntityType srcType =
            MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
        String srcTypeName = srcType.getName();
        Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(srcType);
        // Stays an empty string when no mapping row targets materialField.
        String src = "";
        for (DynamicObject mapping : fieldMappingAll) {
            String destField = mapping.getString("destfieldflag");// 目标字段
            String srcField = mapping.getString("sourcefieldflag"); // 源单字段
            String formula = mapping.getString("calculateexc_tag");// 公式
            // The target field is matched case-insensitively, and the break below means only the
            // first matching row is used.
            if (!(materialField.equalsIgnoreCase(destField))) {
                continue;
            }
            // A directly mapped source field takes precedence over a formula.
            if (StringUtils.isNotBlank(srcField)) {
                src = srcField;
            } else {
                // The formula is JSON whose "expression" key holds the source path; an empty
                // formula or a missing expression throws a KDBizException naming the data source,
                // the setting and the target field.
                boolean isUnSet = StringUtils.isEmpty(formula);
                JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                src = jo == null ? null : jo.getString("expression");
                if (src == null || StringUtils.isEmpty(src)) {
                    throw new KDBizException(new ErrorCode("EMPTY_FIELD_CONTENT", String.format(
                            ResManager.loadKDString("数据源“%1$s, id: %2$s”的取数设置“%3$s, id: %4$s”字段“%5$s”未设置。", "DataSourceUtil_0", "mmc-mrp-mservice",
                                    new Object[0]), mrpDs.getString("name"), mrpDs.getString("id"),
                            transferDyn.getString("name"), transferDyn.getString("id"), destField)));
                }
                // 去掉单据前缀
                src = src.replace(srcTypeName + ".", "");
            }
            // Both the direct field and the formula expression pass through transMaterial with all
            // properties of the source entity type.
            src = DataSourceFetchDataUtil.transMaterial(null, null, allFields, src);
            break;
        }
        return src;
    }
    
    /**
     * 是否相关需求：取数设置同时映射了产品、供应单据，且相关性公式为真
     * 
     * @param mrpDs 数据源数据包
     * @return 是否相关需求
     */
    public static boolean isDependRequire(DynamicObject mrpDs) {
        //取数设置
        DynamicObject billfieldtransfer = mrpDs.getDynamicObject("billfieldtransfer");
        // Loads the full transfer setting by primary key, not from the cache, to read every
        // mapping row.
        billfieldtransfer = BusinessDataServiceHelper.loadSingle(billfieldtransfer.getPkValue(), "mrp_billfieldtransfer");
        DynamicObjectCollection entryentity = billfieldtransfer.getDynamicObjectCollection("entryentity");
        boolean isContainPro = false;
        boolean isContainSource = false;
        boolean isContainDepend = false;
        // Mapping rows are matched on destfieldflag case-insensitively; a row matches at most one
        // of the three fields.
        for (DynamicObject entry : entryentity) {
            if(DefaultField.RequireField.ISDEPENDENT.getName().equalsIgnoreCase(entry.getString("destfieldflag"))) {
                // The flag is evaluated from calculateexc; a row with an empty condition leaves
                // the flag unchanged, and when several rows are non-empty the last one decides.
                String condition = entry.getString("calculateexc");
                if(kd.bos.util.StringUtils.isNotEmpty(condition)) {
                    //非true,false字符处理
                    condition = StringEscapeUtils.unescapeJava(condition);
                    if(condition.startsWith("\"") || condition.startsWith("'")) {
                        condition = condition.substring(1);
                    }
                    if(condition.endsWith("\"") || condition.endsWith("'")) {
                        condition = condition.substring(0, condition.length() - 1);
                    }
                    isContainDepend = MRPUtil.convert(condition, Boolean.FALSE);
                }
            } else if(DefaultField.RequireField.PRODUCT.getName().equalsIgnoreCase(entry.getString("destfieldflag"))) {
                isContainPro = true;
            } else if(DefaultField.RequireField.SUPPLYBILLID.getName().equalsIgnoreCase(entry.getString("destfieldflag"))) {
                isContainSource = true;
            }
        }
        // A dependent requirement needs all three: a product mapping, a supply bill id mapping and
        // a dependency condition that converts to true.
        return isContainPro && isContainSource && isContainDepend;
    }
}
