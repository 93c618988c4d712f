// Stand-in for the purchase-quota service (msbdQuotaService): splits a quantity among suppliers by the
// ratios of a quota scheme read from the store's entity msbd_quotascheme (entry entryentity with org:
// ref bos_org, material: ref bd_material, either empty for any; supplier: ref bd_supplier; ratio: decimal;
// effectdate, expdate: date, either empty for open).
package kd.bos.servicehelper.dispatch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The split is worked out locally from the scheme's lines. A line counts when its org and material
 * are empty or equal, the valid date falls inside its open-ended range, and its ratio is positive.
 * Each supplier then gets baseQty times its ratio divided by the matched ratio sum, at ten
 * decimals. An item with no matching line sets success to false, but the other items are still
 * answered.
 */
public class QuotaService {

    private static final String SELECT = "entryentity.org.id org,entryentity.material.id material,entryentity.supplier.id supplier,"
            + "entryentity.ratio ratio,entryentity.effectdate effectdate,entryentity.expdate expdate";

    /**
     * params[0] is {quotaSchemeID, dataInfos: {uuid: {org, material, validdate "yyyy-MM-dd HH:mm:ss",
     * baseQty}}}. Answers {success, quotaRecordDetails: [{dataSuccess, recordDetail,
     * quotaCalculateResultInfos: {uuid: [{supplier, srcAdjustBaseQty}]}}]}, one detail per uuid.
     */
    @SuppressWarnings("unchecked")
    public static Object quotaCalculateService(Object[] params) {
        Map<String, Object> param = (Map<String, Object>) params[0];
        List<DynamicObject> lines = new ArrayList<>(QueryServiceHelper.query("msbd_quotascheme", SELECT,
                new QFilter[]{new QFilter("id", "=", param.get("quotaSchemeID"))}));
        List<Map<String, Object>> details = new ArrayList<>();
        boolean success = true;
        for (Map.Entry<String, Object> dataInfo : ((Map<String, Object>) param.get("dataInfos")).entrySet()) {
            Map<String, Object> info = (Map<String, Object>) dataInfo.getValue();
            Date validDate = parse((String) info.get("validdate"));
            List<DynamicObject> matched = new ArrayList<>();
            BigDecimal ratioSum = BigDecimal.ZERO;
            for (DynamicObject line : lines) {
                if (matches(line, "org", info.get("org")) && matches(line, "material", info.get("material"))
                        && (line.getDate("effectdate") == null || !validDate.before(line.getDate("effectdate")))
                        && (line.getDate("expdate") == null || !validDate.after(line.getDate("expdate")))
                        && line.getBigDecimal("ratio") != null && line.getBigDecimal("ratio").signum() > 0) {
                    matched.add(line);
                    ratioSum = ratioSum.add(line.getBigDecimal("ratio"));
                }
            }
            Map<String, Object> detail = new HashMap<>(4);
            detail.put("dataSuccess", !matched.isEmpty());
            if (matched.isEmpty()) {
                success = false;
                detail.put("recordDetail", String.format("No quota of scheme %s for org %s, material %s on %s",
                        param.get("quotaSchemeID"), info.get("org"), info.get("material"), info.get("validdate")));
            } else {
                BigDecimal baseQty = (BigDecimal) info.get("baseQty");
                List<Map<String, Object>> results = new ArrayList<>(matched.size());
                for (DynamicObject line : matched) {
                    Map<String, Object> result = new HashMap<>(2);
                    result.put("supplier", line.getLong("supplier"));
                    result.put("srcAdjustBaseQty", baseQty.multiply(line.getBigDecimal("ratio")).divide(ratioSum, 10, RoundingMode.HALF_UP));
                    results.add(result);
                }
                Map<Object, List<Map<String, Object>>> infos = new HashMap<>(1);
                infos.put(dataInfo.getKey(), results);
                detail.put("quotaCalculateResultInfos", infos);
            }
            details.add(detail);
        }
        Map<String, Object> answer = new HashMap<>(2);
        answer.put("success", success);
        answer.put("quotaRecordDetails", details);
        return answer;
    }

    /** An empty line value matches any. */
    private static boolean matches(DynamicObject line, String field, Object value) {
        long id = line.getLong(field);
        return id == 0L || String.valueOf(id).equals(String.valueOf(value));
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad validdate " + date, e);
        }
    }
}
