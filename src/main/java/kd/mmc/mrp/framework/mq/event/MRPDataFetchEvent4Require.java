/*
 * KDCloudMRPEnv.runTask routes this event to the requirement table's fetch.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * Fetches requirement data.
 */
public class MRPDataFetchEvent4Require extends MRPEvent {
    private static final long serialVersionUID = -2283504316218771514L;
}
