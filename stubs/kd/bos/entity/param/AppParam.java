// Stand-in for the platform's application-parameter key: an app id and an org id.
package kd.bos.entity.param;

public class AppParam {

    private final String appId;

    private final String orgId;

    public AppParam(String appId, String orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOrgId() {
        return orgId;
    }
}
