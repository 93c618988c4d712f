// Stand-in for the platform's ORM query filter: evaluated on the in-memory store's records,
// serialised as JSON, and printed as an SQL expression for DataSet.where/filter.
package kd.bos.orm.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;

/**
 * Each filter compares one property path with a value, using an operator that is trimmed and
 * lower-cased when the filter is built. The and/or calls chain onto the first filter's nests. In
 * test and toString these fold strictly left to right with no precedence, so a.and(b).or(c) means
 * (a and b) or c. A path passes test when any one of its values matches, and like turns % and _
 * into regex wildcards. The JSON form keeps p, cp, v and nests, so fromSerializedString can
 * rebuild the chain.
 */
public class QFilter {

    private String property;

    private final String cp;

    private final Object value;

    /** The filters joined by and/or, in call order: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Whether the filter holds, given the values of each property path (several when the path
     * runs through entry lines; any of them may match).
     */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = false;
        for (Object v : values.apply(property)) {
            if (matches(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return v != null && items().stream().anyMatch(x -> MemoryStore.compare(v, x) == 0);
            case "not in":
                return v != null && items().stream().noneMatch(x -> MemoryStore.compare(v, x) == 0);
            case "like":
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = MemoryStore.compare(v, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "<>":
                    case "!=":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare operator " + cp);
                }
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    public String toSerializedString() {
        return JSON.toJSONString(toJson());
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        JSONArray array = new JSONArray();
        for (Object[] nest : nests) {
            array.add(new Object[] {nest[0], ((QFilter) nest[1]).toJson()});
        }
        json.put("nests", array);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        for (Object nest : json.getJSONArray("nests")) {
            JSONArray pair = (JSONArray) nest;
            filter.nests.add(new Object[] {pair.getString(0), fromJson(pair.getJSONObject(1))});
        }
        return filter;
    }

    /**
     * The filter as an SQL expression over the property names.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (cp.endsWith("in")) {
            sb.append(" (");
            int i = 0;
            for (Object item : items()) {
                sb.append(i++ > 0 ? ", " : "").append(literal(item));
            }
            sb.append(i == 0 ? "null)" : ")");
        } else if (!cp.endsWith("null")) {
            sb.append(' ').append(literal(value));
        }
        String text = sb.toString();
        for (Object[] nest : nests) {
            text = "(" + text + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return text;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
