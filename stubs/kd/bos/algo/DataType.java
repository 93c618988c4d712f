// Stand-in for the platform's data set value types and their conversion.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.xdb.merge.resultset.ObjectConverter;

public abstract class DataType {

    public static final DataType StringType = new DataType(String.class) { };
    public static final DataType IntegerType = new DataType(Integer.class) { };
    public static final DataType LongType = new DataType(Long.class) { };
    public static final DataType BooleanType = new DataType(Boolean.class) { };
    public static final DataType BigDecimalType = new DataType(BigDecimal.class) { };
    public static final DataType DoubleType = new DataType(Double.class) { };
    public static final DataType DateType = new DataType(Date.class) { };
    public static final DataType TimestampType = new DataType(Timestamp.class) { };

    private final Class<?> javaType;

    private DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public static Object convertValue(DataType type, Object value) {
        return ObjectConverter.convert(value, type.javaType);
    }
}
