/*
 * Keeps rows in memory as a list of chunks, each sized to hold bufferSize rows, so growth adds a
 * chunk instead of copying one large array. add fills the last chunk, and get and update split an
 * index into a chunk number and an offset. The inner iterator walks the chunks in order, and size
 * is counted as rows are added.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemoryGrid implements GridData.Grid, Serializable {

    private static final long serialVersionUID = 1L;

    private int bufferSize = 6000;

    /**
     * Invariant: every chunk before the last holds exactly bufferSize rows, which is what lets get
     * and update find a row by division alone.
     */
    private List<List<Object[]>> store;

    private List<Object[]> currentBuffer;

    private int size = 0;

    public MemoryGrid(int bufferSize) {
        this.bufferSize = bufferSize;
        store = new ArrayList<>(10000);
        // The grid always starts with one empty chunk, so add, isEmpty and the iterator can assume
        // a last chunk exists.
        store.add(currentBuffer = new ArrayList<Object[]>(bufferSize));
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new InnerIterator();
    }

    @Override
    public int size() {
        return size;
    }

    public void add(Object[] row) {
        size++;
        // A new chunk is opened only when a row arrives for a full one, so a grid holding exactly
        // 6000 rows with bufferSize 6000 has no empty trailing chunk.
        if (currentBuffer.size() == bufferSize) {
            store.add(currentBuffer = new ArrayList<>(bufferSize));
        }
        currentBuffer.add(row);
    }

    public Object[] get(int idx) {
        // Example: with bufferSize 6000, idx 12005 gives chunk 2 and offset 5. A bufferSize of 0
        // makes this division throw ArithmeticException.
        int pos = idx / bufferSize;
        return store.get(pos).get(idx % bufferSize);
    }

    public void addAll(List<Object[]> rows) {
        Iterator<Object[]> iter = rows.iterator();
        while (iter.hasNext()) {
            this.add(iter.next());
        }
    }

    @Override
    public void clear() {
        size = 0;
        store.clear();
        currentBuffer.clear();
        // Leaves one fresh empty chunk, which restores the state the constructor creates.
        store.add(currentBuffer = new ArrayList<Object[]>(bufferSize));
    }

    @Override
    public boolean isEmpty() {
        // True only in the starting state of one chunk with no rows.
        return currentBuffer.isEmpty() && store.size() == 1;
    }

    @Override
    public void update(int rowIdx, Object[] row) {
        int pos = rowIdx / bufferSize;
        store.get(pos).set(rowIdx % bufferSize, row);
    }

    @Override
    public void updateValue(int rowIdx, int colIdx, Object colValue) {
        // get returns the stored array itself, so setting the element changes the row without
        // calling update.
        Object[] rowData = get(rowIdx);
        rowData[colIdx] = colValue;
    }

    private class InnerIterator implements Iterator<Object[]> {

        private Iterator<List<Object[]>> storeIter = store.iterator();

        /**
         * Runs when the iterator is created; this relies on the store always holding at least one
         * chunk.
         */
        private Iterator<Object[]> currentIter = storeIter.next().iterator();

        @Override
        public boolean hasNext() {
            boolean ret = currentIter.hasNext();
            if (ret) {
                return true;
            }
            // When the current chunk is used up, the iterator moves to the next chunk. One step is
            // enough because only the last chunk can be empty.
            if (storeIter.hasNext()) {
                currentIter = storeIter.next().iterator();
                ret = currentIter.hasNext();
            }
            return ret;
        }

        @Override
        public Object[] next() {
            return currentIter.next();
        }

    }

}
