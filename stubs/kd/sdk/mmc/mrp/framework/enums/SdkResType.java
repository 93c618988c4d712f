// Stand-in for the SDK's resource types of MRP rows.
package kd.sdk.mmc.mrp.framework.enums;

public enum SdkResType {
    BOM,
    REQUIRE,
    SUPPLY,
    RESERVE
}
