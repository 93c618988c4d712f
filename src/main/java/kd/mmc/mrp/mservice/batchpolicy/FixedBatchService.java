/*
 * Computes fixed-lot batch quantity lists and ignores the minimum and maximum batch. calcBatch
 * turns a rounded quantity at or below the base batch into one base batch, and splits a larger one
 * by partition quantity only when isSplit is true. splitBatchQty splits by partition quantity
 * alone.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 
 * 固定批量型批量服务类
 *     
 *
 */
public class FixedBatchService extends BatchCalcService {

	public FixedBatchService(IMRPEnvProvider ctx) {
		super(ctx);
	}

	/**
	 *
     * 固定批量
     * 不考虑最小批量、最大批量；
     * 当matqty＜=batchQty时，batchQty[0]=batchQty
     * 当matqty＞batchQty时，matqty考虑分批批量拆分；
	 */
	@Override
	protected List<BigDecimal> calcBatch(BigDecimal rQty, RequireRowData require,boolean isSplit) {
		List<BigDecimal> resultQtys = new ArrayList<>(2);
		BigDecimal mQty = getMQty(rQty, require);
		// A missing base batch counts as zero, so only a zero or negative mQty then takes the
		// first branch.
		BigDecimal batchQty =MRPUtil.convert(require.getValue(RequireField.BATCHINCQTY.getName()),BigDecimal.ZERO);//固定批量
		BigDecimal partitionbase = MRPUtil.convert(require.getValue(RequireField.PARTITIONQTY.getName()), BigDecimal.ZERO);
		// mQty 7 with base 10 gives [10].
		if( mQty.compareTo(batchQty)<=0) {
			// 净需求小于等于batchQty不分批
			mQty = batchQty;
			resultQtys.add(mQty);
		}else if(partitionbase.compareTo(BigDecimal.ZERO)> 0 && isSplit) {
			// 按分批量分批
			splitMappingByBatchQty(mQty, partitionbase,resultQtys);
		}else {
			// With no partition quantity or isSplit false, the single entry holds the incoming
			// rQty.
			resultQtys.add(rQty);
		}
		return resultQtys;
	}
	

	@Override
	public List<BigDecimal> splitBatchQty(BigDecimal rQty, RequireRowData require) {
		List<BigDecimal> resultQtys = new ArrayList<>(2);
		BigDecimal partitionbase = MRPUtil.convert(require.getValue(RequireField.PARTITIONQTY.getName()), BigDecimal.ZERO);
			// Partition quantity is the only limit used here; without it rQty stays as one entry.
			if( partitionbase.compareTo(BigDecimal.ZERO)> 0){
				// 按分批量分批
				splitMappingByBatchQty(rQty,partitionbase,resultQtys);
			}else{
				resultQtys.add(rQty);
			}
		return resultQtys;
	}


}
