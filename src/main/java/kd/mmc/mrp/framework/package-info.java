/**
 * Registers this package under the MRP SDK module through the SdkPackage annotation.
 */
@SdkPackage(module = SdkMmcMrpModule.class)
package kd.mmc.mrp.framework;

import kd.sdk.annotation.SdkPackage;
import kd.sdk.mmc.mrp.SdkMmcMrpModule;
