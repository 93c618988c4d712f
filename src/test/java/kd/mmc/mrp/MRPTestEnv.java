package kd.mmc.mrp;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.mservice.MRPCalcRunner;

/**
 * Base of the tests: each test starts from the records of the test host data
 * (src/test/resources/test-hostdata.json) and may change them through the data layer before it
 * starts the run of the test run log.
 */
public abstract class MRPTestEnv {

    public static final String HOST_DATA = "test-hostdata.json";

    /** mrp_caculate_log RL-0001, plan date 2026-01-05, plan PLAN-1 (6001) */
    public static final long RUN_LOG_ID = 7001L;

    /** bos_org O1 and O2, both demand orgs of the plan, each with a calendar (1101, 1102) */
    public static final long ORG1 = 1001L;
    public static final long ORG2 = 1002L;

    /** bd_material M-P, made of two M-C by BOM-P (9001, entry 9011); material plans in both orgs */
    public static final long PRODUCT = 2001L;
    public static final long COMPONENT = 2002L;

    /** demandbill D-001 (org O1): 8011 M-P 10 on 01-15, 8012 M-C 5 on 01-20 */
    public static final long DEMAND1 = 8001L;
    /** demandbill D-002 (org O2): 8021 M-P 4 on 01-22 */
    public static final long DEMAND2 = 8002L;
    /** supplybill S-001 (org O1): 8511 M-C 8 on 01-12 */
    public static final long SUPPLY1 = 8501L;

    /**
     * Loads the host data afresh, so that changes of an earlier test are gone.
     */
    @BeforeEach
    void loadHostData() throws Exception {
        System.clearProperty("mrp.hostdata");
        MemoryStore.get();
        if (extraHostData() == null) {
            System.setProperty("mrp.hostdata", HOST_DATA);
            return;
        }
        JSONObject data = read(HOST_DATA);
        for (java.util.Map.Entry<String, Object> section : read(extraHostData()).entrySet()) {
            JSONObject to = data.getJSONObject(section.getKey());
            if (to == null) {
                data.put(section.getKey(), section.getValue());
                continue;
            }
            for (java.util.Map.Entry<String, Object> e : ((JSONObject) section.getValue()).entrySet()) {
                Object old = to.get(e.getKey());
                if (old instanceof JSONArray) {
                    ((JSONArray) old).addAll((JSONArray) e.getValue());
                } else {
                    to.put(e.getKey(), e.getValue());
                }
            }
        }
        File file = File.createTempFile("hostdata", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("mrp.hostdata", file.getPath());
    }

    /**
     * A test resource whose sections are added to the test host data: entity designs, plugins and
     * the like by name, records and tables line by line; null for the test host data alone.
     */
    protected String extraHostData() {
        return null;
    }

    private static JSONObject read(String resource) throws Exception {
        try (InputStream in = MRPTestEnv.class.getClassLoader().getResourceAsStream(resource)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts the run of the test run log and returns its env, with the material, requirement,
     * supply and BOM tables built.
     */
    protected static IMRPEnvProvider startRun() {
        return MRPCalcRunner.run(RUN_LOG_ID);
    }
}
