/*
 * Parses the conf directory's ups_monitors.xml once, in the private constructor that the first
 * getInstance call runs, into an in-memory index: device type name to a map of monitor name to
 * ParamObject, each holding its OID and its raw-value states (displayName, severity). getMonitors
 * only reads that index afterwards.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.lan.ups.ParamObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The UPS monitors of each device type, read once from conf/ups_monitors.xml:
 * &lt;Type name=".."&gt;&lt;Monitor name=".." oid=".."&gt;&lt;Value value=".." displayName=".." severity=".."/&gt;...
 */
public class UPSXmlParser
{
	private static UPSXmlParser parser = null;
	/**
	 * Type name to its monitor-name map; written only by the constructor.
	 */
	private HashMap typeVsMonitors = new HashMap();

	private UPSXmlParser()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(FileConstants.CONF_DIR + "ups_monitors.xml"));
			NodeList types = doc.getElementsByTagName("Type");
			for (int i = 0; i < types.getLength(); i++)
			{
				Element type = (Element) types.item(i);
				HashMap monitors = new HashMap();
				// getElementsByTagName matches descendants at any depth, so a Monitor nested
				// deeper under the Type still counts.
				NodeList monitorList = type.getElementsByTagName("Monitor");
				for (int j = 0; j < monitorList.getLength(); j++)
				{
					Element monitor = (Element) monitorList.item(j);
					ParamObject param = new ParamObject(monitor.getAttribute("name"), monitor.getAttribute("oid"));
					NodeList values = monitor.getElementsByTagName("Value");
					for (int k = 0; k < values.getLength(); k++)
					{
						Element value = (Element) values.item(k);
						HashMap state = new HashMap();
						state.put("displayName", value.getAttribute("displayName"));
						state.put("severity", value.getAttribute("severity"));
						// A repeated value attribute within one Monitor replaces the earlier
						// state.
						param.getMonitorProps().put(value.getAttribute("value"), state);
					}
					monitors.put(param.getName(), param);
				}
				// A type is stored only after all its monitors are read; a parse error ends the
				// loop, keeping the types finished before it.
				typeVsMonitors.put(type.getAttribute("name"), monitors);
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.printErr(1, "UPSXmlParser: cannot read the UPS monitors", e);
		}
	}

	public static synchronized UPSXmlParser getInstance()
	{
		if (parser == null)
		{
			parser = new UPSXmlParser();
		}
		return parser;
	}

	/** Monitor name -> ParamObject for the device type; empty for a type with no monitors. */
	public HashMap getMonitors(String type)
	{
		HashMap monitors = (HashMap) typeVsMonitors.get(type);
		// An unknown type gets a new empty map; a known one returns the stored map itself, so
		// changes made by callers persist.
		return monitors == null ? new HashMap() : monitors;
	}
}
