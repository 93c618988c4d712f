/*
 * Keeps a set of ints in a java.util.BitSet and iterates it in ascending order through the BitSet
 * stream. A clone gets its own copy of the BitSet, so later changes to one set do not reach the
 * other.
 */
package kd.mmc.mrp.utils.bitset;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;

/**
 * 非负整数集合，按位存储；按升序迭代
 */
public class IntBitSet implements Iterable<Integer>, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * BitSet grows as bits are set; a negative index makes it throw IndexOutOfBoundsException.
     */
    private BitSet bits = new BitSet();

    public boolean get(int idx) {
        return bits.get(idx);
    }

    public void set(int idx) {
        bits.set(idx);
    }

    public void remove(int idx) {
        bits.clear(idx);
    }

    @Override
    public Iterator<Integer> iterator() {
        return bits.stream().iterator();
    }

    @Override
    public IntBitSet clone() {
        IntBitSet clone = new IntBitSet();
        clone.bits = (BitSet) bits.clone();
        return clone;
    }
}
