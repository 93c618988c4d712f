// Stand-in for the platform's data record: values by property name over an entity design; a
// base-data reference holds the referenced id and gives the referenced record of the in-memory
// store, an entry gives its lines.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;
import kd.bos.xdb.merge.resultset.ObjectConverter;

public class DynamicObject implements java.io.Serializable {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    /**
     * A record whose numbers, booleans and reference ids read as 0 or false until set.
     */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                values.put(p.getName(), 0L);
            } else if (Number.class.isAssignableFrom(p.getPropertyType()) || p.getPropertyType() == Boolean.class) {
                values.put(p.getName(), ObjectConverter.convert(0, p.getPropertyType()));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * The stored values: ids for references that were not read yet, lines for entries.
     */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        Object v = values.get(name);
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.indexOf('.') > 0) {
            return MemoryStore.value(this, name);
        }
        if (p instanceof DynamicComplexProperty && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = "0".equals(v.toString()) ? null : MemoryStore.get().find(((DynamicComplexProperty) p).getComplexType().getName(), v);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        if (p instanceof DynamicCollectionProperty && v == null) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType());
            values.put(name, v);
        }
        return v;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        return (String) ObjectConverter.convert(scalar(name), String.class);
    }

    public long getLong(String name) {
        Long v = (Long) ObjectConverter.convert(scalar(name), Long.class);
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = (Integer) ObjectConverter.convert(scalar(name), Integer.class);
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        Boolean v = (Boolean) ObjectConverter.convert(scalar(name), Boolean.class);
        return v != null && v;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = (BigDecimal) ObjectConverter.convert(scalar(name), BigDecimal.class);
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return (Date) ObjectConverter.convert(scalar(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private Object scalar(String name) {
        Object v = values.containsKey(name) ? values.get(name) : get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
