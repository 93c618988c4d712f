package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.ResType;

/**
 * 需求行
 * A row of the requirement grid, whose row type is REQUIRE. A row built with rowIdx -1 is not
 * stored in the grid.
 */
public class RequireRowData extends RowData {

    private static final long serialVersionUID = 1L;

    public RequireRowData(GridData datas, Integer rowIdx, Map<String, Integer> columns, Object[] values) {
        super(datas, columns, values, rowIdx, ResType.REQUIRE);
    }

    /**
     * 新需求数量
     * DataBalanceTable.addMapping writes the requirement quantity less its supplies back to QTY,
     * so QTY holds the net quantity once the row is mapped.
     */
    public BigDecimal getNewQrequireQty() {
        return getBigDecimal(DefaultField.RequireField.QTY.getName());
    }

    /**
     * Copies the values array shallowly; datas and columns stay shared, as in RowData.clone.
     */
    @Override
    public RequireRowData clone() {
        return new RequireRowData(datas, rowIdx, columns, values.clone());
    }

}
