package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Tells whether this server runs as the online demo: conf/OnLineDemo.xml, when present, has a root
 * element with enable="true". Without the file the server is not a demo.
 */
public class OnLineDemoXMLParser
{
	private static OnLineDemoXMLParser parser = null;
	private boolean onLineDemo = false;

	private OnLineDemoXMLParser()
	{
		File file = new File(FileConstants.CONF_DIR + File.separator + "OnLineDemo.xml");
		if(file.exists())
		{
			try
			{
				Element root = XmlUtil.parseXML(file).getDocumentElement();
				onLineDemo = "true".equalsIgnoreCase(root.getAttribute("enable"));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static synchronized OnLineDemoXMLParser getInstance()
	{
		if(parser == null)
		{
			parser = new OnLineDemoXMLParser();
		}
		return parser;
	}

	public boolean isOnLineDemo()
	{
		return onLineDemo;
	}
}
