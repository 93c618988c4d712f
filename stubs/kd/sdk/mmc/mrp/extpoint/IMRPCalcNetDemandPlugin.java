// Stand-in for the SDK's extension point of the net-demand (projected available quantity) calculation.
package kd.sdk.mmc.mrp.extpoint;

public interface IMRPCalcNetDemandPlugin {
}
