/*
 * Stores grid rows in an underlying MemoryGrid, replacing a row with a one-element array holding a
 * RowDesc when enough of its columns equal an earlier full row. A RowDesc names that source row,
 * marks the equal columns in bit words and keeps only the differing values; expand rebuilds the
 * full row on every read. New rows are compared with the source of the last stored row, so
 * compressed rows always point at a full row and follow it contiguously until the next full row.
 * Updates to a full row re-express the compressed rows after it so their expanded values stay the
 * same.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 差异压缩数据格子 该实例行为与MemoryGrid一致 但存储空间较MemoryGrid更小
 *
 */
public class DiffZipMemoryGrid implements GridData.Grid {

    /**
     * 快捷指针数据
     */
    private static final long[] fastPointers = new long[64];

    /**
     * 初始化快捷指针数组
     */
    static {
        // Entry i holds the single bit 1L << i, used to test column i % 64 in pointer word i / 64.
        fastPointers[0] = 1L;
        for(int i=1;i< 64;i++){
            fastPointers[i] = fastPointers[i-1] << 1 ;
        }
    }

    /**
     * 压缩因子 压缩行占比大于此值时 直接使用压缩行
     */
    private float compressFactor = 0.5f;

    /**
     * 存储层
     */
    private final MemoryGrid grid;

    /**
     * compressRatio is a percentage: 50 gives a factor of 0.5, so a row is compressed when at
     * least half its columns equal the source row.
     */
    public DiffZipMemoryGrid(int bufferSize,int compressRatio) {
        this.grid = new MemoryGrid(bufferSize);
        this.compressFactor = (float) compressRatio / 100f;
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new InnerIterator();
    }

    @Override
    public int size() {
        return this.grid.size();
    }

    @Override
    public void add(Object[] row) {
        this.grid.add(compress(row));
    }

    @Override
    public Object[] get(int idx) {
        return expand(this.grid.get(idx));
    }

    @Override
    public void addAll(List<Object[]> rows) {
        for(Object[] row : rows){
            this.grid.add(compress(row));
        }
    }

    @Override
    public void clear() {
        this.grid.clear();
    }

    @Override
    public boolean isEmpty() {
        return this.grid.isEmpty();
    }

    @Override
    public void update(int rowIdx, Object[] row) {
        // For a full row, each contiguous compressed row pointing to it is recompressed against
        // the new values before the full row is overwritten. Because get(idx) still expands
        // against the old source, the old values are captured and reappear as diffs where they
        // differ. Forced compression keeps those rows dependent, and the scan stops at the first
        // row not pointing here.
        Object[] stored = this.grid.get(rowIdx);
        if(!(stored[0] instanceof RowDesc)){
            //需要将该行的子行中与该行有关系的 全部更新
            for(int idx = rowIdx + 1; idx < size();idx ++){
                Object[] n = this.grid.get(idx);
                if((n[0] instanceof RowDesc) && ((RowDesc) n[0]).srcIdx == rowIdx){
                    this.grid.update(idx,compressRowByPreRow(row,rowIdx,get(idx),true));
                }else{
                    break;
                }
            }
            this.grid.update(rowIdx,row);
        }else{
            // A compressed row stays compressed against the same source, whatever share of its
            // columns now match.
            RowDesc rd = (RowDesc) stored[0];
            final int prevIndex = rd.srcIdx;
            final Object[] prevRow = grid.get(prevIndex);
            this.grid.update(rowIdx,compressRowByPreRow(prevRow,prevIndex,row,true));
        }
    }

    @Override
    public void updateValue(int rowIdx, int colIdx, Object colValue) {
        Object[] stored = this.grid.get(rowIdx);
        if(stored[0] instanceof RowDesc){
            //只需更新本行到pre行
            RowDesc rd = (RowDesc)stored[0];
            updateCompressRowValue(rd,colIdx,colValue);
        }else{
            //更新该行到parent行
            if(!equals(stored[colIdx],colValue)){
                // Dependents that shared this column must now store the old value as their own
                // diff. It is written after the full row changes, so updateCompressRowValue sees
                // the new source value as different.
                Object oldColValue = stored[colIdx];
                this.grid.updateValue(rowIdx,colIdx,colValue);
                for(int idx = rowIdx + 1; idx < size();idx ++){
                    Object[] n = this.grid.get(idx);
                    if((n[0] instanceof RowDesc) && ((RowDesc) n[0]).srcIdx == rowIdx){
                        //更新
                        RowDesc rd = (RowDesc) n[0];
                        if((rd.pointers[colIdx / 64] & fastPointers[colIdx % 64]) != 0){
                            updateCompressRowValue(rd,colIdx,oldColValue);
                        }
                    }else{
                        break;
                    }
                }
            }
        }
    }

    /**
     * 更新压缩数据
     * @param rd 压缩行描述
     * @param colIdx 需要更新的列索引
     * @param colValue 更新值
     */
    private void updateCompressRowValue(RowDesc rd,int colIdx,Object colValue){
        // A shared column whose new value differs becomes a diff: its bit is cleared and the diff
        // array is rebuilt in column order with the value inserted, while an equal value changes
        // nothing. For source [a,b,c] and a row sharing all three, setting column 1 to x leaves
        // bits for columns 0 and 2 and diffs [x].
        final Object[] srcRow = grid.get(rd.srcIdx);
        if((rd.pointers[colIdx / 64] & fastPointers[colIdx % 64]) != 0){
            //需要写入diff数据
            if(!equals(srcRow[colIdx],colValue)){
                final int bitPosition = colIdx %64;
                final long mask = ~(1L << bitPosition);
                rd.pointers[colIdx / 64] = rd.pointers[colIdx / 64] & mask;
                List<Object> buffer = new ArrayList<>(rd.diffObjs.length + 1);
                int pos = 0;
                int diff = 0;
                outer:
                for(int i=0;i< rd.pointers.length;i++){
                    for(int j=0;j<64;j++){
                        if(pos >= srcRow.length){
                            break outer;
                        }
                        if(pos == colIdx){
                            buffer.add(colValue);
                        }else if((rd.pointers[i] & fastPointers[j]) == 0){
                            buffer.add(rd.diffObjs[diff++]);
                        }
                        pos ++;
                    }
                }
                rd.diffObjs = buffer.toArray(new Object[0]);
            }
        }else{
            //需要判断是否写入
            int pos = 0;
            // For a column already held as a diff, the diffs before it are counted to find its
            // slot, which is overwritten in place; the column stays a diff even if the new value
            // equals the source.
            int diff = 0;
            outer:
            for(int i=0;i<rd.pointers.length;i++){
                for(int j=0;j<64;j++){
                    if(pos >= srcRow.length){
                        break outer;
                    }
                    if(colIdx == pos){
                        break outer;
                    }
                    if((rd.pointers[i] & fastPointers[j]) == 0){
                        diff ++;
                    }
                    pos ++;
                }
            }
            // Skips the write when colIdx lies beyond the row's length.
            if(colIdx == pos){
                rd.diffObjs[diff] = colValue;
            }
        }
    }

    /**
     * 内部迭代器
     */
    private class InnerIterator implements Iterator<Object[]>{
        private Iterator<Object[]> storeIter = grid.iterator();

        public InnerIterator(){}


        @Override
        public boolean hasNext() {
            return this.storeIter.hasNext();
        }

        @Override
        public Object[] next() {
            Object[] next = this.storeIter.next();
            return expand(next);
        }
    }

    /**
     * 展开行
     * @param stored
     * @return
     */
    private Object[] expand(Object[] stored){
        // Walks the columns in order, taking the source value where the bit is set and the next
        // diff otherwise, so source [a,b,c] with bits for columns 0 and 2 and diffs [x] expands to
        // [a,x,c]. Full rows are returned as stored.
        if(stored[0] instanceof RowDesc){
            RowDesc rd = (RowDesc) stored[0];
            final Object[] srcRow = grid.get(rd.srcIdx);
            final Object[] expand = new Object[srcRow.length];
            int pos = 0;
            int diff = 0;
            outer:
            for(int i=0;i< rd.pointers.length;i++){
                for(int j=0;j<64;j++){
                    if(pos >= srcRow.length){
                        break outer;
                    }
                    if((rd.pointers[i] & fastPointers[j]) != 0){
                        //写入srcRow
                        expand[pos] = srcRow[pos];
                    }else{
                        expand[pos] = rd.diffObjs[diff++];
                    }
                    pos ++;
                }
            }
            stored = expand;
        }
        return stored;
    }

    /**
     * 合并行
     * @param row
     * @return
     */
    private Object[] compress(Object[] row){
        // The first row, and any row whose width differs from the reference row or from row 0, is
        // stored in full.
        if(grid.size() == 0){
            return row;
        }
        int prevIndex = grid.size() - 1;
        Object[] prevRow = grid.get(prevIndex);
        // Following the last row's RowDesc to its source keeps every compressed row one step from
        // a full row instead of forming a chain.
        if(prevRow[0] instanceof RowDesc){
            prevIndex = ((RowDesc) prevRow[0]).srcIdx;
            prevRow = grid.get(prevIndex);
        }
        if(prevRow.length != row.length || (grid.get(0).length != row.length)){
            return row;
        }
        return compressRowByPreRow(prevRow,prevIndex,row,false);
    }

    /**
     * 通过前一行压缩行数据（该方法不检测prevRow必须是源数据）
     * @param prevRow 前一行
     * @param row 当前行
     * @param ignoreCompressFactor 是否忽略压缩因子，强制生成压缩数据
     * @return
     */
    private Object[] compressRowByPreRow(Object[] prevRow,int prevIndex,Object[] row,boolean ignoreCompressFactor){
        // n is length / 64 + 1 words, so a 64-column row needs two words. Equal columns, with two
        // nulls counting as equal, set their bit; the others are listed in order. Under factor
        // 0.5, a 10-column row with 5 equal columns is compressed, and one with 4 is kept in full.
        final int n = row.length / 64 + 1;
        final long[] pointers = new long[n];
        for(int i=0;i<n;i++){
            pointers[i] = 0L;
        }
        int compressCnt = 0;
        List<Object> buffer = new ArrayList<>(80);

        for(int i=0;i<row.length;i++){
            if(equals(prevRow[i],row[i])){
                //可压缩
                compressCnt ++;
                pointers[i / 64] = pointers[i / 64] | fastPointers[i % 64];
            }else{
                buffer.add(row[i]);
            }
        }
        if(ignoreCompressFactor || (float) compressCnt / (float) row.length >= compressFactor){
            //符合压缩条件
            return new Object[]{new RowDesc(prevIndex,pointers,buffer.toArray())};
        }
        return row;
    }

    private boolean equals(Object prevObj,Object obj){
        if(prevObj == null && obj == null){
            return true;
        }
        if(prevObj == null || obj == null){
            return false;
        }
        return prevObj.equals(obj);
    }


    /**
     * 行描述
     */
    private static class RowDesc{

        public RowDesc(int srcIdx,long[] pointers,Object[] diffObjs) {
            this.srcIdx = srcIdx;
            this.pointers = pointers;
            this.diffObjs = diffObjs;
        }

        /**
         * 源行id
         */
        private int srcIdx;

        /**
         * 用于标记相同列（不相同列记录为0，相同列记录为1）
         */
        private long[] pointers;

        /**
         * 差异结构 差异数据
         */
        private Object[] diffObjs;
    }

    @Override
    public String toString() {
        // Counts the compressed rows and reports them, with the total row count and the factor,
        // through the localized message.
        int compressCnt = 0;
        for(Object[] row : grid){
            if(row[0] instanceof RowDesc){
                compressCnt ++;
            }
        }
        String msg = ResManager.loadKDString("数据压缩内存表格，总数据行：%1$s，压缩数据行：%2$s，压缩系数：%3$s。", "DiffZipMemoryGrid_0", "mmc-mrp-mservice", new Object[0]);
        return String.format(msg, grid.size(), compressCnt, compressFactor);
    }
}
