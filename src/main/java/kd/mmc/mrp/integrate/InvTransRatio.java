package kd.mmc.mrp.integrate;

import java.math.BigDecimal;

/**
 * 三品仓(废品)转换比例
 */
public class InvTransRatio {

    /** 处理时间 */
    private BigDecimal dealTime;
    /** 转换比例 */
    private BigDecimal ratio;

    public BigDecimal getDealTime() {
        return dealTime;
    }

    public void setDealTime(BigDecimal dealTime) {
        this.dealTime = dealTime;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }
}
