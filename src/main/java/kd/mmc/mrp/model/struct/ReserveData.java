/*
 * Accumulates reserved quantities in two separate running totals, strong and weak, both starting
 * at zero.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 预留数量：强预留与弱预留分别累计
 */
public class ReserveData implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal reserveQty = BigDecimal.ZERO;
    private BigDecimal weakReserveQty = BigDecimal.ZERO;

    /**
     * A negative qty consumes reserved quantity.
     */
    public void addReserveQty(BigDecimal qty, boolean isWeak) {
        // The flag picks which total changes; e.g. adding 5 then -2 as weak leaves weakReserveQty
        // at 3 and reserveQty at 0.
        if (isWeak) {
            weakReserveQty = weakReserveQty.add(qty);
        } else {
            reserveQty = reserveQty.add(qty);
        }
    }

    public BigDecimal getReserveQty() {
        return reserveQty;
    }

    public BigDecimal getWeakReserveQty() {
        return weakReserveQty;
    }
}
