// Stand-in for the platform's data set row: values by field index or name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    default String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, get(index));
    }

    default String getString(String field) {
        return (String) DataType.convertValue(DataType.StringType, get(field));
    }

    default Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, get(index));
    }

    default Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
    }

    default Date getDate(String field) {
        return (Date) DataType.convertValue(DataType.DateType, get(field));
    }
}
