package com.me.opmanager.extranet.remote.communication.fw;

/**
 * A module that receives the data sent to its module ID between the Central server and its probes.
 */
public interface ModuleListener {

	public void setRequest(DataObject dataObject);

	public int getModuleID();

	public void shutDown();
}
