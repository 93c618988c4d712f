// Stand-in for the platform's save service: stores the records in the in-memory store, new ids
// for records and entry lines whose id is zero.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            MemoryStore.get().save(obj);
        }
        return dataEntities;
    }
}
