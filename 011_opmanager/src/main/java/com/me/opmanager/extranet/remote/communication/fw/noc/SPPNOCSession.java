package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Central server's session with one probe: the data waiting to be sent to the probe, in order
 * of priority (0 first) and, within a priority, of arrival. The probe takes it when it contacts the
 * Central server.
 */
public class SPPNOCSession {

	private static final AtomicLong SEQUENCE = new AtomicLong();
	private final String probeName;
	private final PriorityBlockingQueue<Object[]> outgoing = new PriorityBlockingQueue<Object[]>(16, (a, b) -> {
		int byPriority = Integer.compare((Integer) a[0], (Integer) b[0]);
		return byPriority != 0 ? byPriority : Long.compare((Long) a[1], (Long) b[1]);
	});
	private volatile long lastContactTime = 0;

	SPPNOCSession(String probeName) {
		this.probeName = probeName;
	}

	public String getProbeName() {
		return probeName;
	}

	public boolean sendDataToPeer(DataObject dataObject, int priority) {
		dataObject.setRegionID(probeName);
		return outgoing.offer(new Object[] {priority, SEQUENCE.incrementAndGet(), dataObject});
	}

	/**
	 * Takes all the data waiting for the probe and records the contact.
	 */
	public List<DataObject> takePendingData() {
		lastContactTime = System.currentTimeMillis();
		List<DataObject> pending = new ArrayList<DataObject>();
		Object[] entry;
		while ((entry = outgoing.poll()) != null) {
			pending.add((DataObject) entry[2]);
		}
		return pending;
	}

	public int getPendingCount() {
		return outgoing.size();
	}

	public long getLastContactTime() {
		return lastContactTime;
	}
}
