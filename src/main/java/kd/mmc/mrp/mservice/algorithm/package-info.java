/**
 * Registers this algorithm extension package with the MMC MRP SDK module.
 */
@SdkPackage(module = SdkMmcMrpModule.class)
package kd.mmc.mrp.mservice.algorithm;

import kd.sdk.annotation.SdkPackage;
import kd.sdk.mmc.mrp.SdkMmcMrpModule;
