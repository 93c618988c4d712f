/*
 * Holds the demand–supply balance of an MRP run. Each demand row, keyed by its row index, is
 * paired in an RSMapping with the supply rows netted against it. addMapping either creates a
 * mapping, files it as unvisited or exception work and groups it by date and supply org, or folds
 * a repeat demand row into the existing mapping. Cloned mappings collect in a split list. finish
 * then moves unvisited, merged, split and exception mappings into one result list and resets those
 * four working lists. RSMapping also tracks child demand rows in a bitset and can push a quantity
 * reduction down through them recursively.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

/**
 * 数据平衡表
 *
 *
 */
public class DataBalanceTable implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 映射
     */
    private HashMap<Integer,RSMapping> allMappings = new HashMap<>(7);

    /**
     * 未处理的需求关系
     */
    private List<RSMapping> unVisitedMappings = new ArrayList<>(7);

    /**
     * 直接能生成计划订单的映射
     */
    private List<RSMapping> mappings = new ArrayList<>(7);
    /**
     * 拆分后的数据
     */
    private List<RSMapping> splitMappings = new ArrayList<>(7);

    /**
     * 合并关系
     */
    private Map<String,RSMapping> mergedMappings = new HashMap<>(7);

    /**
     * 分组后的映射
     */
    private TreeMap<Long,Map<String,List<RSMapping>>> groupMappings = new TreeMap<>();

    /**
     * 异常映射
     */
    private List<RSMapping> exceptionMappings = new ArrayList<>(7);

    /**
     * 获取新需求的索引
     * @return
     */
    public synchronized int getNewRequireIndex(){
        // Returns one past the largest row index already mapped, or 0 for an empty table. For keys
        // 3, 5 and 7 it yields 8, and for keys 3 and 7 it also yields 8, so gaps below the maximum
        // are not reused.
        if(this.allMappings.isEmpty()){
            return 0;
        }
        // The keys are copied and sorted ascending so the last element is the maximum;
        // synchronized keeps the result consistent with concurrent addMapping calls on the same
        // table.
        List<Integer> allIndexs = new ArrayList<>(this.allMappings.keySet());
        allIndexs.sort(Integer::compareTo);;
        return allIndexs.get(allIndexs.size() - 1) + 1;
    }



    /**
     * 添加需求、供给关系
     * @param require
     * @param supplys
     * @param mt
     */
    public synchronized void addMapping(RequireRowData require,List<RowData> supplys,MatchType mt){
        // A mapping already stored under this row index means the same demand row arrives again,
        // so it is merged into that mapping; otherwise a new mapping is created, registered and
        // grouped. The quantity is read once, with BigDecimal.ZERO as the fallback passed to
        // MRPUtil.convert, and netting starts from that value.
        RSMapping mapping = this.allMappings.get(require.getRowIdx());
        BigDecimal srcVal = MRPUtil.convert(require.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
        //需求相同直接合并
        if(mapping != null){
            BigDecimal netDemandQty = srcVal;
            // When the stored mapping has no supply list yet, the incoming list is adopted as is:
            // zero rows are not dropped and nothing is subtracted, so the incoming row keeps its
            // full quantity.
            if(mapping.supplys == null){
                if(supplys != null) {
                    mapping.supplys = supplys;
                }
            }else{
                if(supplys != null){
                    Iterator<RowData> iter = supplys.iterator();
                    RowData supply;
                    BigDecimal sQty;
                    while(iter.hasNext()){
                        supply = iter.next();
                        sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()),BigDecimal.ZERO);
                        // Zero-quantity supplies are removed through the iterator, which shrinks
                        // the caller's own list before it is appended to the mapping.
                        if(sQty.compareTo(BigDecimal.ZERO) == 0){//供给为0
                            iter.remove();
                            continue;
                        }
                        // Net demand is the demand minus every nonzero supply and is not clamped:
                        // demand 100 with supplies 30, 0 and 50 gives 20, while supplies totalling
                        // 120 give -20.
                        netDemandQty = netDemandQty.subtract(sQty);
                    }
                    // Appends without a duplicate check, so a supply row passed twice appears
                    // twice in the list and is subtracted twice.
                    mapping.supplys.addAll(supplys);
                }
            }
            // The netted quantity goes to the incoming row object, while the mapping keeps its
            // earlier require row, which only absorbs the exception text and numbers below.
            require.update(DefaultField.RequireField.QTY.getName(),netDemandQty);
            // Exception messages are joined with CRLF and exception numbers with commas, the
            // stored row's value first and the incoming row's second.
            String msg = MRPUtil.mergeException(mapping.require.getString(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), require.getString(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), "\r\n");
            String num = MRPUtil.mergeException(mapping.require.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), require.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ",");
            mapping.require.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(),msg);
            mapping.require.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(),num);
        }else{
            BigDecimal netDemandQty = srcVal;
            if(supplys != null){
                Iterator<RowData> iter = supplys.iterator();
                RowData supply;
                BigDecimal sQty;
                while(iter.hasNext()){
                    supply = iter.next();
                    sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()),BigDecimal.ZERO);
                    if(sQty.compareTo(BigDecimal.ZERO) == 0){//供给为0
                        iter.remove();
                        continue;
                    }
                    netDemandQty = netDemandQty.subtract(sQty);
                }
                // Without supplies the row quantity is left untouched, so net demand equals gross
                // demand.
                require.update(DefaultField.RequireField.QTY.getName(),netDemandQty);
            }
            mapping = new RSMapping();
            mapping.require = require;
            mapping.supplys = supplys;
            mapping.isCopied = false;
            // String.valueOf turns a missing exception number into the text "null". The boolean
            // from MRPUtil.removeException routes the mapping to exactly one of the exception list
            // or the unvisited work list.
            String exp = String.valueOf(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
            if(MRPUtil.removeException(exp)){
                exceptionMappings.add(mapping);
            }else{
                unVisitedMappings.add(mapping);
            }


            // Registering under the row index is what sends a later call with the same index into
            // the merge branch above.
            this.allMappings.put(require.getRowIdx(),mapping);
            // The date must be a non-null Long, because the outer TreeMap orders keys naturally;
            // groups therefore come out in ascending date order.
            Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
            Map<String,List<RSMapping>> group;
            if(!this.groupMappings.containsKey(date)){
                // The inner map is also a TreeMap, so supply org ids sort as strings, for example
                // "10" before "9".
                this.groupMappings.put(date,group = new TreeMap<>());
            }else{
                group = this.groupMappings.get(date);
            }
            // String.valueOf makes a missing supply org group under the key "null".
            String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
            List<RSMapping> mappings;
            if(!group.containsKey(supplyOrgId)){
                group.put(supplyOrgId,mappings = new ArrayList<>());
            }else{
                mappings = group.get(supplyOrgId);
            }
            // Exception mappings are grouped as well as unvisited ones, so the groups hold every
            // mapping created here; merged repeats add no second entry.
            mappings.add(mapping);
            // Only a first registration records the pre-netting quantity in __SUPPLY_QTY__. With
            // demand 100 and supply 30, the row holds QTY 70 and __SUPPLY_QTY__ 100.
            require.update(DefaultField.RequireField.__SUPPLY_QTY__.getName(),srcVal);
        }
        // The match type is overwritten on each call for the row, so the last call decides it.
        mapping.mt = mt;
    }

    /**
     * 删除需求规则
     * @param requireIdx
     */
    public void removeRsMapping(int requireIdx,RSMapping rsMapping){
        // The index and the mapping are passed separately and not checked against each other. Only
        // the index map and the unvisited and exception lists are updated; the group, merged,
        // split and result collections keep any reference they hold.
        this.allMappings.remove(requireIdx);
        removeForLast(rsMapping,unVisitedMappings);
        removeForLast(rsMapping,exceptionMappings);

    }

    /**
     * Searches from the end and compares by reference, removing at most the last occurrence; an
     * absent mapping leaves the list unchanged.
     */
    private void removeForLast(RSMapping rsMapping, List<RSMapping> mappings) {
        int removeIdx = -1;
        for(int i=mappings.size() - 1; i >= 0; i--){
            if(mappings.get(i) == rsMapping){
                removeIdx = i;
                break;
            }
        }
        if(removeIdx >= 0){
            mappings.remove(removeIdx);
        }
    }

    /**
     * 获取分组映射
     * @return
     */
    public TreeMap<Long, Map<String, List<RSMapping>>> getGroupMappings() {
        // Returns the live map, so caller changes affect the table's grouping directly.
        return groupMappings;
    }

    /**
     * 获取未处理的映射
     * @param startIdx
     * @param endIdx
     * @return
     */
    public Iterator<RSMapping> getUnVisitedMappings(int startIdx,int endIdx) {
        // Iterates a subList view of the live list, so indexes must satisfy 0 <= startIdx <=
        // endIdx <= size. Structurally changing the list outside this iterator may make the
        // iterator fail.
        return this.unVisitedMappings.subList(startIdx,endIdx).iterator();
    }

    /**
     * 获取未处理的数据
     * @return
     */
    public List<RSMapping> getUnVisitedMappings() {
        return unVisitedMappings;
    }

    /**
     * 获取未访问的大小
     * @return
     */
    public int getUnVisitedSize(){
        return unVisitedMappings.size();
    }

    /**
     * 获取映射
     * @return
     */
    public List<RSMapping> getMappings(){
        // Returns the live result list that finish fills.
        return this.mappings;
    }

    /**
     * 获取已处理的映射
     * @param startIdx
     * @param endIdx
     * @return
     */
    public Iterator<RSMapping> getMappings(int startIdx,int endIdx) {
        // Uses the same subList bounds rule as the unvisited range, applied to the result list
        // filled by finish.
        return mappings.subList(startIdx,endIdx).iterator();
    }

    /**
     * 完成计算
     */
    public void finish(){
        //合并
        this.mappings.addAll(this.unVisitedMappings);
        // The result list receives unvisited mappings first, then merged ones in HashMap order
        // with no fixed sequence, then split clones, then exceptions.
        this.mappings.addAll(this.mergedMappings.values());
        this.mappings.addAll(this.splitMappings);
        this.mappings.addAll(this.exceptionMappings);

        // Fresh lists are assigned rather than cleared, so lists handed out earlier by getters
        // keep their contents, and repeating finish does not re-add the same mappings.
        this.unVisitedMappings = new ArrayList<>(7);
        this.mergedMappings = new HashMap<>(7);
        this.splitMappings = new ArrayList<>(7);
        this.exceptionMappings = new ArrayList<>(7);
    }

    /**
     * 通过请求行获取映射
     * @param rowIdx
     * @return
     */
    public RSMapping getMappingByRequireRowIdx(int rowIdx) {
        // Looks up by require row index; returns null when the row was never added or was removed.
        return this.allMappings.get(rowIdx);
    }

    /**
     * 获取合并后的数据
     * @return
     */
    public List<RSMapping> getMergeMappings() {
        // Builds a new list on each call, merged values first and split clones after, so the
        // caller may modify it without touching the table.
        List<RSMapping> mappings = new ArrayList<>();
        mappings.addAll(this.mergedMappings.values());
        mappings.addAll(this.splitMappings);
        return mappings;
    }

    /**
     * 异常数据
     * @return
     */
    public List<RSMapping> getExceptionMappings() {
        return exceptionMappings;
    }

    /**
     * 设置异常数据
     * @param exceptionMappings
     */
    public void setExceptionMappings(List<RSMapping> exceptionMappings) {
        // Replaces the list outright; later addMapping calls and finish use whichever list was set
        // last.
        this.exceptionMappings = exceptionMappings;
    }

    /**
     * 复制一个RSMapping
     * @param mapping
     * @return
     */
    public synchronized RSMapping cloneMapping(RSMapping mapping){
        // The clone is marked not copied and the source is marked copied. The clone then joins the
        // split list so finish places it in the result, but it is not entered in allMappings or
        // the groups.
        RSMapping newMapping = mapping.clone();
        newMapping.isCopied = false;
        mapping.isCopied = true;
        this.splitMappings.add(newMapping);
        return newMapping;
    }

    /**
     *  清空表结构
     */
    public void clear(){
        // Resets only the index map, groups and result list; the unvisited, merged, split and
        // exception lists are left as they are.
        this.allMappings = new HashMap<>(7);
        this.groupMappings = new TreeMap<>();
        this.mappings = new ArrayList<>(7);
    }

    /**
     * RSMapping
     */
    public static class RSMapping implements Cloneable ,Serializable{

        private static final long serialVersionUID = 1043465666790761083L;

        //需求数据BOS_MRP_REQUIREENTRY
        private RequireRowData require;

        //供给数组
        private List<RowData> supplys;

        //需求与供给匹配类型 需求大于供给，需求等于供给，需求小于供给
        private MatchType mt;

        //BOM数据BOS_MRP_SRCBOM
        private RowData bom;

        //下级映射关系
        private IntBitSet children = BitSetFactory.createIntBitSet();

        /**
         * Counts the distinct child row indexes. It is kept in step with the bitset by hand in
         * addChild, setChildren and resetChildren, and super.clone copies it along with the
         * children.
         */
        private int childrenSize = 0;

        /*****================运算时所需属性================**********/
        /** 需求数 */
        private BigDecimal rQty;

        /**
         * 是否已复制
         */
        private boolean isCopied;

        /**
         * 创建的计划订单列表
         */
        private List<SimplePlanOrder> poList;

        /**
         * 创建计划单后减少的需求数量
         */
        private BigDecimal reducePoQty;

        /**
         * 需求关联的物品供给
         */
        private List<RequireRowData> cops;

        /**
         * 是否需要运算生成计划订单
         */
        private boolean isGenPlanOrder = true;

        /**
         * 是否需要清理需求
         */
        private boolean isClearRequire = false;

        /**
         * 是否需要创建向下层传递需求
         */
        private boolean isCreateDepentRequire = true;

        /**
         * 虚拟需求数 选配虚拟物料的需求数量
         */
        private BigDecimal virtualQty = null;

        /**
         * 子需求数据 选配虚拟物料的子需求数量
         */
        private List<RSMapping> childMappings;

        /**
         * clone resets this to true on every copy.
         */
        private boolean isCalDetail = true;

        /**
         * 获取合并前的需求量
         */
        private BigDecimal beforeMergedQty;


        public BigDecimal getBeforeMergedQty() {
            return beforeMergedQty;
        }

        public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
            this.beforeMergedQty = beforeMergedQty;
        }

        public boolean isCalDetail() {
            return isCalDetail;
        }

        public void setCalDetail(boolean calDetail) {
            isCalDetail = calDetail;
        }

        @Deprecated
        public List<RSMapping> getChildMappings() {
            return childMappings;
        }

        public void setChildMappings(List<RSMapping> childMappings) {
            this.childMappings = childMappings;
        }

        /**
         * 是否需要生成计划订单
         * @return
         */
        public boolean isGenPlanOrder() {
            return isGenPlanOrder;
        }

        /**
         * 设置是否需要生成计划订单
         * @param genPlanOrder
         */
        public void setGenPlanOrder(boolean genPlanOrder) {
            isGenPlanOrder = genPlanOrder;
        }

        /**
         * 是否需要创建下层需求
         * @return
         */
        public boolean isCreateDepentRequire() {
            return isCreateDepentRequire;
        }

        /**
         * 设置是否需要创建下层需求
         * @param createDepentRequire
         */
        public void setCreateDepentRequire(boolean createDepentRequire) {
            isCreateDepentRequire = createDepentRequire;
        }

        /**
         * 是否需要清除需求
         * @return
         */
        public boolean isClearRequire() {
            return isClearRequire;
        }

        /**
         * 设置是否需要清除需求
         * @param clearRequire
         */
        public void setClearRequire(boolean clearRequire) {
            isClearRequire = clearRequire;
        }

        /**
         * 获取cop
         * @return
         */
        public List<RequireRowData> getCops() {
            return cops;
        }

        /**
         * 设置cop
         * @param cops
         */
        public void setCops(List<RequireRowData> cops) {
            this.cops = cops;
        }

        /**
         * 获取需求数据
         * @return
         */
        public RequireRowData getRequire() {
            return require;
        }

        /**
         * 设置需求数据
         * @param require
         */
        public void setRequire(RequireRowData require) {
            this.require = require;
        }

        /**
         * 获取供给数据
         * @return
         */
        public List<RowData> getSupplys() {
            return supplys;
        }

        /**
         * 设置供给数据
         * @param supplys
         */
        public void setSupplys(List<RowData> supplys) {
            this.supplys = supplys;
        }

        /**
         * 获取需求类型
         * @return
         */
        public MatchType getMt() {
            return mt;
        }

        /**
         * 设置需求类型
         * @param mt
         */
        public void setMt(MatchType mt) {
            this.mt = mt;
        }

        /**
         * 获取bom
         * @return
         */
        public RowData getBom() {
            return bom;
        }

        /**
         * 设置bom
         * @param bom
         */
        public void setBom(RowData bom) {
            this.bom = bom;
        }

        /**
         * 获取子需求的迭代器
         * @return
         */
        public Iterator<RequireRowData> getChildrenIterator(){
            // Each next() builds a new RequireRowData over the shared grid for the next set child
            // index, so the returned rows read and write the same stored data as the parent.
            GridData.Grid all = require.datas.getDatas();
            Iterator<Integer> iter = children.iterator();
            return new Iterator<RequireRowData>() {
                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }

                @Override
                public RequireRowData next() {
                    Integer idx = iter.next();
                    return new RequireRowData(require.datas,idx,require.columns,all.get(idx));
                }
            };
        }

        /**
         * 获取子需求数量
         * @return
         */
        public int getChildrenSize(){
            return this.childrenSize;
        }

        /**
         * 添加子需求
         * @param child
         */
        public void addChild(RequireRowData child){
            // A bit already set is skipped, so adding the same row twice leaves childrenSize
            // unchanged.
            int pos = child.rowIdx;
            if(!this.children.get(pos)){
                children.set(pos);
                childrenSize ++;
            }
        }

        /**
         * 设置子需求 强制去重
         * @param children
         */
        public void setChildren(List<RequireRowData> children){
            // A null list clears the children. A non-null list is added to the existing set rather
            // than replacing it, with duplicates dropped by addChild.
            if(children == null){
                this.childrenSize = 0;
                this.children = BitSetFactory.createIntBitSet();
            }else{
                Iterator<RequireRowData> iter = children.iterator();
                RequireRowData next;
                while (iter.hasNext()){
                    next = iter.next();
                    addChild(next);
                }
            }

        }

        /**
         * 重置子需求
         * @param children 子需求行Idx
         */
        public void resetChildren(List<Integer> children){
            // Unlike setChildren, this first discards the current set and count, then adds each
            // index once, so [4, 2, 4] leaves two children and a size of 2. The list must not be
            // null.
            this.childrenSize = 0;
            this.children = BitSetFactory.createIntBitSet();

            Iterator<Integer> iter = children.iterator();
            int pos;
            while(iter.hasNext()){
                pos = iter.next();
                if(!this.children.get(pos)){
                    this.children.set(pos);
                    childrenSize++;
                }
            }
        }



        /**
         * 获取需求数
         * @return
         */
        public BigDecimal getrQty() {
            return rQty;
        }

        /**
         * 获取虚拟需求数量
         * @return
         */
        public BigDecimal getVirtualQty() {
            return virtualQty;
        }

        /**
         * 设置需求数量
         * @param rQty
         */
        public void setrQty(BigDecimal rQty) {
            this.rQty = rQty;
        }

        /**
         * 设置虚拟需求数量
         * @param virtualQty
         */
        public void setVirtualQty(BigDecimal virtualQty) {
            this.virtualQty = virtualQty;
        }


        /**
         * 是否已经复制
         * @return
         */
        public boolean isCopied() {
            return isCopied;
        }

        /**
         * 设置已经复制
         * @param copied
         */
        public void setCopied(boolean copied) {
            isCopied = copied;
        }

        /**
         * 获取创建的计划订单
         * @return
         */
        @Deprecated
        public List<SimplePlanOrder> getPoList() {
            return poList;
        }

        /**
         * 添加计划订单
         * @param po
         */
        public void addPo(SimplePlanOrder po){
            if(poList == null){
                poList = new LinkedList<>();
            }
            poList.add(po);
        }

        /**
         * This flag is set only through its setter; addMapping sorts exception rows into a list
         * and does not touch it.
         */
        private boolean isExceptionData = false;

        public boolean isExceptionData() {
            return isExceptionData;
        }

        public void setExceptionData(boolean exceptionData) {
            isExceptionData = exceptionData;
        }

        /**
         * 更新本行数据
         * 对当前行配套采购，父组件数量减少，毛需求数不变
         * 对当前行配套采购 子件/直通件应同样处理
         * @param subtrahend
         */
        public void reduce(IMRPEnvProvider runParam,BigDecimal subtrahend){
            // rQty must already be set. Each child row loses its quota times the subtrahend, and
            // that same product is passed to the child's own mapping, so the reduction cascades
            // level by level. Reducing by 10 with a child quota of 2 takes a child QTY of 50 to 30
            // and reduces the child mapping by 20.
            this.rQty = this.rQty.subtract(subtrahend);
            //更新子行
            if(this.children != null){
                Iterator<Integer> iter = this.children.iterator();
                Integer idx;
                while(iter.hasNext()){
                    idx = iter.next();
                    RequireRowData child = new RequireRowData(this.require.datas,idx,this.require.columns,this.require.datas.getDatas().get(idx));
                    BigDecimal val = MRPUtil.convert(child.getValue(DefaultField.RequireField.QTY.getName()),BigDecimal.ZERO);
                    // A child with no quota converts to zero, so its quantity stays and its
                    // mapping is reduced by zero.
                    BigDecimal quota = MRPUtil.convert(child.getValue(DefaultField.RequireField.__REAL_QUATA__.name()),BigDecimal.ZERO);
                    val = val.subtract(MRPUtil.multiply(quota,subtrahend));
                    child.update(DefaultField.RequireField.QTY.getName(),val);

                    // Continues down through the child's own mapping with the child's reduction.
                    RSMapping childMapping = runParam.calcBalanceDetails().getMappingByRequireRowIdx(child.getRowIdx());
                    // The child mapping is looked up in the table returned by
                    // runParam.calcBalanceDetails(); a child row with no mapping there ends the
                    // cascade on that branch.
                    if(childMapping != null){
                        childMapping.reduce(runParam,MRPUtil.multiply(quota,subtrahend));
                    }

                }
            }
        }

        @Override
        public RSMapping clone() {
            // super.clone copies fields shallowly. The require row is then replaced by
            // require.clone(), the children by their clone(), and the order and child mapping
            // lists by new lists over the same elements. supplys, bom and cops stay shared with
            // the source, and virtualQty is cleared.
            RSMapping info = null;
            try {
                info = (RSMapping) super.clone();

                info.require = info.require.clone();
                info.setVirtualQty(null);
                info.setCalDetail(true);
                info.children = info.children == null ? null : info.children.clone();
                info.poList = info.poList == null ? null : new LinkedList<>(poList);
                info.childMappings = info.childMappings == null ? null : new LinkedList<>(childMappings);
            } catch (CloneNotSupportedException e) {
                // RSMapping implements Cloneable, so this only converts the checked exception into
                // an unchecked one.
                throw new RuntimeException("clone RSMapping failed",e);
            }
            return info;

        }

        /**
         * 设置创建采购订单后要减少的需求数量
         *
         * @param reducePoQty
         */
        public void setReducePoQty(BigDecimal reducePoQty) {
            this.reducePoQty = reducePoQty;
        }

        /**
         * 获取创建采购订单后要减少的需求数量
         *
         * @return
         */
        public BigDecimal getReducePoQty() {
            // Falls back to rQty until a value is set, so a null reducePoQty stands for the whole
            // remaining demand.
            return reducePoQty == null ? rQty : reducePoQty;
        }

        /**
         * 获取现有库存
         *
         * @return
         */
        public List<RowData> getReduceSupplys() {
            // Returns the same list as getSupplys.
            return supplys;
        }

        /**
         * 匹配实体的hashcode
         */
        private Integer matchHashCode;

        /**
         * 设置匹配实体的hashCode
         * @param matchHashCode
         */
        public void setMatchHashCode(Integer matchHashCode) {
            this.matchHashCode = matchHashCode;
        }

        /**
         * 获取匹配实体的hashcode
         * @return
         */
        public Integer getMatchHashCode(){
            return this.matchHashCode;
        }
    }

    /**
     * 匹配类型 需求大于现有库存，需求等于现有库存，需求小于现有库存
     */
    public static enum MatchType{
        LESS,EQUAL,MORE
    }
}
