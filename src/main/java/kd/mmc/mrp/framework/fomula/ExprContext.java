package kd.mmc.mrp.framework.fomula;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式计算上下文
 */
public class ExprContext {

    /** 预置参数，公式中以"@名称"引用 */
    private final Map<String, Object> preDefinedParams = new HashMap<>();

    public void addPreDefinedParam(String name, Object value) {
        preDefinedParams.put(name, value);
    }
}
