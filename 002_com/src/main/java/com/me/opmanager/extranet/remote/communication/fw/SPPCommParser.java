package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The settings of the communication between the Central server and its probes, read from
 * conf/SPPComm.xml: the attributes of its element "Main" (ReadInterval: seconds between the
 * probe's attempts to reach the Central server).
 */
public class SPPCommParser
{
	private static SPPCommParser parser = null;
	private final Properties mainProps = new Properties();

	private SPPCommParser()
	{
		File file = new File(PureUtils.confDir, "SPPComm.xml");	//No I18N
		try
		{
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getElementsByTagName("Main");	//No I18N
			if(list.getLength() > 0)
			{
				NamedNodeMap attrs = ((Element) list.item(0)).getAttributes();
				for(int i = 0; i < attrs.getLength(); i++)
				{
					mainProps.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
				}
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("SPPCommParser: cannot read " + file, e);	//No I18N
		}
	}

	public static synchronized SPPCommParser getInstance()
	{
		if(parser == null)
		{
			parser = new SPPCommParser();
		}
		return parser;
	}

	/** The setting of that name, or null when it is not set. */
	public String getMainProperty(String name)
	{
		return mainProps.getProperty(name);
	}
}
