// Stand-in for SMSLib's SMS server serial modem gateway definition (org.smslib.smsserver.gateways.SerialModem):
// builds the modem gateway from the ID.port, ID.baudrate, ID.manufacturer and ID.model properties.
package org.smslib.smsserver.gateways;

import java.util.Properties;

import org.smslib.modem.SerialModemGateway;
import org.smslib.smsserver.SMSServer;

public class SerialModem
{
	private String id;
	private Properties props;
	private SerialModemGateway gateway;

	public SerialModem(String id, Properties props, SMSServer server)
	{
		this.id = id;
		this.props = props;
	}

	public void create()
	{
		gateway = new SerialModemGateway(id, props.getProperty(id + ".port"), Integer.parseInt(props.getProperty(id + ".baudrate")), props.getProperty(id + ".manufacturer"), props.getProperty(id + ".model"));
	}

	public SerialModemGateway getGateway()
	{
		return gateway;
	}
}
