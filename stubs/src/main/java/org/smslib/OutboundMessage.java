// Stand-in for SMSLib's outbound SMS message (org.smslib.OutboundMessage).
package org.smslib;

public class OutboundMessage
{
	private String recipient;
	private String text;
	private boolean sent = false;

	public OutboundMessage(String recipient, String text)
	{
		this.recipient = recipient;
		this.text = text;
	}

	public String getRecipient()
	{
		return recipient;
	}

	public String getText()
	{
		return text;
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
