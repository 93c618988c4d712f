package kd.mmc.mrp.common.util;

/**
 * 数据值工具
 */
public class DynamicObjDataUtil {

    /**
     * True for an id that stands for no data: null, "", "null" (String.valueOf(null)) or "0".
     */
    public static boolean isNullStringOr0Long(String value) {
        return value == null || value.isEmpty() || "null".equals(value) || "0".equals(value);
    }
}
