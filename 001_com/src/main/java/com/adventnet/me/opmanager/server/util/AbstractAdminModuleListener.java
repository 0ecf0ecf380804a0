package com.adventnet.me.opmanager.server.util;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

/**
 * The admin module listener of a server role (Central: NocModuleListener, probe: RegionalModuleListener): it takes
 * the requests of the other side for the modules it is registered for, and sends this side's changes across.
 */
public abstract class AbstractAdminModuleListener implements ModuleListener
{
	/**
	 * Sends a change ("add", "update", "delete", ...) of a module to the other side: from Central to the named probe
	 * (all probes when none is named), from a probe to Central.
	 */
	public abstract void sendData(String operation, DataObject dataObj, int moduleID, String probe, int priority);
}
