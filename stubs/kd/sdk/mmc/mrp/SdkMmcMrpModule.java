// Stand-in for the SDK's MRP module marker, named by the packages it registers.
package kd.sdk.mmc.mrp;

public final class SdkMmcMrpModule {

    private SdkMmcMrpModule() {
    }
}
