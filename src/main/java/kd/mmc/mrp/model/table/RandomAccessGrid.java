/*
 * Implements GridData.Grid by keeping rows on disk: each row is Java-serialized and appended to a
 * temporary file as a length prefix followed by its bytes, while an in-memory array records where
 * each row starts. get seeks to the offset and deserializes a fresh array; update appends a new
 * copy and repoints the offset. add, get, update and clear are synchronized because they share the
 * file pointer.
 */
package kd.mmc.mrp.model.table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 磁盘数据格子
 * Each row is serialized to the end of a temporary file and read back by its offset, so only the
 * offsets stay in memory. get hands out a copy, so a change to a row is kept only through update.
 */
public class RandomAccessGrid implements GridData.Grid {

    private final RandomAccessFile store;

    /**
     * 行在文件中的位置
     */
    private long[] offsets = new long[1024];

    private int size = 0;

    public RandomAccessGrid() {
        try {
            // The file is deleted at JVM exit; until then it grows with every add and update.
            File file = File.createTempFile("mrp-grid", ".dat");
            file.deleteOnExit();
            this.store = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            throw new IllegalStateException("create grid file failed", e);
        }
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new Iterator<Object[]>() {
            private int idx = 0;

            @Override
            public boolean hasNext() {
                return idx < size;
            }

            @Override
            public Object[] next() {
                // Each call deserializes the row from disk, so iteration yields copies, not stored
                // rows.
                return get(idx++);
            }
        };
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public synchronized void add(Object[] row) {
        // Doubles the offset array when it is full, e.g. from 1024 to 2048 slots on the 1025th
        // row.
        if (size == offsets.length) {
            offsets = Arrays.copyOf(offsets, size * 2);
        }
        // The offset is stored only after write succeeds, so a failed write leaves size unchanged.
        offsets[size] = write(row);
        size++;
    }

    @Override
    public synchronized Object[] get(int idx) {
        Objects.checkIndex(idx, size);
        try {
            store.seek(offsets[idx]);
            // The first four bytes at the offset hold the serialized length that write put there.
            byte[] bytes = new byte[store.readInt()];
            store.readFully(bytes);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return (Object[]) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("read grid row failed", e);
        }
    }

    @Override
    public void addAll(List<Object[]> rows) {
        for (Object[] row : rows) {
            add(row);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            // Truncating the file discards every row's bytes; the offset array keeps its size but
            // is ignored once size is zero.
            store.setLength(0);
        } catch (IOException e) {
            throw new IllegalStateException("clear grid file failed", e);
        }
        size = 0;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * The new row is appended to the file; the old bytes are left unused.
     */
    @Override
    public synchronized void update(int rowIdx, Object[] row) {
        Objects.checkIndex(rowIdx, size);
        offsets[rowIdx] = write(row);
    }

    /**
     * 写入文件末尾，返回写入位置
     */
    private long write(Object[] row) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
            try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                out.writeObject(row);
            }
            byte[] bytes = bos.toByteArray();
            // Appends at the current file end; an earlier get may have moved the pointer, hence
            // the explicit seek.
            long pos = store.length();
            store.seek(pos);
            store.writeInt(bytes.length);
            store.write(bytes);
            return pos;
        } catch (IOException e) {
            throw new IllegalStateException("write grid row failed", e);
        }
    }

}
