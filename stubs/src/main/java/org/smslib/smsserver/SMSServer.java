// Stand-in for SMSLib's SMS server application base (org.smslib.smsserver.SMSServer).
package org.smslib.smsserver;

public class SMSServer
{
}
