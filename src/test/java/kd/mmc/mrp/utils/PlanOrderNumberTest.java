package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * Code rules: planned orders (mrp_planorder) "PO" + 6 digits for O1 only, collaborative orders
 * "CO" + 4 digits for every org; O2 has no planned-order rule.
 */
class PlanOrderNumberTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        return "orgs-hostdata.json";
    }

    @Test
    void numbersFromTheCodeRules() {
        IMRPEnvProvider env = startRun();
        assertEquals("PO000001", MRPUtil.genPONum(env, "1001"));
        assertArrayEquals(new String[] {"PO000002", "PO000003"}, MRPUtil.genBatchPONum(env, "1001", 2));
        assertEquals("PO000004", MRPUtil.genOutPutNum(env, "1001", "mrp_planorder"));
        assertEquals("CO0001", MRPUtil.genCollaborateTemplateNum(env, "1001"));
        assertEquals("CO0002", MRPUtil.genCollaborateTemplateNum(env, "1002"));
        assertNull(env.getCustomParams("codeRule-not-find-1001"));
    }

    @Test
    void orgWithoutCodeRule() {
        IMRPEnvProvider env = startRun();
        String[] nums = MRPUtil.genBatchPONum(env, "1002", 2);
        assertEquals(2, nums.length);
        assertEquals(30, nums[0].length());
        assertTrue(!nums[0].equals(nums[1]));
        // remembered for the org's planned orders: an output type with a rule of its own still gets its number
        assertEquals("false", env.getCustomParams("codeRule-not-find-1002"));
        assertEquals(30, MRPUtil.genPONum(env, "1002").length());
        assertEquals("CO0001", MRPUtil.genOutPutNum(env, "1002", "mrp_collaborativeorder"));
        assertEquals("PO000001", MRPUtil.genPONum(env, "1001"));
        assertNull(env.getCustomParams("collaborate-codeRule-not-find-1002"));
    }
}
