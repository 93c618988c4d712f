package kd.mmc.mrp.framework;

/**
 * Saves mapped output data.
 */
public interface IMRPDataSaveResolver {
}
