// Stand-in for the platform's select-list builder: every field of an entity design.
package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;

public class SelectFieldBuilder {

    private final String entityName;

    private final Map<String, IDataEntityType> typeCache;

    public SelectFieldBuilder(String entityName, Map<String, IDataEntityType> typeCache) {
        this.entityName = entityName;
        this.typeCache = typeCache;
    }

    /**
     * The header fields, and with {@code withEntries} the fields of each entry as "entry.field".
     */
    public String buildSelectFields(boolean withEntries) {
        MainEntityType type = (MainEntityType) typeCache.computeIfAbsent(entityName, k -> MemoryStore.get().type(k));
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.add(p.getName());
            } else if (withEntries && p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    if (!(f instanceof DynamicCollectionProperty)) {
                        fields.add(p.getName() + "." + f.getName());
                    }
                }
            }
        }
        return String.join(",", fields);
    }
}
