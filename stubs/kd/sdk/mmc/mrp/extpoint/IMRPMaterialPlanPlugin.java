// Stand-in for the SDK's extension point of the material plan info query.
package kd.sdk.mmc.mrp.extpoint;

public interface IMRPMaterialPlanPlugin {

    /** Extra mpdm_materialplan fields to query, comma-separated. */
    String getMaterialPlanExtQueryField();
}
