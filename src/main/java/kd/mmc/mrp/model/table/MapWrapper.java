/*
 * Shows one row array as a read-only Map keyed by column name, using a name-to-column-index map to
 * find each value. get and containsKey try the key as given, then upper-cased, then with the
 * "ENTRYENTITY." prefix in both forms. size and keySet come straight from the column map, and
 * every method that would change the map or list its values throws UnsupportedOperationException.
 */
package kd.mmc.mrp.model.table;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MapWrapper implements Map<String, Object> {

    /**
     * Held by reference together with the values array, so writes to either object show through
     * this map.
     */
    private Map<String, Integer> columns;

    private Object[] values;

    public MapWrapper(Map<String, Integer> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    @Override
    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        String keyName = key.toString();
        Integer idx = columns.get(keyName);
        if (idx == null) {
            idx = columns.get(keyName.toUpperCase(Locale.ENGLISH));
        }
        if (idx == null) {
            // The prefix goes on the key as passed, not the upper-cased form, and the next step
            // upper-cases the whole prefixed name.
            keyName = "ENTRYENTITY." + keyName;
            idx = columns.get(keyName);
        }
        if (idx == null) {
            idx = columns.get(keyName.toUpperCase(Locale.ENGLISH));
        }
        if (idx == null) {
            return null;
        }
        return values[idx.intValue()];
    }

    @Override
    public int size() {
        return columns.size();
    }

    @Override
    public boolean isEmpty() {
        return columns.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        String keyName = key.toString();
        if (columns.containsKey(keyName) ||
                columns.containsKey(keyName.toUpperCase(Locale.ENGLISH))) {
            return true;
        } else {
            keyName = "ENTRYENTITY." + keyName;
            return columns.containsKey(keyName) ||
                    columns.containsKey(keyName.toUpperCase(Locale.ENGLISH));
        }
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public Object put(String key, Object value) {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public Set<String> keySet() {
        return columns.keySet();
    }

    @Override
    public Collection<Object> values() {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

}
