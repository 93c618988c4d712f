// Stand-in for the platform's query service: queries on the in-memory store's records; the
// DynamicObject results hold the selected values under their aliases.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * All queries here go to the in-memory store and algoKey is never passed on. Each result property
 * is typed Object, so a value keeps whatever type the store's data set holds for it rather than
 * one taken from the entity's field.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.get().query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entityName, selectFields, filters, null, 1);
        return result.isEmpty() ? null : result.get(0);
    }

    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DataSet ds = queryDataSet(null, entityName, selectFields, filters, orderBy, top);
        Field[] fields = ds.getRowMeta().getFields();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (Field field : fields) {
            type.getProperties().add(new DynamicProperty(field.getAlias(), Object.class));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                obj.set(fields[i].getAlias(), row.get(i));
            }
            result.add(obj);
        }
        return result;
    }
}
