/*
 * Resolves the stock type, status, warehouse and location of one real-time inventory balance
 * supply row. If the row already carries warehouse, stock type and status, the constructor reads
 * these, plus an optional location and names, straight from the values array through the column
 * index map. Otherwise it reloads the im_inv_realbalance record by the row's bill ID through the
 * CacheDatas service. Fields default to empty strings, and isValidInv becomes false only when the
 * reload returns no record with a positive ID.
 */
package kd.mmc.mrp.model.struct;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.DefaultField;

/**
 * 即时库存余额数据
 */
public class InvRealBalanceStruct {

    private String typeId = "";
    private String statusId = "";
    private String wareHouseId = "";
    private String wareHouseName = "";
    private String locationId = "";
    private String locationName = "";

    private boolean isValidInv = true;

    public InvRealBalanceStruct(final CalEnv ctx, final Map<String, Integer> colIdx, final Object[] values) {
        final CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // colIdx must map every field name used below, because a missing key unboxes null to an
        // index and throws.
        if (values[colIdx.get(DefaultField.SupplyField.WAREHOUSE.getName())] == null
                || values[colIdx.get(DefaultField.SupplyField.STOCKTYPE.getName())] == null
                || values[colIdx.get(DefaultField.SupplyField.STOCKSTATUS.getName())] == null) {
            final Object billId = values[colIdx.get(DefaultField.SupplyField.BILLID.getName())];
            final DynamicObject invacc = cacheDatas.reloadDataById("im_inv_realbalance", billId);
            // Returning early leaves every field as an empty string, so callers should check
            // isValidInv before using them.
            if (invacc == null || invacc.getLong("id") <= 0L) {
                isValidInv = false;
                return;
            }
            // Each missing reference on the reloaded record leaves its ID as an empty string.
            typeId = invacc.getDynamicObject("invtype") == null ? "" : invacc.getDynamicObject("invtype").getString("id");
            statusId = invacc.getDynamicObject("invstatus") == null ? "" : invacc.getDynamicObject("invstatus").getString("id");
            final DynamicObject wareHouse = invacc.getDynamicObject("warehouse");
            wareHouseId = wareHouse == null ? "" : wareHouse.getString("id");
            final DynamicObject location = invacc.getDynamicObject("location");
            locationId = location == null ? "" : location.getString("id");
            if (wareHouse != null) {
                wareHouseName = wareHouse.getString("name");
            }
            if (location != null) {
                locationName = location.getString("name");
            }
        } else {
            // These three columns were checked for null above, so String.valueOf gives their real
            // text.
            typeId = String.valueOf(values[colIdx.get(DefaultField.SupplyField.STOCKTYPE.getName())]);
            statusId = String.valueOf(values[colIdx.get(DefaultField.SupplyField.STOCKSTATUS.getName())]);
            wareHouseId = String.valueOf(values[colIdx.get(DefaultField.SupplyField.WAREHOUSE.getName())]);
            // locationId comes from the stock-lot column and is set only when isNullStringOr0Long
            // rejects it. A null value reaches the helper as the text "null".
            if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(values[colIdx.get(DefaultField.SupplyField.STOCKLOT.getName())]))) {
                locationId = String.valueOf(values[colIdx.get(DefaultField.SupplyField.STOCKLOT.getName())]);
            }
            // Names are copied only when present, so a null name column keeps the empty default
            // instead of the text "null".
            if (values[colIdx.get(DefaultField.SupplyField.WAREHOUSENAME.getName())] != null) {
                wareHouseName = String.valueOf(values[colIdx.get(DefaultField.SupplyField.WAREHOUSENAME.getName())]);
            }
            if (values[colIdx.get(DefaultField.SupplyField.LOCATIONNAME.getName())] != null) {
                locationName = String.valueOf(values[colIdx.get(DefaultField.SupplyField.LOCATIONNAME.getName())]);
            }
        }
    }

    public String getTypeId() {
        return typeId;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getWareHouseId() {
        return wareHouseId;
    }

    public String getWareHouseName() {
        return wareHouseName;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public boolean isValidInv() {
        return isValidInv;
    }
}
