/*
 * Lists four resource kinds: BOM, requirement, supply and reservation. Each is bound at
 * construction to the SdkResType constant of the same name, which getSdkResType returns.
 */
package kd.mmc.mrp.model.enums;

import kd.sdk.mmc.mrp.framework.enums.SdkResType;

public enum ResType {
    BOM(SdkResType.BOM),// bom
    REQUIRE(SdkResType.REQUIRE),// 需求
    SUPPLY(SdkResType.SUPPLY),// 供给
    RESERVE(SdkResType.RESERVE);// 预留

    private final SdkResType sdkResType;

    ResType(final SdkResType sdkResType) {
        this.sdkResType = sdkResType;
    }

    public SdkResType getSdkResType() {
        return sdkResType;
    }
}
