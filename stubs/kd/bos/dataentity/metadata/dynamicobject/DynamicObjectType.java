// Stand-in for the platform's dynamic object type: the properties of an entity (or entry) design.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The property of that name, null when the design has none.
     */
    public DynamicProperty getProperty(String name) {
        for (IDataEntityProperty p : properties) {
            if (p.getName().equals(name)) {
                return (DynamicProperty) p;
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    public Object createInstance() {
        DynamicObject obj = new DynamicObject(this);
        IDataEntityProperty pk = getPrimaryKey();
        if (pk != null && pk.getPropertyType() == Long.class) {
            obj.set(pk.getName(), 0L);
        }
        return obj;
    }
}
