/*
 * Runs after an upgrade SQL script and moves the finittype and finittext columns of
 * t_mrp_initdata, keyed by fid, into the multi-language table t_mrp_initdata_l, keyed by fpkid, on
 * the "scm" route. The move is done by LanguageUtil.updateNewMulLangTable, and the outcome is
 * reported back as an UpgradeResult.
 */
package kd.mmc.mrp.mservice.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mpscmm.common.util.LanguageUtil;

/**
 * @Description：重构多语字段到新表
 */
public class MrpMulLangTextUpgradeServiceImpl implements IUpgradeService {

    // 将MRP初始化数据的多语字段迁移到多语表t_mrp_initdata_l
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 结果
        UpgradeResult upgradeResult = new UpgradeResult();
        // Any exception is caught, so the upgrade framework always receives a result object,
        // marked failed and carrying the exception message, rather than a thrown error.
        try {
            DBRoute dbRoute = new DBRoute("scm");
            List<String> mrpInitFieldList = new ArrayList<>(4);
            mrpInitFieldList.add("finittype");
            mrpInitFieldList.add("finittext");
            LanguageUtil.updateNewMulLangTable(dbRoute, "t_mrp_initdata", "fid", mrpInitFieldList, "t_mrp_initdata_l", "fpkid");

            // 成功的结果
            upgradeResult.setSuccess(true);
            upgradeResult.setLog("MrpMulLangTextUpgradeServiceImpl success.");
        } catch (Exception ex) {
            // 失败的结果
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(ex.getMessage());
            upgradeResult.setLog("MrpMulLangTextUpgradeServiceImpl failed.");
        }

        return upgradeResult;
    }
    
}
