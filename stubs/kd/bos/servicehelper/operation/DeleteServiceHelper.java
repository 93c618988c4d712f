// Stand-in for the platform's delete service: removes the matching records of the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.get().delete(entityName, filters);
    }
}
