package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A probe's end of its communication with the Central server: the modules registered for the data
 * Central sends (by module ID), the data waiting to be sent to Central (priority 0 first, then in
 * order of arrival), and the details of the Central server kept in nocserverdetails.xml (element
 * "Details": DMSID is this probe's region ID, NOCServerName, NOCServerPort, NOCProtocol, ProbeID,
 * the stand-by server; element "CustomerDetails": startID).
 */
public class NOCServerCommAPI
{
	private static NOCServerCommAPI commAPI = null;
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private final Map<Integer, ModuleListener> listeners = new ConcurrentHashMap<Integer, ModuleListener>();
	private final PriorityBlockingQueue<Object[]> outgoing = new PriorityBlockingQueue<Object[]>(16, (a, b) -> {
		int byPriority = Integer.compare((Integer) a[0], (Integer) b[0]);
		return byPriority != 0 ? byPriority : Long.compare((Long) a[1], (Long) b[1]);
	});
	private final Map<String, Properties> details = new HashMap<String, Properties>();

	private NOCServerCommAPI()
	{
		load();
	}

	public static synchronized NOCServerCommAPI getInstance()
	{
		if(commAPI == null)
		{
			commAPI = new NOCServerCommAPI();
		}
		return commAPI;
	}

	private synchronized void load()
	{
		details.clear();
		File file = new File(FileConstants.NOCSERVERDETAILS_XML);
		if(!file.exists())
		{
			return;
		}
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			NodeList children = root.getChildNodes();
			for(int i = 0; i < children.getLength(); i++)
			{
				if(children.item(i) instanceof Element)
				{
					Element elt = (Element) children.item(i);
					Properties props = new Properties();
					NamedNodeMap attrs = elt.getAttributes();
					for(int j = 0; j < attrs.getLength(); j++)
					{
						props.setProperty(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
					}
					details.put(elt.getTagName(), props);
				}
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("NOCServerCommAPI: cannot read " + file, e);	//No I18N
		}
	}

	private synchronized String getDetail(String element, String attribute)
	{
		Properties props = details.get(element);
		return props == null ? null : props.getProperty(attribute);
	}

	public void registerForNotification(int moduleID, ModuleListener listener)
	{
		listeners.put(moduleID, listener);
		OpManagerLogger.DISTOUT.log("NOCServerCommAPI: module " + moduleID + " registered by " + listener.getClass().getName(), 3);	//No I18N
	}

	public void deRegister(int moduleID)
	{
		listeners.remove(moduleID);
	}

	/**
	 * Hands data received from the Central server to the module registered for its notification
	 * type; false when no module is registered for it.
	 */
	public boolean notifyListener(DataObject dataObject)
	{
		ModuleListener listener = listeners.get(dataObject.getNotificationType());
		if(listener == null)
		{
			OpManagerLogger.DISTERR.log("NOCServerCommAPI: no module registered for " + dataObject.getNotificationType(), 2);	//No I18N
			return false;
		}
		listener.setRequest(dataObject);
		return true;
	}

	/** Queues data for the Central server's module; priority 0 is sent first. */
	public boolean sendData(DataObject dataObject, int moduleID, int priority)
	{
		dataObject.setNotificationType(moduleID);
		dataObject.setRegionID(getRegionID());
		return outgoing.offer(new Object[] {priority, SEQUENCE.incrementAndGet(), dataObject});
	}

	/** Takes all the data waiting to be sent to the Central server. */
	public List<DataObject> takePendingData()
	{
		List<DataObject> pending = new ArrayList<DataObject>();
		Object[] entry;
		while((entry = outgoing.poll()) != null)
		{
			pending.add((DataObject) entry[2]);
		}
		return pending;
	}

	/** An attribute of the Central server's details (element "Details"); null when not set. */
	public String getNOCDetail(String attribute)
	{
		return getDetail("Details", attribute);	//No I18N
	}

	public String getRegionID()
	{
		return getDetail("Details", "DMSID");	//No I18N
	}

	public long getProbeID()
	{
		String id = getDetail("Details", "ProbeID");	//No I18N
		return id == null || id.trim().equals("") ? -1 : Long.parseLong(id.trim());
	}

	public String getNOCServerName()
	{
		return getDetail("Details", "NOCServerName");	//No I18N
	}

	public int getNOCServerPort()
	{
		String port = getDetail("Details", "NOCServerPort");	//No I18N
		return port == null || port.trim().equals("") ? -1 : Integer.parseInt(port.trim());
	}

	public String getNOCProtocol()
	{
		return getDetail("Details", "NOCProtocol");	//No I18N
	}

	public String getStandByNOCServerName()
	{
		return getDetail("Details", "StandByNOCServerName");	//No I18N
	}

	/** Sets an attribute of an element of the details; update() writes them to the file. */
	public synchronized void updateNOCDetails(String element, String attribute, String value)
	{
		Properties props = details.get(element);
		if(props == null)
		{
			props = new Properties();
			details.put(element, props);
		}
		props.setProperty(attribute, value == null ? "" : value);
	}

	/** With the operation "Delete" the attribute is removed instead. */
	public synchronized void updateNOCDetails(String element, String attribute, String value, String operation)
	{
		if("Delete".equals(operation))	//No I18N
		{
			Properties props = details.get(element);
			if(props != null)
			{
				props.remove(attribute);
			}
		}
		else
		{
			updateNOCDetails(element, attribute, value);
		}
	}

	/** Writes the details to nocserverdetails.xml. */
	public synchronized void update()
	{
		try
		{
			write();
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("NOCServerCommAPI: cannot write " + FileConstants.NOCSERVERDETAILS_XML, e);	//No I18N
		}
	}

	private void write() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("NOCServerDetails");	//No I18N
		doc.appendChild(root);
		for(Map.Entry<String, Properties> entry : details.entrySet())
		{
			Element elt = doc.createElement(entry.getKey());
			for(String name : entry.getValue().stringPropertyNames())
			{
				elt.setAttribute(name, entry.getValue().getProperty(name));
			}
			root.appendChild(elt);
		}
		File file = new File(FileConstants.NOCSERVERDETAILS_XML);
		file.getParentFile().mkdirs();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");	//No I18N
		t.transform(new DOMSource(doc), new StreamResult(file));
	}

	/** Keeps the stand-by Central server's details in StandByNOCServerDetails (one row). */
	public void updateNOCDetailsInDB(String standByHost, String standByPort, String switchOverInterval, String retries)
	{
		try
		{
			writeStandBy(standByHost, standByPort, switchOverInterval, retries);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("NOCServerCommAPI: cannot store the stand-by server details", e);	//No I18N
		}
	}

	private void writeStandBy(String standByHost, String standByPort, String switchOverInterval, String retries) throws Exception
	{
		Connection con = RelationalAPI.getInstance().getConnection();
		try
		{
			con.setAutoCommit(false);
			Statement st = con.createStatement();
			st.executeUpdate("DELETE FROM StandByNOCServerDetails");	//No I18N
			st.close();
			PreparedStatement ps = con.prepareStatement("INSERT INTO StandByNOCServerDetails (STANDBYHOST, STANDBYPORT, SWITCHOVERINTERVAL, RETRIES) VALUES (?, ?, ?, ?)");	//No I18N
			ps.setString(1, standByHost);
			ps.setString(2, standByPort);
			ps.setInt(3, Integer.parseInt(switchOverInterval));
			ps.setInt(4, Integer.parseInt(retries));
			ps.executeUpdate();
			ps.close();
			con.commit();
		}
		catch(Exception e)
		{
			con.rollback();
			throw e;
		}
		finally
		{
			con.setAutoCommit(true);
			con.close();
		}
	}

	/**
	 * Shuts this probe server down after delaySeconds, for the reason given (logged with its
	 * code).
	 */
	public void shutDownRegion(String reason, int delaySeconds, String code)
	{
		OpManagerLogger.DISTERR.fail("NOCServerCommAPI: shutting the probe server down (" + code + "): " + reason, null);	//No I18N
		Thread shutdown = new Thread("ProbeShutDown")	//No I18N
		{
			public void run()
			{
				try
				{
					Thread.sleep(delaySeconds * 1000L);
				}
				catch(InterruptedException e)
				{
					return;
				}
				System.exit(0);
			}
		};
		shutdown.setDaemon(true);
		shutdown.start();
	}
}
