// Stand-in for SMSLib's GSM modem gateway on a serial port (org.smslib.modem.SerialModemGateway). The modem is
// a device: no serial port answers here, so the gateway does not start and its AT handler is never alive.
package org.smslib.modem;

import java.io.IOException;

import org.smslib.AGateway;
import org.smslib.modem.athandler.ATHandler;

public class SerialModemGateway extends AGateway
{
	private String port;
	private ATHandler atHandler = new ATHandler();

	public SerialModemGateway(String id, String port, int baudRate, String manufacturer, String model)
	{
		super(id);
		this.port = port;
	}

	public ATHandler getATHandler()
	{
		return atHandler;
	}

	public void startGateway() throws IOException
	{
		throw new IOException("No modem answers on serial port " + port);
	}
}
