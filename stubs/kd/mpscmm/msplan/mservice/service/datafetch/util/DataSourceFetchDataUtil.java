// Stand-in for the sister module's data-source fetch: builds the query of a data source
// (mrp_resource_dataconfig) from its field transfer (mrp_billfieldtransfer) and maps the queried
// source rows onto the transfer's destination fields.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang.StringEscapeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceFetchDataUtil {

    /** The destination field that holds the material, filtered by master ids. */
    private static final String MATERIAL_FIELD = "entryentity.material";

    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIds) {
        FetchDataQueryModule queryMD = getQueryModuleByModel(modelId, masterIds);
        DataSet ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), queryMD.getMt(),
                queryMD.getOql(), queryMD.getqFilters(), null);
        return getDataSetByModel(queryMD, ds);
    }

    /**
     * Maps the queried source rows onto the destination fields of the data source's field transfer.
     */
    public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
        return ds.select(queryMD.getMappingFields());
    }

    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIds) {
        return getQueryModuleByModel(modelId, masterIds, null);
    }

    /**
     * The query reads the transfer's source bill. Its filters are the data source's own filter, the
     * material filter when master ids are given, and the given filter on source fields. Each mapping
     * row takes its source field, else the expression of its formula, else its constant value.
     */
    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIds, QFilter filter) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(modelId, "mrp_resource_dataconfig");
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(
                dataSource.getDynamicObject("billfieldtransfer").getPkValue(), "mrp_billfieldtransfer");
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(
                transfer.getDynamicObject("srcbill").getString("number"));
        String srcTypeName = srcType.getName();
        Map<String, IDataEntityProperty> allFields = getAllEntityProp(srcType);
        List<QFilter> filters = new ArrayList<>();
        String dsFilter = dataSource.getString("filter");
        if (StringUtils.isNotBlank(dsFilter)) {
            filters.add(QFilter.fromSerializedString(dsFilter));
        }
        if (filter != null) {
            filters.add(filter);
        }
        Set<String> srcFields = new LinkedHashSet<>();
        List<String> mappingFields = new ArrayList<>();
        Parser parser = new Parser();
        for (DynamicObject mapping : transfer.getDynamicObjectCollection("entryentity")) {
            String destField = mapping.getString("destfieldflag");
            String srcField = mapping.getString("sourcefieldflag");
            String formula = mapping.getString("calculateexc_tag");
            String expression = StringUtils.isBlank(formula) ? null : JSON.parseObject(formula).getString("expression");
            String constant = mapping.getString("calculateexc");
            String value;
            if (StringUtils.isNotBlank(srcField)) {
                value = srcField;
                srcFields.add(srcField);
                if (masterIds != null && MATERIAL_FIELD.equalsIgnoreCase(destField)) {
                    transMaterial(masterIds, filters, allFields, srcField);
                }
            } else if (StringUtils.isNotBlank(expression)) {
                value = expression.replace(srcTypeName + ".", "");
                collectFields(parser.parseExpr(value), srcFields);
            } else if (StringUtils.isNotBlank(constant)) {
                value = toLiteral(constant);
            } else {
                continue;
            }
            mappingFields.add(value + " as " + destField);
        }
        return new FetchDataQueryModule(srcTypeName, String.join(",", srcFields), filters.toArray(new QFilter[0]),
                mappingFields.toArray(new String[0]));
    }

    /**
     * The fields of the entity and of its entries, keyed in lower case by name, and by
     * "entry.field" for entry fields.
     */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType type) {
        Map<String, IDataEntityProperty> allFields = new HashMap<>();
        for (EntityType entity : type.getAllEntities().values()) {
            String prefix = type.getName().equals(entity.getName()) ? "" : entity.getName() + '.';
            for (Map.Entry<String, IDataEntityProperty> field : entity.getFields().entrySet()) {
                allFields.put((prefix + field.getKey()).toLowerCase(Locale.ENGLISH), field.getValue());
            }
        }
        return allFields;
    }

    /**
     * Turns a source field path into the path of the material id: a base-data field is followed to
     * the master id of the referenced entity when it has one, else to its id. With master ids given,
     * a filter on that path is added to filters.
     */
    public static String transMaterial(Set<Long> masterIds, List<QFilter> filters,
            Map<String, IDataEntityProperty> allFields, String path) {
        IDataEntityProperty property = allFields.get(path.toLowerCase(Locale.ENGLISH));
        String materialPath = path;
        if (property instanceof DynamicComplexProperty) {
            DynamicObjectType refType = ((DynamicComplexProperty)property).getComplexType();
            materialPath = path + (refType.getProperty("masterid") != null ? ".masterid" : ".id");
        }
        if (masterIds != null) {
            filters.add(new QFilter(materialPath, "in", masterIds));
        }
        return materialPath;
    }

    private static void collectFields(Expr expr, Set<String> fields) {
        if (expr instanceof UnresolvedAttribute) {
            fields.add(String.join(".", ((UnresolvedAttribute)expr).getNameParts()));
        }
        if (expr.getChildren() != null) {
            for (Expr child : expr.getChildren()) {
                collectFields(child, fields);
            }
        }
    }

    /**
     * A constant keeps true, false and numbers as they are; any other text becomes a string literal.
     * Java escapes and one pair of surrounding quotes are removed first.
     */
    private static String toLiteral(String constant) {
        String value = StringEscapeUtils.unescapeJava(constant);
        if (value.startsWith("\"") || value.startsWith("'")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"") || value.endsWith("'")) {
            value = value.substring(0, value.length() - 1);
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) || value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }
}
