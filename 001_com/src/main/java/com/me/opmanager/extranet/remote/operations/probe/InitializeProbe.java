package com.me.opmanager.extranet.remote.operations.probe;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.comm.SPPCommClient;
import com.calvodex.server.websocket.NCInitializer;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

/**
 * The probe's server role (serverRole of the interfaces list): starts this probe's side of its
 * link with the Central server, the data exchange with the Central's modules and the notification
 * client.
 */
public class InitializeProbe
{
	private static InitializeProbe instance = null;

	private InitializeProbe()
	{
		start(new SPPCommClient(), "SPPCommClient");	//No I18N
		start(() -> {
			trustCentral();
			NCInitializer.getInstance().initializeNotificationClient();
		}, "NotificationClient");	//No I18N
	}

	public static synchronized InitializeProbe getInstance()
	{
		if(instance == null)
		{
			instance = new InitializeProbe();
		}
		return instance;
	}

	static void start(Runnable task, String name)
	{
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A Central server on https: its certificate is trusted the first time it answers (marked in
	 * nocserverdetails.xml as CertificateTrusted), later starts keep what was trusted then.
	 */
	private static void trustCentral()
	{
		NOCServerCommAPI api = NOCServerCommAPI.getInstance();
		while("https".equals(api.getNOCProtocol()) && !"true".equals(api.getNOCDetail("CertificateTrusted")))	//No I18N
		{
			try
			{
				OPMCertificateManager.getInstance().trustCertificateFromURL("https://" + api.getNOCServerName() + ":" + api.getNOCServerPort(), false);	//No I18N
				api.updateNOCDetails("Details", "CertificateTrusted", "true");	//No I18N
				api.update();
			}
			catch(Exception e)
			{
				OpManagerLogger.DISTERR.fail("InitializeProbe: the Central server's certificate is not reached", e);	//No I18N
				try
				{
					Thread.sleep(1000L * Long.parseLong(SPPCommParser.getInstance().getMainProperty("ReadInterval")));	//No I18N
				}
				catch(Exception ie)
				{
					return;
				}
			}
		}
	}
}
