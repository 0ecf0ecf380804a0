// Stand-in for SMSLib's queue of pending and delayed messages (org.smslib.QueueManager).
package org.smslib;

import java.util.ArrayList;
import java.util.List;

public class QueueManager
{
	private final List<OutboundMessage> pending = new ArrayList<OutboundMessage>();

	public void removeAllPendingMessages()
	{
		pending.clear();
	}

	public void removeAllDelayedMessages()
	{
		pending.clear();
	}
}
