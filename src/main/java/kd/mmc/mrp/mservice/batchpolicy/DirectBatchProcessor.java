/*
 * Turns a parent requirement's net quantity into "direct lot" planned batches and then hands out a
 * merged batch's supply to the parent's child requirements. splitOrdersByDirectLotPolicy asks
 * richMappingSupply for the net quantity and rounds it up to base-batch multiples. It applies the
 * minimum, partition and maximum limits to build batch mappings on a stack, and feeds the rounding
 * surplus through productRichMapping. splitOrderByMergedMapping first serves the quantity recorded
 * before merging, then covers each child from leftover supplies in richMappings and then from
 * rsmapping. Every mapping it produces goes onto the provider's unvisited-mappings list.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 
 * 立即型批处理策略
 * 特殊处理：按正常批量型计算BOM子物料
 * 
 *
 */
public class DirectBatchProcessor extends AbstractBatchProcessor{

	public DirectBatchProcessor(IMRPEnvProvider provider) {
		super(provider);
	}

	
	/**
	 * 按正常批量形处理父项
	 * 
	 */
	public void splitOrdersByDirectLotPolicy(RSMapping mapping,Map<Integer,Boolean> cache) {
		// 按正常批量形处理父项
		RequireRowData require = mapping.getRequire();
    	// A missing batch increment or base batch quantity counts as zero, so a zero base batch
    	// skips rounding below.
    	BigDecimal batchincrement = require.getBigDecimal(RequireField.BATCHINCREMENT.getName())==null?BigDecimal.ZERO:require.getBigDecimal(RequireField.BATCHINCREMENT.getName());// 批量增量
    	BigDecimal batchQty= require.getBigDecimal(RequireField.BATCHINCQTY.getName())==null?BigDecimal.ZERO:require.getBigDecimal(RequireField.BATCHINCQTY.getName());;// 基本批量
		BigDecimal rQty = null;

		// The supply lookup runs inside a trace span; its result is the net requirement still to
		// be planned.
		try (TraceSpan span = Tracer.create("DirectBatchProcessor.richMappingSupply", "richMappingSupply")) {
			rQty = richMappingSupply(mapping,cache);
		} 
		// A null, zero or negative net requirement needs no batches, so nothing is planned.
		if(rQty == null || rQty.compareTo(BigDecimal.ZERO) <= 0){
			return;
		}else{
			// The pre-merge quantity is kept from the first call only; splitOrderByMergedMapping
			// later draws it down.
			if(mapping.getBeforeMergedQty() == null){
				// 仅在未设置时记录合并前的净需求
				mapping.setBeforeMergedQty(rQty);
			}
		}
		// 净需求向上取整为基本批量或基本批量的整数倍
		BigDecimal mQty=batchQty.compareTo(BigDecimal.ZERO)<= 0?rQty:
			rQty.add(batchincrement).divide(batchQty,0,RoundingMode.CEILING).multiply(batchQty);
		// mQty above rounds rQty plus the increment up to whole base batches. For example, rQty
		// 23, increment 5 and base 10 give ceil(28/10)=3, so mQty is 30. With a base of zero or
		// less, mQty stays rQty.
		BigDecimal minBatchQty = require.getBigDecimal(RequireField.MINBATCHQTY.getName());
		BigDecimal maxBatchQty = require.getBigDecimal(RequireField.MAXBATCHQTY.getName());
		// A missing partition quantity counts as zero, which means no partition split.
		BigDecimal partitionbase = MRPUtil.convert(require.getValue(RequireField.PARTITIONQTY.getName()), BigDecimal.ZERO);
		int intervalperiod = MRPUtil.getIntervalperiod(require);
		// DATE holds epoch milliseconds. The unsplit branches use the raw date, while the split
		// branches use the calendar-adjusted cycleDate.
		Date cycleDate = new Date(((Long)mapping.getRequire().getValue(RequireField.DATE.getName())).longValue());
		Date date = cycleDate;
		cycleDate = MRPUtil.getDateByCalendar(cycleDate, mapping, provider);
		// Receives the batch mappings built by each branch; productRichMapping later pops from it
		// to absorb surplus.
		Stack<RSMapping> rsMappingStack = new Stack<RSMapping>();
		// 判断批量
		if (minBatchQty.compareTo(BigDecimal.ZERO)> 0
				&&  mQty.compareTo(minBatchQty) <= 0) {
			// Raising mQty to the minimum widens the surplus below: rQty 4 with minimum 10 leaves
			// 6 extra.
			mQty = minBatchQty;
			// 不分批
			setCurrentMappingToBatchQty(mapping,date,intervalperiod, minBatchQty,rsMappingStack);
		} else if ( mQty.compareTo(minBatchQty)> 0 
				&& partitionbase.compareTo(BigDecimal.ZERO)> 0) 
		{
			// 按分批量分批
			splitMappingByBatchQty(mapping,mQty, partitionbase,cycleDate,intervalperiod,rsMappingStack);
		} else if (maxBatchQty.compareTo(BigDecimal.ZERO)<=0 && partitionbase.compareTo(BigDecimal.ZERO)<=0){
			// 不分批
			setCurrentMappingToBatchQty(mapping,date,intervalperiod, mQty,rsMappingStack);
		} else if (maxBatchQty.compareTo(BigDecimal.ZERO)>0 && partitionbase.compareTo(BigDecimal.ZERO)<=0) {
			// 按最大批量分批
			splitMappingByBatchQty(mapping,mQty, maxBatchQty,cycleDate,intervalperiod,rsMappingStack);
		} else {
			// 不分批
			setCurrentMappingToBatchQty(mapping,date,intervalperiod, mQty,rsMappingStack);
		} 
		
		// The surplus is what rounding and the minimum added over the real need, e.g. 30 - 23 = 7.
		BigDecimal richQty = mQty.subtract(rQty);
		if (richQty.compareTo(BigDecimal.ZERO) > 0 ){
			//按多层批量挖库存
			BigDecimal qty = richQty;
			// Each call returns the surplus still unplaced; the loop stops once it reaches zero or
			// no batch mapping is left.
			while(qty.compareTo(BigDecimal.ZERO)> 0 && !rsMappingStack.isEmpty()){
				try (TraceSpan span = Tracer.create("DirectBatchProcessor.productRichMapping", "productRichMapping")) {
					qty = productRichMapping(rsMappingStack,mapping,qty);
				} 
			}
		}
	
	}
	
	
	
    /**
     * Distributes a merged batch of batchQty, carried by rsmapping, over the parent's pre-merge
     * need and its child requirements.
     */
    @Override
	public void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal batchQty,
			RSMapping mapping, RSMapping rsmapping, String poNum, Long poId,
			List<RSMapping> richMappings) {
    	// virtualQty is the batch supply still unassigned and shrinks as children are covered.
    	rsmapping.setVirtualQty(batchQty);
    	// Set when rsmapping itself covered a child; it decides whether rsmapping ends with detail
    	// calculation off or with supplies marked for clearing.
    	boolean isRichAdjust=false;
    	if(mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()){
    		
    		//下方有子项需求
    	    if(mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO)>0 && mapping.getBeforeMergedQty().compareTo(rsmapping.getVirtualQty()) <=0){
		  		//需求下传给子项等于需求合并之前的运算净需求
		  		RSMapping newnxMapping =mapping.clone();
		  		// The pre-merge need fits inside the batch. For example, pre-merge 12 and batch 30
		  		// give a clone with 12, no plan order and no dependent requirement, leaving 18 for
		  		// the children below.
		  		newnxMapping.setrQty(mapping.getBeforeMergedQty());
				newnxMapping.setGenPlanOrder(false);
		  		MRPUtil.batchRichUpdateFields(newnxMapping, rsmapping, poNum, poId);
		  		setIsClearSupplys(newnxMapping);
		  		newnxMapping.setCreateDepentRequire(false);// 不再生成相关需求
				provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
		  		//结对供应量更新当前对；
		  		rsmapping.setVirtualQty((rsmapping.getVirtualQty().subtract(mapping.getBeforeMergedQty())));
		  		//更新当前父项供应量
		  		mapping.setBeforeMergedQty(BigDecimal.ZERO);
		  		// The parent's own need is now settled, and rsmapping also stops detail
		  		// calculation if nothing is left.
		  		mapping.setCalDetail(false);
		  		if(rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) == 0){
		  		 rsmapping.setCalDetail(false);	
		  		}
		  		
		  	}else if(mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO)>0){
		  		//需求下传给子项（sp-->sp2)
			  	mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));
				// The pre-merge need exceeds the batch: pre-merge 50 with batch 30 leaves 20
				// pending and a clone holding 30. rsmapping is emptied and queued, and the
				// children are left untouched.
				RSMapping newnxMapping =mapping.clone();
		  		newnxMapping.setrQty(rsmapping.getVirtualQty());
				newnxMapping.setGenPlanOrder(false);
				MRPUtil.batchRichUpdateFields(newnxMapping, rsmapping, poNum, poId);
				setIsClearSupplys(newnxMapping);
				newnxMapping.setCreateDepentRequire(false);// 不再生成相关需求
				
				provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
				
				rsmapping.setVirtualQty(BigDecimal.ZERO);
				rsmapping.setCalDetail(false);
				provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
				return ;

			}
			
    		
    		// Children that get fully covered are removed from the parent's list; partly covered
    		// ones keep only their shortfall.
    		Iterator<RSMapping> mappingIterator = mapping.getChildMappings().iterator();
    		boolean currentRsMappingOver=false;
    		while(mappingIterator.hasNext()){
    			boolean hasVirtualRichSupply=false;
    			RSMapping childMapping =  mappingIterator.next();
    			// Leftover supplies are tried before rsmapping. The list can hold rsmapping
    			// itself, added further down, so drawing from it also lowers rsmapping's own
    			// virtualQty.
    			if(!richMappings.isEmpty()){
    			Iterator<RSMapping> richIterator = richMappings.iterator();
	    			boolean isNext=true;
	    			while(richIterator.hasNext() && isNext){
	    					RSMapping richMapping= richIterator.next();
	    			    	// A leftover covering the whole child absorbs it under that leftover's
	    			    	// bill number and PO id, is dropped once empty, and ends the scan.
	    			    	if(richMapping.getVirtualQty().compareTo(childMapping.getrQty())>=0){
	    			    		//子项需求量小于等于父项的结对供应量
		    			    	richMapping.setVirtualQty((richMapping.getVirtualQty().subtract(childMapping.getrQty())));
		    			    	mappingIterator.remove();
	    			    		hasVirtualRichSupply=true;
	    			    		MRPUtil.batchRichUpdateFields(childMapping, richMapping, richMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()), richMapping.getRequire().getLong(RequireField.__PO_ID__.getName()));
		    			    	if(richMapping.getVirtualQty().compareTo(BigDecimal.ZERO)<=0){
		    			    		richIterator.remove();
		    			    	}
		    			    	isNext=false;
	    			    	}else{
	    			    		// 若库存有分卡小于当前子项的需求量，拆分分配的库存
	    			    		RSMapping newRichMapping=childMapping.clone();
	    			    		// A leftover smaller than the child becomes a clone of the child
	    			    		// holding the leftover's full remainder; the child keeps the rest
	    			    		// and the scan moves to the next leftover.
	    			    		newRichMapping.setGenPlanOrder(false);
	    			    		newRichMapping.setVirtualQty(richMapping.getVirtualQty());
	    			    		setIsClearSupplys(newRichMapping);
	    			    		newRichMapping.setCreateDepentRequire(false);// 不再生成相关需求
	    			    		MRPUtil.batchRichUpdateFields(newRichMapping, richMapping, richMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()), richMapping.getRequire().getLong(RequireField.__PO_ID__.getName()));
	    			    		provider.calcBalanceDetails().getUnVisitedMappings().add(newRichMapping);
	    			    		childMapping.setrQty(childMapping.getrQty().subtract(richMapping.getVirtualQty()));
	    			    		richMapping.setVirtualQty(BigDecimal.ZERO);
	    			    		richIterator.remove();
	    			    	}
					}
    			}
	    		// A child already served by leftovers does not touch rsmapping.
	    		if(hasVirtualRichSupply) continue;
    			// Stops once rsmapping is empty or has been swapped for a part clone.
    			if(rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO)== 0 || currentRsMappingOver){
    				break;
    			}
	    		// rsmapping covers the child: virtual 30 with child 10 leaves 20, and rsmapping
	    		// joins richMappings to serve later children.
	    		if(rsmapping.getVirtualQty().compareTo(childMapping.getrQty())>=0){
	    			rsmapping.setVirtualQty((rsmapping.getVirtualQty().subtract(childMapping.getrQty())));
	    	    	mappingIterator.remove();
	    	    	MRPUtil.batchRichUpdateFields(childMapping, rsmapping, poNum, poId);
	    	    	isRichAdjust=true;
	    	    	// 结对供应若大于当前子项的需求量
	    	    	if(rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO)> 0){
	    	    		richMappings.add(rsmapping);
	    	    	}
	    		}else{
		    		//当前子项需求大于结对供应量
	    		  	childMapping.setrQty(childMapping.getrQty().subtract(rsmapping.getVirtualQty()));
	    		  	// The child keeps its shortfall. rsmapping is replaced by a clone of the child
	    		  	// carrying rsmapping's quantities and dates, and the flag ends the loop on the
	    		  	// next pass.
	    		  	rsmapping=partCloneMapping(rsmapping, childMapping, poNum, poId);
	    		  	currentRsMappingOver=true;
	    	    }
    		}
    	}else{
    		// With no children, a pre-merge need below rsmapping's rQty caps the supply at that
    		// need and clears it.
    		if(mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO)>0 && mapping.getBeforeMergedQty().compareTo(rsmapping.getrQty()) < 0){
    			rsmapping.setVirtualQty(mapping.getBeforeMergedQty());
    			mapping.setBeforeMergedQty(BigDecimal.ZERO);
    		}else{
		    	// Otherwise the supply is deducted from the pending pre-merge need; with no
		    	// pending need, rsmapping skips detail calculation.
		    	if(mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO)>0){
		    		mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));
			    }else{
			    	rsmapping.setCalDetail(false);
			    }
    		}
    	}
    	if(isRichAdjust){
    		rsmapping.setCalDetail(false);
    	}else{
    		setIsClearSupplys(rsmapping);
    	}
    	// rsmapping, or the part clone that replaced it, is queued here for every path except the
    	// early return above.
    	provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
    }
	
    /**
     * 分卡
     * @param rsmapping
     * @param targetMapping
     * @param poNum
     * @param poId
     * @return
     */
    public RSMapping partCloneMapping( RSMapping rsmapping,RSMapping targetMapping,String poNum,Long poId){
    	
    	// Quantities and dates are read first because rsmapping is reassigned to the clone below.
    	BigDecimal rQty=rsmapping.getrQty();
		BigDecimal virtualQty=rsmapping.getVirtualQty();
		Long dateTime=(Long)rsmapping.getRequire().getValue(RequireField.DATE.getName());
		Long startTime=(Long)rsmapping.getRequire().getValue(RequireField.__START_DATE__.getName());
		Long endTime=(Long)rsmapping.getRequire().getValue(RequireField.__END_DATE__.getName());
		// The returned mapping is the target's clone with rsmapping's bill number, PO id, dates
		// and quantities; the caller must use the return value.
		rsmapping=targetMapping.clone();
		rsmapping.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
		rsmapping.getRequire().update(RequireField.__PO_ID__.getName(), poId);
		rsmapping.getRequire().update(RequireField.DATE.getName(), dateTime);
		rsmapping.getRequire().update(RequireField.__START_DATE__.getName(), startTime);
		rsmapping.getRequire().update(RequireField.__END_DATE__.getName(), endTime);
		rsmapping.setrQty(rQty);
		rsmapping.setVirtualQty(virtualQty);
		// The part clone, unlike the other clones here, may create a plan order.
		rsmapping.setGenPlanOrder(true);
		return rsmapping;
    }
	
}
