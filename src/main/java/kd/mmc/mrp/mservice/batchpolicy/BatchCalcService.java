/*
 * Works out order quantities for MRP requirements under batch policy, which is switched on or off
 * once per instance from the plan model. When the policy is off, calcBatch and calcBatchNoSplit
 * return the net quantity unchanged. Otherwise both go through the protected calcBatch, which in
 * this class also returns the quantity as a single element and can be overridden.
 * splitMappingByBatchQty cuts a total into batch-sized pieces, and getMQty rounds a need up to
 * whole batches.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 批量-算法计算服务
 */
public class BatchCalcService {

    /**
     * 是否启动批量控制
     */
    private final boolean isbatchpolicy;

    /**
     * The policy flag is read once here from the plan model's isbatchpolicy parameter and kept in
     * a final field.
     */
    public BatchCalcService(IMRPEnvProvider ctx) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        this.isbatchpolicy = (boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
    }

    /**
     * 按批量计算需求数量，未启用批量控制时返回原数量
     *
     * @param rQty    净需求量
     * @param require 需求行数据
     * @return 批量计算后的数量
     */
    public List<BigDecimal> calcBatch(BigDecimal rQty, RequireRowData require) {
        if (!isbatchpolicy) {
            return Collections.singletonList(rQty);
        }
        return calcBatch(rQty, require, true);
    }

    /**
     * 计算批量，但是不进行批量拆分单据
     *
     * @param rQty 需求数量
     * @param require 需求行数据
     * @return 批量计算结果
     */
    public BigDecimal calcBatchNoSplit(BigDecimal rQty, RequireRowData require) {
        if (this.isbatchpolicy) {
            List<BigDecimal> qtys = calcBatch(rQty, require, false);
            // An empty list from calcBatch falls back to the given quantity; otherwise only the
            // first quantity is used.
            return qtys.isEmpty() ? rQty : qtys.get(0);
        }
        return rQty;
    }

    /**
     * 按照批量来拆分需求
     *
     * @param rQty    净需求量
     * @param require 需求行数据
     * @return 拆单数量
     */
    public List<BigDecimal> splitBatchQty(BigDecimal rQty, RequireRowData require) {
        // Returns the net quantity as one element, whatever the requirement row holds.
        return Collections.singletonList(rQty);
    }

    /**
     * 批量计算业务逻辑
     *
     * @param rQty
     *            需求数量
     * @param require
     *            需求行数据
     * @param isSplit
     *            是否拆分数据
     */
    protected List<BigDecimal> calcBatch(BigDecimal rQty, RequireRowData require, boolean isSplit) {
        // Returns the quantity unsplit, ignoring require and isSplit; an override changes both
        // public paths whenever the policy is on.
        return Collections.singletonList(rQty);
    }

    /**
     * 按批量数量拆分，余数单独成一单
     *
     * @param mQty       需拆分的总数量
     * @param batchQty   每单的批量数量
     * @param resultQtys 拆分结果
     */
    protected void splitMappingByBatchQty(BigDecimal mQty, BigDecimal batchQty, List<BigDecimal> resultQtys) {

        // mQty 250 with batchQty 100 adds 100, 100 and 50; a zero batchQty makes divide throw
        // ArithmeticException.
        int orders = mQty.divide(batchQty, 0, RoundingMode.FLOOR).intValue();
        BigDecimal lastQty = mQty.subtract(batchQty.multiply(new BigDecimal(orders)));
        for (int o = 0; o < orders; o++) {
            resultQtys.add(batchQty);
        }
        if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
            resultQtys.add(lastQty);
        }
    }

    // 需求数量加批量增量后，按批量数向上取整
    protected BigDecimal getMQty(BigDecimal rQty, RequireRowData require) {
        BigDecimal batchincrement = MRPUtil.convert(require.getValue(DefaultField.RequireField.BATCHINCREMENT.getName()), BigDecimal.ZERO);
        BigDecimal batchQty = MRPUtil.convert(require.getValue(DefaultField.RequireField.BATCHINCQTY.getName()), BigDecimal.ZERO);
        // A need of zero or less is replaced by the batch quantity.
        rQty = rQty.compareTo(BigDecimal.ZERO) > 0 ? rQty : batchQty;
        // With no positive batch quantity the need is returned as is; otherwise need 230,
        // increment 80 and batch 100 give ceiling(310/100) = 4, hence 400.
        return batchQty.compareTo(BigDecimal.ZERO) <= 0 ? rQty : rQty.add(batchincrement)
                .divide(batchQty, 0, RoundingMode.CEILING).multiply(batchQty);
    }

}
