// Stand-in for the platform's org-relation query parameter.
package kd.bos.org.model;

public class OrgRelationParam {

    private Long orgId;

    /** The business view of the relation, e.g. "02" purchasing. */
    private String toViewType;

    /** "toorg": the orgs the given org relates to; "fromorg": the orgs relating to it. */
    private String directViewType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
