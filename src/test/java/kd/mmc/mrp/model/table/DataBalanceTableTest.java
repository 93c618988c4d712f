/*
 * Exercises DataBalanceTable, which keeps for each requirement row an RSMapping to its supplies
 * and a match type, and the reduce and clone operations of RSMapping. addMapping nets the demand
 * against its supplies, indexes the mapping by requirement row and by date and org group, and puts
 * it on either the unvisited or the exception list. finish joins those lists with the split copies
 * from cloneMapping into getMappings and empties them. Each test calls start() first and builds
 * rows and mappings with the base class's row and map helpers.
 */
package kd.mmc.mrp.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.BalanceTestEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

/**
 * The demand-supply balance registry: mappings added from the requirement rows of a run.
 */
class DataBalanceTableTest extends BalanceTestEnv {

    /**
     * addMapping writes the netted demand back into this column of the requirement row.
     */
    private static final String QTY = RequireField.QTY.getName();

    @Test
    void addMappingNetsRoutesAndGroups() {
        start();
        DataBalanceTable table = env.calcBalanceDetails();
        RowData supply = env.supplyDatas().fetchRow(0);
        // A clone with zero quantity shows that addMapping drops zero supplies from the list it
        // keeps.
        RowData empty = supply.clone();
        empty.update(SupplyField.QTY.getName(), BigDecimal.ZERO);
        List<RowData> supplies = new ArrayList<>(List.of(supply, empty));
        RequireRowData component = row(8012L);
        component.update(RequireField.EXCEPTIONMESSAGE.getName(), "short");
        component.update(RequireField.EXCEPTIONNUMBER.getName(), "82");
        // LESS against a supply of 8: a demand of 5 leaves QTY at 5 - 8 = -3, and 5 is recorded as
        // the supplied quantity.
        table.addMapping(component, supplies, MatchType.LESS);
        RequireRowData product = row(8011L);
        product.update(RequireField.SUPPLYORGUNIT.getName(), ORG2);
        // With no supplies the product row keeps its QTY of 10, as the later assert shows.
        table.addMapping(product, null, MatchType.MORE);
        RequireRowData outside = row(8021L);
        outside.update(RequireField.EXCEPTIONNUMBER.getName(), "84");
        table.addMapping(outside, null, MatchType.MORE);

        // 5 less the supply of 8; the zero supply is dropped
        assertEquals(0, new BigDecimal(-3).compareTo(component.getBigDecimal(QTY)));
        assertEquals(0, new BigDecimal(5).compareTo(component.getBigDecimal(RequireField.__SUPPLY_QTY__.getName())));
        assertEquals(List.of(supply), table.getMappingByRequireRowIdx(component.getRowIdx()).getSupplys());
        assertEquals(0, BigDecimal.TEN.compareTo(product.getBigDecimal(QTY)));
        // out-of-range rows (84) go to the exceptions, not to the unvisited list
        assertEquals(2, table.getUnVisitedSize());
        assertEquals(1, table.getExceptionMappings().size());
        assertSame(outside, table.getExceptionMappings().get(0).getRequire());
        // Group keys are the requirement dates in ascending order, and the inner map for 15
        // January holds only org key 1002.
        assertEquals(List.of(day("2026-01-15"), day("2026-01-20"), day("2026-01-22")), new ArrayList<>(table.getGroupMappings().keySet()));
        assertEquals("[1002]", table.getGroupMappings().get(day("2026-01-15")).keySet().toString());
        // The next new requirement index is one past the largest row index added so far.
        assertEquals(Math.max(component.getRowIdx(), Math.max(product.getRowIdx(), outside.getRowIdx())) + 1, table.getNewRequireIndex());

        // the same row again: its supplies are added, exceptions merged, the last match type kept
        RequireRowData again = component.clone();
        again.update(QTY, new BigDecimal(5));
        again.update(RequireField.EXCEPTIONMESSAGE.getName(), "late");
        again.update(RequireField.EXCEPTIONNUMBER.getName(), "90");
        RowData more = supply.clone();
        more.update(SupplyField.QTY.getName(), new BigDecimal(2));
        table.addMapping(again, new ArrayList<>(List.of(more)), MatchType.EQUAL);
        RSMapping mapping = table.getMappingByRequireRowIdx(component.getRowIdx());
        // The new demand of 5 less the added supply of 2 gives 3; the earlier supply of 8 is not
        // netted again.
        assertEquals(0, new BigDecimal(3).compareTo(again.getBigDecimal(QTY)));
        assertEquals(List.of(supply, more), mapping.getSupplys());
        // The messages are joined with CRLF and the numbers with a comma, and both are written
        // onto the first row, component.
        assertEquals("short\r\nlate", component.getString(RequireField.EXCEPTIONMESSAGE.getName()));
        assertEquals("82,90", component.getString(RequireField.EXCEPTIONNUMBER.getName()));
        assertEquals(MatchType.EQUAL, mapping.getMt());
        // Merging into an existing mapping leaves the unvisited count at 2.
        assertEquals(2, table.getUnVisitedSize());
    }

    @Test
    void finishJoinsTheLists() {
        start();
        DataBalanceTable table = env.calcBalanceDetails();
        RSMapping component = map(8012L, "5");
        RSMapping product = map(8011L, "10");
        row(8021L).update(RequireField.EXCEPTIONNUMBER.getName(), "83");
        RSMapping exception = map(8021L, "4");
        // With the arguments 0 and 1 the iterator yields only component, the first mapping added.
        Iterator<RSMapping> first = table.getUnVisitedMappings(0, 1);
        assertSame(component, first.next());
        assertFalse(first.hasNext());
        // cloneMapping flags the source as copied, leaves the copy unflagged and lists the copy
        // among the merge mappings.
        RSMapping split = table.cloneMapping(product);
        assertTrue(product.isCopied());
        assertFalse(split.isCopied());
        assertEquals(List.of(split), table.getMergeMappings());

        // The joined order is the unvisited mappings, then the merge copies, then the exceptions;
        // the lookup by row index still returns the original product, not its split.
        table.finish();
        assertEquals(List.of(component, product, split, exception), table.getMappings());
        assertEquals(0, table.getUnVisitedSize());
        assertTrue(table.getExceptionMappings().isEmpty());
        assertTrue(table.getMergeMappings().isEmpty());
        assertSame(product, table.getMappingByRequireRowIdx(product.getRequire().getRowIdx()));

        // Removal takes both the row index and the mapping; the lookup by that index then gives
        // null.
        table.removeRsMapping(product.getRequire().getRowIdx(), product);
        assertNull(table.getMappingByRequireRowIdx(product.getRequire().getRowIdx()));
    }

    @Test
    void reduceCascadesToChildDemands() {
        start();
        RSMapping parent = map(8011L, "10");
        RequireRowData first = row(8031L);
        RequireRowData second = row(8032L);
        first.update(RequireField.__REAL_QUATA__.name(), new BigDecimal(2));
        second.update(RequireField.__REAL_QUATA__.name(), new BigDecimal(3));
        parent.addChild(first);
        parent.addChild(second);
        // Adding the same child twice does not duplicate it: the child count stays 2.
        parent.addChild(first);
        assertEquals(2, parent.getChildrenSize());
        // A mapping of demand 6 for child 8031, so that reduce must also carry the cut into it.
        RSMapping firstMapping = map(8031L, "6");

        parent.reduce(env, new BigDecimal(2));
        assertEquals(0, new BigDecimal(8).compareTo(parent.getrQty()));
        // each child demand falls by its quota times the reduction: 6 - 2x2, 7 - 3x2
        assertEquals(0, new BigDecimal(2).compareTo(row(8031L).getBigDecimal(QTY)));
        assertEquals(0, BigDecimal.ONE.compareTo(row(8032L).getBigDecimal(QTY)));
        // and so does the child's own mapping
        assertEquals(0, new BigDecimal(2).compareTo(firstMapping.getrQty()));
    }

    @Test
    void cloneCopiesTheDemand() {
        start();
        RSMapping mapping = map(8011L, "10");
        mapping.addChild(row(8031L));
        mapping.setVirtualQty(BigDecimal.ONE);
        mapping.setCalDetail(false);
        mapping.setChildMappings(new ArrayList<>(List.of(map(8032L, "7"))));

        // clone gives a separate requirement row, children list and child-mapping list but shares
        // the supplies list; virtualQty and calDetail go back to null and true.
        RSMapping copy = mapping.clone();
        copy.getRequire().update(QTY, BigDecimal.ONE);
        copy.addChild(row(8033L));
        copy.getChildMappings().clear();
        // QTY changed on the copy leaves the original's 10, and the copy's rQty stays 10 because
        // it is not read again from QTY.
        assertEquals(0, BigDecimal.TEN.compareTo(mapping.getRequire().getBigDecimal(QTY)));
        assertNull(copy.getVirtualQty());
        assertTrue(copy.isCalDetail());
        assertEquals(0, BigDecimal.TEN.compareTo(copy.getrQty()));
        assertEquals(1, count(mapping.getChildrenIterator()));
        assertEquals(2, count(copy.getChildrenIterator()));
        assertEquals(1, mapping.getChildMappings().size());
        assertSame(mapping.getSupplys(), copy.getSupplys());
    }

    private static int count(Iterator<RequireRowData> children) {
        int n = 0;
        // The iterator advances in the loop's update clause, so n counts the elements without
        // reading them.
        for (; children.hasNext(); children.next()) {
            n++;
        }
        return n;
    }
}
