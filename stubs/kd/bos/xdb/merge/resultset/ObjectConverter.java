// Stand-in for the platform's value converter: a raw value to a Java type (numbers, texts,
// booleans, "yyyy-MM-dd[ HH:mm:ss]" dates).
package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Only String, Date, Timestamp, Boolean, Long, Integer, Double and BigDecimal targets, with their
 * primitives, are handled; any other target throws. Blank text gives null for any target but
 * String. Numbers are truncated to long or int through BigDecimal, so "2.9" becomes 2.
 */
public class ObjectConverter {

    public static Object convert(Object value, Class<?> target) {
        if (value == null || target == null || target.isInstance(value)) {
            return value;
        }
        String s = value.toString().trim();
        if (target == String.class) {
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof String && s.isEmpty()) {
            return null;
        }
        if (target == Date.class || target == Timestamp.class) {
            long time = value instanceof Date ? ((Date) value).getTime()
                    : value instanceof Number ? ((Number) value).longValue() : parseDate(s);
            return target == Date.class ? new Date(time) : new Timestamp(time);
        }
        if (target == Boolean.class || target == boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        BigDecimal number;
        if (value instanceof Boolean) {
            number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof Date) {
            number = BigDecimal.valueOf(((Date) value).getTime());
        } else {
            number = new BigDecimal(s);
        }
        if (target == Long.class || target == long.class) {
            return number.longValue();
        }
        if (target == Integer.class || target == int.class) {
            return number.intValue();
        }
        if (target == Double.class || target == double.class) {
            return number.doubleValue();
        }
        if (target == BigDecimal.class) {
            return number;
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + target.getName());
    }

    private static long parseDate(String s) {
        try {
            String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' ')).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }
}
