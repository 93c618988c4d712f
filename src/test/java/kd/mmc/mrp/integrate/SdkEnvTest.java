/*
 * Checks that the SDK view of a run gives the same context id, run log, plan org, plan and run
 * mode as the env itself. It also checks that its fetchRow, given one index or a list of indexes,
 * reads the same requirement values as the env's table. The expected run log number, plan and org
 * come from the test host data.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.sdk.mmc.mrp.IMRPSDKEnv;
import kd.sdk.mmc.mrp.framework.res.IRowData;

class SdkEnvTest extends MRPTestEnv {

    @Test
    void sdkViewOfTheRun() {
        IMRPEnvProvider env = startRun();
        IMRPSDKEnv sdk = env.getMrpSdkEnv();
        assertEquals(env.getMRPContextId(), sdk.getMRPContextId());
        assertEquals("RL-0001", sdk.getRunLogNumber());
        assertSame(env.getRunLog(), sdk.getRunLog());
        assertEquals(ORG1, sdk.getPlanOrgId());
        assertEquals(6001L, sdk.getPlanId());
        assertEquals("PLAN-1", sdk.getPlan().getString("number"));
        assertEquals("mrp_runner", sdk.getRunMode());
        String entryId = RequireField.BILLENTRYID.getName();
        // Row 1 fetched through the SDK must carry the same bill entry id as row 1 of the env's
        // table.
        assertEquals(env.requireDatas().getValue(entryId, 1), sdk.fetchRow(1, env.requireDatas()).get(entryId));
        // The list form returns rows in the order of the given indexes, 0 then 2.
        List<? extends IRowData> rows = sdk.fetchRow(Arrays.asList(0, 2), env.requireDatas());
        assertEquals(Arrays.asList(env.requireDatas().getValue(entryId, 0), env.requireDatas().getValue(entryId, 2)),
            Arrays.asList(rows.get(0).get(entryId), rows.get(1).get(entryId)));
    }
}
