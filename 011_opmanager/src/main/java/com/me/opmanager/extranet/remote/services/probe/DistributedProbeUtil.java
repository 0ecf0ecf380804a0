package com.me.opmanager.extranet.remote.services.probe;

/**
 * Probe side of the central/probe link. Events and alarm operations are sent to the central server at
 * once when sendEventsImmediate is set, else they go with the next scheduled push.
 */
public class DistributedProbeUtil {

    public static boolean sendEventsImmediate = false;
}
