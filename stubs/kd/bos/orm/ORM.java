// Stand-in for the platform's ORM: queries on the in-memory store's records.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each call goes to the single MemoryStore instance. The queryDataSet overloads pass a null order
 * and a top of -1 down to the full form, and queryOne hands off to QueryServiceHelper. getQuerySql
 * only builds SQL text, joining the non-null filters' toString output with AND.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.get().query(entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) MemoryStore.get().type(entityName).createInstance();
    }

    public boolean exists(String entityName, Object pk) {
        return MemoryStore.get().find(entityName, pk) != null;
    }

    /**
     * The query as one SQL request on the entity's table.
     */
    public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        StringBuilder sql = new StringBuilder("SELECT ").append(selectFields).append(" FROM ")
                .append(MemoryStore.get().type(entityName).getAlias());
        String and = " WHERE ";
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                sql.append(and).append(filter);
                and = " AND ";
            }
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return new SqlTreeNode(new SqlRequest(MemoryStore.get().type(entityName).getDBRouteKey(), sql.toString(), null));
    }
}
