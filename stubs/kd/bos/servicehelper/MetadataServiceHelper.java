// Stand-in for the platform's metadata service: the entity designs of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.get().type(entityName);
    }
}
