// Stand-in for the platform's distributed cache of one region: text values and hashes of text fields,
// held in memory.
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {

    /** The value of the key, or null. */
    String get(String key);

    /** The field of the key's hash, or null. */
    String get(String key, String field);

    /** All fields of the key's hash, a copy; empty when there is none. */
    Map<String, String> getAll(String key);

    /** A null value drops the key's value. */
    void put(String key, String value);

    /** A null value drops the field. */
    void put(String key, String field, String value);

    /** Drops the key's value and hash. */
    void remove(String key);
}
