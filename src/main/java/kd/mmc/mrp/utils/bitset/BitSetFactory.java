/*
 * Creates a new, empty IntBitSet on each call, with no caching.
 */
package kd.mmc.mrp.utils.bitset;

/**
 * 位集合工厂
 */
public class BitSetFactory {

    public static IntBitSet createIntBitSet() {
        return new IntBitSet();
    }
}
