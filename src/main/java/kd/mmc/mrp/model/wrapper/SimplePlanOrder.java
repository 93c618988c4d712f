/*
 * Serializable type for a requirement's planned order, declaring no fields.
 */
package kd.mmc.mrp.model.wrapper;

import java.io.Serializable;

/**
 * 需求对应的计划订单
 */
public class SimplePlanOrder implements Serializable {

    private static final long serialVersionUID = 1L;
}
