// Stand-in for the SDK's read view of one MRP row, by column name or index.
package kd.sdk.mmc.mrp.framework.res;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.sdk.mmc.mrp.framework.enums.SdkResType;

public interface IRowData {

    Object get(String field);

    Object get(int index);

    String getString(int index);

    String getString(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    Long getLong(int index);

    Long getLong(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Double getDouble(int index);

    Double getDouble(String field);

    Date getDate(int index);

    Date getDate(String field);

    Timestamp getTimestamp(int index);

    Timestamp getTimestamp(String field);

    SdkResType getSdkResType();
}
