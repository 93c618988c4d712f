package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

/**
 * Requirements of O1 supplied by O2: both are demand orgs of the plan; O3 is outside it.
 */
class CollaborationTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        return "orgs-hostdata.json";
    }

    @Test
    void requirementPassedToTheSupplyingOrg() {
        IMRPEnvProvider env = startRun();
        Map<Object, RequireRowData> rows = rows(env);
        RequireRowData require = rows.get(8011L);
        require.update(RequireField.SUPPLYORGUNIT.getName(), ORG2);
        require.update(RequireField.__START_DATE__.getName(), 1L);
        RowData supply = MRPUtil.createCollaborateSupplyByRequire(env, require, 99L, "CO0001");
        assertEquals("mrp_collaborativeorder", supply.getValue(SupplyField.BILL_ENTITY.getName()));
        assertEquals(ORG1, supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        assertEquals(PRODUCT, supply.getValue(SupplyField.MATERIAL.getName()));
        assertEquals(0, require.getNewQrequireQty().compareTo((java.math.BigDecimal) supply.getValue(SupplyField.QTY.getName())));
        assertEquals(require.getValue(RequireField.DATE.getName()), supply.getValue(SupplyField.DATE.getName()));
        assertEquals(true, supply.getValue(SupplyField.__IS_OCCUPIED__.getName()));
        assertEquals(env.supplyDatas().size(), supply.getRowIdx());

        RequireRowData transfer = require.clone();
        assertTrue(MRPUtil.transferRequire(env.getRequirorgs(), ORG1, "1002", supply, require, transfer,
            env.calcBalanceDetails()));
        assertEquals(ORG2, transfer.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        assertNull(transfer.getValue(RequireField.SUPPLYORGUNIT.getName()));
        assertEquals(99L, transfer.getValue(RequireField.BILLID.getName()));
        assertEquals("CO0001", transfer.getValue(RequireField.BILLNUMBER.getName()));
        assertNull(transfer.getValue(RequireField.BILLENTRYID.getName()));
        assertEquals("mrp_collaborativeorder", transfer.getValue(RequireField.BILL_ENTITY.getName()));
        assertEquals("demandbill", transfer.getValue(RequireField.ORIGIN_BILLENTITY.getName()));
        assertEquals(DEMAND1, transfer.getValue(RequireField.ORIGIN_BILLID.getName()));
        assertEquals("D-001", transfer.getValue(RequireField.ORIGIN_BILLNUMBER.getName()));
        assertEquals(8011L, transfer.getValue(RequireField.ORIGIN_BILLENTRYID.getName()));
        assertEquals("@1001@\u0001@1002@", transfer.getValue(RequireField.__REQUIRE_ORG_CHAIN__.getName()));
        assertEquals(ORG1, transfer.getValue(RequireField.__ORIGIN_REQUIRE_ORG__.getName()));
        assertNull(transfer.getValue(RequireField.__START_DATE__.getName()));
        // the requirement itself keeps its bill
        assertEquals(8011L, require.getValue(RequireField.BILLENTRYID.getName()));

        // passed back to O1 it would go round in a loop
        transfer.update(RequireField.SUPPLYORGUNIT.getName(), ORG1);
        assertFalse(MRPUtil.transferRequire(env.getRequirorgs(), ORG1, "1001", supply, transfer, transfer.clone(),
            env.calcBalanceDetails()));
        assertEquals("89", transfer.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        assertEquals(" - 内协组织死循环。", transfer.getValue(RequireField.EXCEPTIONMESSAGE.getName()));
    }

    @Test
    void supplyingOrgOutsideThePlan() {
        IMRPEnvProvider env = startRun();
        RequireRowData require = rows(env).get(8012L);
        assertFalse(MRPUtil.isTransferRequire(env.getRequirorgs(), "1003", require));
        assertFalse(MRPUtil.isTransferRequire(env.getRequirorgs(), "1003", require));
        assertEquals("82", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        assertEquals(" - 超出计算范围，仅产生协同计划订单供应。", require.getValue(RequireField.EXCEPTIONMESSAGE.getName()));
        require.update(RequireField.__REQUIRE_ORG_CHAIN__.getName(), "@1001@");
        assertFalse(MRPUtil.isTransferRequire(env.getRequirorgs(), "1001", require));
        assertEquals("82,89", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        assertTrue(MRPUtil.isTransferRequire(env.getRequirorgs(), "1002", require));
    }

    @Test
    void inventoryStrategyTravelsWithTheRequirement() {
        IMRPEnvProvider env = startRun();
        Map<Object, RequireRowData> rows = rows(env);
        RequireRowData stock = rows.get(8012L);
        stock.update(RequireField.SUPPLY_STRATEGY.getName(), "A");
        stock.update(RequireField.IN_STORAGE_ORG.getName(), ORG1);
        stock.update(RequireField.IN_STORAGE_WAREHOUSE.getName(), 77L);
        RequireRowData order = rows.get(8021L);
        order.update(RequireField.SUPPLY_STRATEGY.getName(), "B");
        order.update(RequireField.IN_STORAGE_WAREHOUSE.getName(), 78L);
        RequireRowData stockTransfer = stock.clone();
        MRPUtil.updateTransferRequire(stockTransfer, stock, "@1001@", ORG1);
        assertEquals("A", stockTransfer.getValue(RequireField.DEMAND_SUPPLY_STRATEGY.getName()));
        assertNull(stockTransfer.getValue(RequireField.MATERIALATTR.getName()));
        assertEquals(77L, stockTransfer.getValue(RequireField.IN_STORAGE_WAREHOUSE.getName()));
        assertEquals(ORG1, stockTransfer.getValue(RequireField.IN_STORAGE_ORG.getName()));
        assertEquals("B", stockTransfer.getValue(RequireField.DEMAND_PLANMODE.getName()));
        RequireRowData orderTransfer = order.clone();
        orderTransfer.update(RequireField.IN_STORAGE_WAREHOUSE.getName(), null);
        MRPUtil.updateTransferRequire(orderTransfer, order, "@1002@", ORG2);
        assertEquals("B", orderTransfer.getValue(RequireField.DEMAND_SUPPLY_STRATEGY.getName()));
        assertNull(orderTransfer.getValue(RequireField.IN_STORAGE_WAREHOUSE.getName()));
        assertNull(orderTransfer.getValue(RequireField.DEMAND_PLANMODE.getName()));
    }

    private static Map<Object, RequireRowData> rows(IMRPEnvProvider env) {
        Map<Object, RequireRowData> rows = new HashMap<>();
        for (int i = 0; i < env.requireDatas().size(); i++) {
            RequireRowData row = env.requireDatas().fetchRow(i);
            env.loadRequireMaterialExtProps(row);
            rows.put(row.getValue(RequireField.BILLENTRYID.getName()), row);
        }
        return rows;
    }
}
