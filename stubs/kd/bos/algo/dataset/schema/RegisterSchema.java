// Stand-in for the platform's algo function schema: the plain SQL functions an expression may call.
package kd.bos.algo.dataset.schema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RegisterSchema {

    private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList(
            "abs", "ceil", "ceiling", "floor", "round", "trunc", "mod", "power", "sqrt", "exp", "ln", "log", "sign",
            "concat", "substring", "substr", "left", "right", "length", "len", "upper", "lower", "ltrim", "rtrim",
            "replace", "instr", "charindex", "lpad", "rpad", "coalesce", "ifnull", "isnull", "nvl", "nullif", "if",
            "iif", "greatest", "least", "to_char", "to_date", "to_number", "year", "month", "day", "hour", "minute",
            "second", "now", "getdate", "datediff", "dateadd", "date_add", "date_sub", "max", "min", "sum", "avg",
            "count"));

    public boolean containsFunction(String name) {
        return FUNCTIONS.contains(name.toLowerCase(Locale.ENGLISH));
    }
}
