/*
 * Holds a waste warehouse's handling time and conversion ratio as BigDecimal values. Both stay
 * null until set, and the setters store whatever they are given.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;

/**
 * Conversion ratio of a waste warehouse.
 */
public class InvTransRatio {

    /** Handling time. */
    private BigDecimal dealTime;
    /** Conversion ratio. */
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
