// Stand-in for SMSLib's modem AT command handler (org.smslib.modem.athandler.ATHandler): no modem is attached,
// so it never answers.
package org.smslib.modem.athandler;

public class ATHandler
{
	public boolean isAlive()
	{
		return false;
	}
}
