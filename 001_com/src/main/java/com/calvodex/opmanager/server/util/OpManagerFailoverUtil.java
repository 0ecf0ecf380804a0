package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Failover of this server: starts the class of its server role (the serverRole entry of the
 * interfaces list: the probe's or the Central's) once the primary/standby role is settled, and
 * tells the Central server the failover status of a probe.
 */
public class OpManagerFailoverUtil
{
	public static final int PROBE_FAILOVER_STATUS_MODULE = 1005;

	/**
	 * Creates the server-role class named in the interfaces list (its getInstance() or no-argument
	 * constructor); nothing for a standalone server, which names none.
	 */
	public static void initializeServerRoleClasses()
	{
		String serverRoleImpl = NmsUtil.loadInterfacesList().getProperty("serverRole", "").trim();	//No I18N
		if(serverRoleImpl.equals(""))
		{
			OpManagerLogger.DISTOUT.log("No server role class: a standalone server", 3);	//No I18N
			return;
		}
		try
		{
			Class roleClass = Class.forName(serverRoleImpl);
			try
			{
				roleClass.getMethod("getInstance").invoke(null);	//No I18N
			}
			catch(NoSuchMethodException e)
			{
				roleClass.getDeclaredConstructor().newInstance();
			}
			OpManagerLogger.DISTOUT.log("Server role class " + serverRoleImpl + " initialized", 3);	//No I18N
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Cannot initialize the server role class " + serverRoleImpl, e);	//No I18N
		}
	}

	/**
	 * Sends the Central server this probe server's failover status (PRIMARY, STANDBY) with its
	 * host, web server port and protocol, and any further details given.
	 */
	public static boolean sendStandbyStatusToCentral(String status, BEServerData data, Properties details)
	{
		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement("ProbeFailoverStatus");	//No I18N
		root.setAttribute("regionID", String.valueOf(NOCServerCommAPI.getInstance().getRegionID()));	//No I18N
		doc.appendChild(root);
		Element elem = doc.createElement("Element");	//No I18N
		elem.setAttribute("status", status);	//No I18N
		elem.setAttribute("host", String.valueOf(data.getHostAddress()));	//No I18N
		elem.setAttribute("webServerPort", String.valueOf(data.getWebServerPort()));	//No I18N
		elem.setAttribute("webProtocol", String.valueOf(data.getWebProtocol()));	//No I18N
		if(details != null)
		{
			for(String name : details.stringPropertyNames())
			{
				elem.setAttribute(name, details.getProperty(name));
			}
		}
		root.appendChild(elem);
		DataObject dataObject = DataObjectUtil.getDataObject(root);
		boolean sent = NOCServerCommAPI.getInstance().sendData(dataObject, PROBE_FAILOVER_STATUS_MODULE, 0);
		OpManagerLogger.DISTOUT.log("Failover status " + status + " of " + data.getHostAddress() + (sent ? " queued for" : " not sent to") + " Central", 3);	//No I18N
		return sent;
	}
}
