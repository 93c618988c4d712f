// Stand-in for the platform's complex property: a reference to a record of another entity of the
// in-memory store, whose design is looked up when asked for.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.orm.MemoryStore;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private final String complexTypeName;

    public DynamicComplexProperty(String name, String complexTypeName) {
        super(name, DynamicObject.class);
        this.complexTypeName = complexTypeName;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return MemoryStore.get().type(complexTypeName);
    }
}
