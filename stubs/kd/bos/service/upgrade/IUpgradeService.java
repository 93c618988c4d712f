// Stand-in for the platform's upgrade-service hook, called after an upgrade's SQL has run.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
