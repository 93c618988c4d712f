// Stand-in for the platform's business data service: whole records of the in-memory store (the
// select list is not needed, every field is loaded).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.get().find(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.get().load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The record, null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get().find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    /** The first record for which the filters hold, null when there is none. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> result = MemoryStore.get().load(entityName, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    /** An empty record of the entity's design. */
    public static DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) MemoryStore.get().type(entityName).createInstance();
    }
}
