package kd.mmc.mrp;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Base of the balance, lot-sizing, merge and quota tests: the test host data plus
 * lotsizing-hostdata.json (demand bill D-003 of three M-C lines 8031-8033 in O1 on 01-13, 01-14
 * and 01-21, quota scheme 6501, merge rule 6701, the planned-order code rule "PO" + 6 digits).
 */
public abstract class BalanceTestEnv extends MRPTestEnv {

    protected IMRPEnvProvider env;

    @Override
    protected String extraHostData() {
        return "lotsizing-hostdata.json";
    }

    /** Sets fields of a stored record before the run. */
    protected static void set(String entity, long id, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** Starts the run and loads the material plan info into the requirement rows. */
    protected IMRPEnvProvider start() {
        env = startRun();
        env.loadRequireMaterialExtProps();
        return env;
    }

    /** The requirement row of a demand bill line. */
    protected RequireRowData row(long billEntryId) {
        for (int i = 0; i < env.requireDatas().size(); i++) {
            RequireRowData row = env.requireDatas().fetchRow(i);
            if (Long.valueOf(billEntryId).equals(row.getValue(RequireField.BILLENTRYID.getName()))) {
                return row;
            }
        }
        throw new IllegalArgumentException("no requirement row of " + billEntryId);
    }

    /** Registers the row in the balance table, without supplies, with the given net quantity. */
    protected RSMapping map(long billEntryId, String rQty) {
        RequireRowData row = row(billEntryId);
        env.calcBalanceDetails().addMapping(row, null, MatchType.MORE);
        RSMapping mapping = env.calcBalanceDetails().getMappingByRequireRowIdx(row.getRowIdx());
        mapping.setrQty(new BigDecimal(rQty));
        return mapping;
    }

    protected static long day(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Quantities as plain numbers, e.g. "[25, 25, 10]". */
    protected static String qtys(List<BigDecimal> values) {
        List<String> texts = new ArrayList<>();
        for (BigDecimal value : values) {
            texts.add(value == null ? "null" : value.stripTrailingZeros().toPlainString());
        }
        return texts.toString();
    }

    protected static String qtysOf(List<RSMapping> mappings) {
        List<BigDecimal> values = new ArrayList<>();
        for (RSMapping mapping : mappings) {
            values.add(mapping.getrQty());
        }
        return qtys(values);
    }
}
