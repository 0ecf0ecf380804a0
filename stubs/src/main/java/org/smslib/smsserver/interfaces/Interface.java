// Stand-in for SMSLib's SMS server interface base (org.smslib.smsserver.interfaces.Interface).
package org.smslib.smsserver.interfaces;

public class Interface
{
	public enum InterfaceTypes
	{
		INBOUND, OUTBOUND, INOUTBOUND
	}
}
