/*
 * Calls the multilingual-text upgrade service the way the platform does after the upgrade SQL has
 * run. It then reads the language table straight from the scm database to check which rows the
 * service copied in. One test runs the service twice to show a second run adds nothing, and one
 * test drops a source column to show that a failure comes back in the result, not as an exception.
 */
package kd.mmc.mrp.mservice.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mmc.mrp.MRPTestEnv;

/**
 * The upgrade service as the platform calls it after an upgrade's SQL has run.
 */
class MulLangUpgradeTest extends MRPTestEnv {

    /**
     * The same route serves the schema change and the checks, so both touch the database the
     * service was told to use.
     */
    private static final DBRoute SCM = new DBRoute("scm");

    /**
     * JUnit makes a new test instance for each method, so each test gets its own service object.
     */
    private final IUpgradeService service = new MrpMulLangTextUpgradeServiceImpl();

    @Override
    protected String extraHostData() {
        return "mullang-hostdata.json";
    }

    @Test
    void initDataTextsMoveToLangTable() {
        // The arguments are version, step, route and SQL file name; the second call below changes
        // only the step.
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "scm", "mrp_upgrade.sql");
        assertTrue(result.isSuccess());
        assertEquals("MrpMulLangTextUpgradeServiceImpl success.", result.getLog());
        // the language table was empty before
        assertEquals(List.of("11|A|Stock on hand", "12|B|Open orders"), langRows());
        // running it again changes nothing
        assertTrue(service.afterExecuteSqlWithResult("1.0", "2", "scm", "mrp_upgrade.sql").isSuccess());
        // Still two rows after the second run, so it added no duplicate rows.
        assertEquals(2, langRows().size());
    }

    @Test
    void failureComesBackInTheResult() {
        // One empty parameter array makes the batch run the statement exactly once.
        DB.executeBatch(SCM, "alter table t_mrp_initdata drop column finittext", List.<Object[]>of(new Object[0]));
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "scm", "mrp_upgrade.sql");
        assertFalse(result.isSuccess());
        assertEquals("MrpMulLangTextUpgradeServiceImpl failed.", result.getLog());
        // Upper-casing makes the column-name match independent of how the database spells it in
        // its error text.
        assertTrue(result.getErrorInfo().toUpperCase().contains("FINITTEXT"), result.getErrorInfo());
        assertTrue(langRows().isEmpty());
    }

    private static List<String> langRows() {
        // Rows become "id|type|text" strings and are sorted, so the asserts do not depend on the
        // order the database returns them in.
        List<String> rows = DB.query(SCM, "select fpkid, finittype, finittext from t_mrp_initdata_l", null, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
            return list;
        });
        Collections.sort(rows);
        return rows;
    }
}
