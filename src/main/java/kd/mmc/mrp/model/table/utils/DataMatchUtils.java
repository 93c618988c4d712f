package kd.mmc.mrp.model.table.utils;

import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/**
 * 数据匹配工具
 */
public class DataMatchUtils {

    /**
     * 富余量映射转为供给
     * A supply row of the supply table's columns, not stored in the grid: each
     * requirement-to-supply mapping copies the requirement's value to its supply field, and the
     * quantity is the mapping's surplus.
     */
    public static RowData rsMappingToSupply(IMRPEnvProvider ctx, DataBalanceTable.RSMapping mapping) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        Map<String, Integer> columns = supplyTbl.getColIdx();
        RowData supply = new RowData(supplyTbl.getSrcDatas(), columns, new Object[columns.size()], -1, ResType.SUPPLY);
        RequireRowData require = mapping.getRequire();
        for (FieldMapping fm : ctx.r2s()) {
            supply.update(fm.getTo(), require.getValue(fm.getFrom()));
        }
        supply.update(SupplyField.MATERIAL.getName(), require.getValue(RequireField.MATERIAL.getName()));
        supply.update(SupplyField.DATE.getName(), require.getValue(RequireField.DATE.getName()));
        supply.update(SupplyField.QTY.getName(), mapping.getrQty());
        return supply;
    }

}
