/*
 * A string-keyed map that stores its values in an array, while the key-to-index header is shared
 * by every map of the same shape. parseHeader builds a header once from a sample map, and wrap
 * then copies one record's values into a fresh array. The key set is fixed: put accepts only
 * header keys, and removal fails because the entry iterator has no remove. The shared header must
 * not change after maps are wrapped, since each array is sized to the header at that time.
 */
package kd.mmc.mrp.model;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 压缩存储的Map：字段名到下标的表头由同结构的Map共用，值存于数组
 */
public class ArrayBasedHashMap extends AbstractMap<String, Object> {

    private final Map<String, Integer> header;
    private final Object[] values;

    private ArrayBasedHashMap(Map<String, Integer> header) {
        this.header = header;
        // The array length equals the header size at creation, and each header index points into
        // it.
        this.values = new Object[header.size()];
    }

    /**
     * Maps each field name of info to an array index.
     */
    public static Map<String, Integer> parseHeader(Map<String, Object> info) {
        // Indices follow info's iteration order, taken from the current size: keys a, b, c give
        // a=0, b=1, c=2.
        Map<String, Integer> header = new HashMap<>(info.size());
        for (String key : info.keySet()) {
            header.put(key, header.size());
        }
        return header;
    }

    /**
     * Copies the values of the header's fields out of info.
     */
    public static Map<String, Object> wrap(Map<String, Integer> header, Map<String, Object> info) {
        ArrayBasedHashMap map = new ArrayBasedHashMap(header);
        for (Map.Entry<String, Integer> entry : header.entrySet()) {
            // Header keys missing from info become null, and keys of info outside the header are
            // dropped.
            map.values[entry.getValue()] = info.get(entry.getKey());
        }
        return map;
    }

    @Override
    public Object get(Object key) {
        Integer idx = header.get(key);
        // A null result means either a key outside the header or a stored null; containsKey tells
        // them apart.
        return idx == null ? null : values[idx];
    }

    @Override
    public boolean containsKey(Object key) {
        // True for every header key, even when its value is null.
        return header.containsKey(key);
    }

    @Override
    public int size() {
        return header.size();
    }

    /**
     * Only fields of the header can be set.
     */
    @Override
    public Object put(String key, Object value) {
        Integer idx = header.get(key);
        if (idx == null) {
            // New keys cannot be added, because the array has no slot for them.
            throw new UnsupportedOperationException(key);
        }
        Object old = values[idx];
        values[idx] = value;
        return old;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return new AbstractSet<Map.Entry<String, Object>>() {

            @Override
            public Iterator<Map.Entry<String, Object>> iterator() {
                Iterator<Map.Entry<String, Integer>> its = header.entrySet().iterator();
                return new Iterator<Map.Entry<String, Object>>() {

                    @Override
                    public boolean hasNext() {
                        return its.hasNext();
                    }

                    @Override
                    public Map.Entry<String, Object> next() {
                        Map.Entry<String, Integer> entry = its.next();
                        // Each entry holds the value at the time it is read and is immutable, so
                        // values can be changed only through put.
                        return new SimpleImmutableEntry<>(entry.getKey(), values[entry.getValue()]);
                    }
                };
            }

            @Override
            public int size() {
                return header.size();
            }
        };
    }
}
