package kd.mmc.mrp.framework.step;

/**
 * Configures the calculation steps.
 */
public interface IMRPCallableConfigurator {
}
