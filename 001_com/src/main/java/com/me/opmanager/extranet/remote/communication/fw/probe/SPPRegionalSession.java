package com.me.opmanager.extranet.remote.communication.fw.probe;

/**
 * State of this regional server's session with its central server: isUpgradeFailed is set when the
 * upgrade pushed by the central server failed, and then changes (POST API calls) are refused.
 */
public class SPPRegionalSession {

	public static boolean isUpgradeFailed = false;
}
