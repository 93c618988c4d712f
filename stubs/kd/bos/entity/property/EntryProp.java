// Stand-in for the platform's entry field: the lines of an entry of an entity design.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
