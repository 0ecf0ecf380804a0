package com.adventnet.me.opmanager.server.script;

/**
 * Constants of the script monitors.
 */
public class ScriptConstants {

    /** The ID of the SCRIPT protocol (PROTOCOLDETAILS), the protocol of the script monitors' graphs. */
    public static final long PROTOCOLID = 11;
}
