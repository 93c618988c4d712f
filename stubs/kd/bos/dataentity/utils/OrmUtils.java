// Stand-in for the platform's ORM utilities: a deep copy of a record.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class OrmUtils {

    public static Object clone(DynamicObject src, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return MemoryStore.copy(src);
    }
}
