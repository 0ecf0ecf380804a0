// Stand-in for SMSLib's gateway base class (org.smslib.AGateway); SMSLib is not served by Maven Central.
package org.smslib;

public abstract class AGateway
{
	private String gatewayId;

	public AGateway(String id)
	{
		this.gatewayId = id;
	}

	public String getGatewayId()
	{
		return gatewayId;
	}

	public abstract void startGateway() throws java.io.IOException;

	public void stopGateway()
	{
	}
}
