// Stand-in for the platform's main entity type: an entity design of the host data with its table
// and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private final String alias;

    private final String dbRouteKey;

    public MainEntityType(String name, String alias, String dbRouteKey) {
        super(name);
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
    }

    /** The table that raw SQL uses for the entity. */
    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /**
     * The header and every entry type, by name.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        addEntities(this, all);
        return all;
    }

    /**
     * The fields of the header and of every entry, by name.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    private static void addEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addEntities((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }
}
