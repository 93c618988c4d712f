/*
 * Plans fixed-lot batches for a parent requirement. It rounds the net quantity from
 * richMappingSupply up to multiples of the base batch and makes one base-sized batch or splits by
 * partition quantity, then passes the rounding surplus to productRichMapping. For merged mappings
 * it only marks rsmapping for supply clearing and queues it.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 固定批量型批处理策略
 * 
 *
 */
public class FixedBatchProcessor extends AbstractBatchProcessor{

	public FixedBatchProcessor(IMRPEnvProvider provider) {
		super(provider);
	}
	
	/**
	 * 按固定批量形处理父项
	 * 
	 */
	public void splitOrdersByFixedLotPolicy(RSMapping mapping,Map<Integer,Boolean> cache) {
		RequireRowData require = mapping.getRequire();
    	BigDecimal batchincrement = require.getBigDecimal(RequireField.BATCHINCREMENT.getName())==null?BigDecimal.ZERO:require.getBigDecimal(RequireField.BATCHINCREMENT.getName());// 批量增量
    	BigDecimal batchQty= require.getBigDecimal(RequireField.BATCHINCQTY.getName())==null?BigDecimal.ZERO:require.getBigDecimal(RequireField.BATCHINCQTY.getName());;// 基本批量
    	// A zero base batch returns before richMappingSupply runs and before the division below.
    	if(batchQty.compareTo(BigDecimal.ZERO) ==0){
    		return ;
    	}
		BigDecimal rQty = richMappingSupply(mapping,cache);
		if(rQty == null || rQty.compareTo(BigDecimal.ZERO) <= 0){
			return;
		}
		// rQty 23, increment 0 and base 10 give ceil(2.3)=3, so mQty is 30.
		BigDecimal mQty=rQty.add(batchincrement).divide(batchQty,0,RoundingMode.CEILING).multiply(batchQty);
		BigDecimal partitionbase = MRPUtil.convert(require.getValue(RequireField.PARTITIONQTY.getName()), BigDecimal.ZERO);
		int intervalperiod = MRPUtil.getIntervalperiod(require);
		// Unlike the direct policy, the split date is not adjusted by the calendar.
		Date cycleDate = new Date(((Long)mapping.getRequire().getValue(RequireField.DATE.getName())).longValue());
		Stack<RSMapping> rsMappingStack = new Stack<RSMapping>();
		// 判断批量
		if( mQty.compareTo(batchQty)<= 0) {
			// 不分批
			mQty = batchQty;
			// Uses the overload without date and interval arguments.
			setCurrentMappingToBatchQty(mapping, batchQty,rsMappingStack);
		} else if(partitionbase.compareTo(BigDecimal.ZERO)> 0) {
			// 按分批量分批
			splitMappingByBatchQty(mapping,mQty, partitionbase,cycleDate,intervalperiod,rsMappingStack);
		} else {
			// Above the base batch with no partition quantity, nothing is split and the surplus is
			// not placed.
			return ;
		} 
		
		// Surplus is the amount rounding added, e.g. 30 - 23 = 7, drained batch by batch from the
		// stack.
		BigDecimal richQty = mQty.subtract(rQty);
		if (richQty.compareTo(BigDecimal.ZERO) > 0 ){
			//按多层批量挖库存
			BigDecimal qty = richQty;
			while(qty.compareTo(BigDecimal.ZERO)> 0 && !rsMappingStack.isEmpty()){
				qty = productRichMapping(rsMappingStack,mapping,qty);
			}
		}
	
	}
	
	
	
    @Override
	public void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal batchQty,
			RSMapping mapping, RSMapping rsmapping, String poNum, Long poId,
			List<RSMapping> richMappings) {
    	// The batch quantity, parent and leftover list are not used; rsmapping is only marked and
    	// queued.
    	setIsClearSupplys(rsmapping);
    	provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
    }

	

}
