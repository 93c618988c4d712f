package kd.mmc.mrp.framework.fomula;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluation context of formulas.
 */
public class ExprContext {

    /** Predefined parameters, referred to as "@name" in formulas. */
    private final Map<String, Object> preDefinedParams = new HashMap<>();

    public void addPreDefinedParam(String name, Object value) {
        preDefinedParams.put(name, value);
    }
}
