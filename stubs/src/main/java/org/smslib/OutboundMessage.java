// Stand-in for SMSLib's outbound SMS message (org.smslib.OutboundMessage).
package org.smslib;

public class OutboundMessage
{
	private boolean sent = false;

	public OutboundMessage(String recipient, String text)
	{
	}

	public boolean isSent()
	{
		return sent;
	}

	void setSent(boolean sent)
	{
		this.sent = sent;
	}
}
