package com.adventnet.me.opmanager.server.hostresource;

import java.io.Serializable;
import java.util.Vector;

/**
 * What a command or script run on a device gave back: whether the data was collected and the
 * output lines.
 */
public class ProcessOutput implements Serializable
{
	private boolean collectedStatus = false;
	private Vector outputData = new Vector();

	public boolean getCollectedStatus()
	{
		return collectedStatus;
	}

	public void setCollectedStatus(boolean collectedStatus)
	{
		this.collectedStatus = collectedStatus;
	}

	public Vector getOutputData()
	{
		return outputData;
	}

	public void setOutputData(Vector outputData)
	{
		this.outputData = outputData;
	}

	public String toString()
	{
		return "ProcessOutput[" + collectedStatus + "," + outputData + "]";	//No I18N
	}
}
