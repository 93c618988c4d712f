// Stand-in for the platform's base-data field: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
