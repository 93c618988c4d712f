// Stand-in for the platform's code-rule service: numbers from the host data's "coderules" section
// ({"<entity>": {"prefix": "PO", "length": 6}}), prefix plus a running sequence padded to length. A rule
// with "orgs" (an array of org ids) serves only those orgs.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class CodeRuleServiceHelper {

    /** Sequences per entity; they start again when the host data is loaded anew. */
    private static final Map<String, Long> SEQUENCES = new HashMap<>();

    private static JSONObject seqRules;

    /**
     * The next number of the entity's rule, or null when the entity has no rule for the org.
     */
    public static String getNumber(String entity, DynamicObject template, String orgId) {
        String[] nums = getBatchNumber(entity, template, orgId, 1);
        return nums.length == 0 ? null : nums[0];
    }

    /**
     * The next count numbers of the entity's rule, or an empty array when the entity has no rule for the org.
     */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject template, String orgId, int count) {
        JSONObject rules = MemoryStore.get().section("coderules");
        if (rules != seqRules) {
            SEQUENCES.clear();
            seqRules = rules;
        }
        JSONObject rule = rules == null ? null : rules.getJSONObject(entity);
        if (rule == null || rule.containsKey("orgs")
                && !rule.getJSONArray("orgs").stream().anyMatch(o -> String.valueOf(o).equals(orgId))) {
            return new String[0];
        }
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = rule.getIntValue("length");
        long seq = SEQUENCES.getOrDefault(entity, 0L);
        String[] nums = new String[count];
        for (int i = 0; i < count; i++) {
            String s = String.valueOf(++seq);
            StringBuilder num = new StringBuilder(prefix);
            for (int pad = s.length(); pad < length; pad++) {
                num.append('0');
            }
            nums[i] = num.append(s).toString();
        }
        SEQUENCES.put(entity, seq);
        return nums;
    }
}
