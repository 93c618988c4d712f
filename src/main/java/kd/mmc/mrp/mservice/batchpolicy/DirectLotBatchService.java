/*
 * Computes the batch quantity lists for the direct lot policy. calcBatch takes the rounded
 * quantity from getMQty and raises it to the minimum batch, or, when isSplit is true, splits it by
 * partition quantity or else by maximum batch. splitBatchQty splits an already-final quantity by
 * the same two limits without rounding or a minimum.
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
 * 立即型批量服务类
 *     
 *
 */
public class DirectLotBatchService extends BatchCalcService {

	public DirectLotBatchService(IMRPEnvProvider ctx) {
		super(ctx);
	}

	/**
	 *
     * 立即型批量
     * matqty<=minBatchQty 时 matqty=minBatchQty
     * 否则在 isSplit 为真时按分批量或最大批量拆分
	 */
	@Override
	protected List<BigDecimal> calcBatch(BigDecimal rQty, RequireRowData require,boolean isSplit) {
		List<BigDecimal> resultQtys = new ArrayList<>(2);
		// getMQty comes from BatchCalcService and supplies the rounded batch quantity.
		BigDecimal mQty = getMQty(rQty, require);
		BigDecimal minBatchQty = MRPUtil.convert(require.getValue(RequireField.MINBATCHQTY.getName()), BigDecimal.ZERO);
		BigDecimal maxBatchQty = MRPUtil.convert(require.getValue(RequireField.MAXBATCHQTY.getName()), BigDecimal.ZERO);
		BigDecimal partitionbase = MRPUtil.convert(require.getValue(RequireField.PARTITIONQTY.getName()), BigDecimal.ZERO);
		// Quantities at or below a positive minimum become one batch of the minimum: mQty 4 with
		// minimum 10 gives [10]. When isSplit is false, a set partition or maximum falls through
		// to one entry holding mQty.
		if(minBatchQty.compareTo(BigDecimal.ZERO)>0 && mQty.compareTo(minBatchQty)<=0){
			 mQty= minBatchQty;
			 resultQtys.add(mQty);
		}else if(mQty.compareTo(minBatchQty)>0 && partitionbase.compareTo(BigDecimal.ZERO)>0 && isSplit){
			splitMappingByBatchQty(mQty, partitionbase, resultQtys);
		}else if(maxBatchQty.compareTo(BigDecimal.ZERO)<=0 && partitionbase.compareTo(BigDecimal.ZERO)<=0){
			 resultQtys.add( mQty);
		}else if(maxBatchQty.compareTo(BigDecimal.ZERO)>0 && partitionbase.compareTo(BigDecimal.ZERO)<=0 && isSplit){
			splitMappingByBatchQty(mQty, maxBatchQty, resultQtys);
		}else{
			resultQtys.add( mQty);
		}
		return resultQtys;
	}
	

	@Override
	public List<BigDecimal> splitBatchQty(BigDecimal rQty, RequireRowData require) {
		List<BigDecimal> resultQtys = new ArrayList<>(2);
		// rQty is split as given, with no rounding and no minimum.
		BigDecimal mQty = rQty;
		BigDecimal maxBatchQty = MRPUtil.convert(require.getValue(RequireField.MAXBATCHQTY.getName()), BigDecimal.ZERO);
		BigDecimal partitionbase = MRPUtil.convert(require.getValue(RequireField.PARTITIONQTY.getName()), BigDecimal.ZERO);
		// 优先按分批量拆分，其次按最大批量拆分
		if( partitionbase.compareTo(BigDecimal.ZERO)> 0){
			splitMappingByBatchQty(mQty, partitionbase, resultQtys);
		} else if (maxBatchQty.compareTo(BigDecimal.ZERO)> 0 ){
			splitMappingByBatchQty(mQty, maxBatchQty, resultQtys);
		} else{
			// With neither limit set, the list holds rQty as a single batch.
			resultQtys.add(mQty);
		} 
		return resultQtys;
	}

}
