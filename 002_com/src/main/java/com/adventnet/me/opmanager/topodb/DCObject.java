package com.adventnet.me.opmanager.topodb;

import java.util.Properties;

/**
 * A Windows domain controller in the topology: an OpManagerObject with the directory's version and
 * its operations-master (FSMO) roles. The version is "NA" until the controller's properties are read.
 */
public class DCObject extends OpManagerObject
{
	private String versionNumber = "NA";
	private String fsmoRoles = null;

	public DCObject()
	{
		super();
	}

	public String getVersionNumber() { return versionNumber; }
	public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
	public String getFsmoRoles() { return fsmoRoles; }
	public void setFsmoRoles(String fsmoRoles) { this.fsmoRoles = fsmoRoles; }

	@Override
	public Properties getProperties()
	{
		Properties p = super.getProperties();
		put(p, "versionNumber", versionNumber);
		put(p, "fsmoRoles", fsmoRoles);
		return p;
	}

	@Override
	protected boolean setField(String key, String value)
	{
		switch (key)
		{
			case "versionNumber": versionNumber = value; return true;
			case "fsmoRoles": fsmoRoles = value; return true;
			default: return super.setField(key, value);
		}
	}
}
