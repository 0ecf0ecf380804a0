// Stand-in for SMSLib's outbound message callback (org.smslib.IOutboundMessageNotification).
package org.smslib;

public interface IOutboundMessageNotification
{
}
