package com.adventnet.me.opmanager.server.apminteg;

import org.w3c.dom.Document;

/**
 * Sends one device details document to the APM side, run on the "inventoryUpdateToAPMSch" scheduler so
 * the topology listener does not wait on the APM call.
 */
public class SendToApm implements Runnable {

	private OpManagerDeviceDetails opmDev = null;
	private Document doc = null;

	public SendToApm(OpManagerDeviceDetails opmDev, Document doc) {
		this.opmDev = opmDev;
		this.doc = doc;
	}

	public void run() {
		opmDev.sendDeviceXMLDoc(doc);
	}
}
