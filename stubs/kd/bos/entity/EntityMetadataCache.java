// Stand-in for the platform's metadata cache: the entity designs of the in-memory store.
package kd.bos.entity;

import kd.bos.orm.MemoryStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MemoryStore.get().type(entityNumber);
    }
}
