/*
 * Loads the default Windows event log rules when the single instance is created. The rules XML in
 * the application conf directory is parsed. Each top-level element becomes a log file record
 * through EventLogDBUtil, and each child element of that log file becomes an EventLogRule saved
 * under the id returned for it. EventLogDBUtil is asked to fetch log file properties only after
 * all rules are added, so that step sees the rows just written. The whole load runs inside the
 * private constructor, which getInstance calls only while no instance is stored.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

public class DefaultEventRulesHandler {

	private static DefaultEventRulesHandler handle = null;

	private DefaultEventRulesHandler() {
		initialize();
	}

	/**
	 * Synchronized so that concurrent first callers cannot both build the handler and load the
	 * rules twice. If initialize throws, no instance is stored and the next call tries again.
	 */
	public static synchronized DefaultEventRulesHandler getInstance() {
		if (handle == null) {
			handle = new DefaultEventRulesHandler();
		}
		return handle;
	}

	private void initialize()   {
		String dir = FileConstants.CONF_APPLICATION_DIR;
		Document categoryDoc = getXmlDocument(dir, "default_event_rules.xml");
		populateDB(categoryDoc);
		EventLogDBUtil.getInstance().fetchLogFileProps();
	}

	/**
	 * Returns null when the file is missing or cannot be parsed. The exception is only printed,
	 * and populateDB expects a non-null document.
	 */
	private Document getXmlDocument(String dir, String xmlName) {
		File file = new File(dir, xmlName);
		Document doc = null;
		try {
			DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
			ErrorHandler eh = new SAXErrorHandler();
			builder.setErrorHandler(eh);
			doc = builder.parse(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return doc;
	}
	
	
	/**
	 * flag is always true here and is passed unchanged to both addLogFile and addRule. Only
	 * element children of the root are handled; whitespace text nodes between them are skipped by
	 * the node type check. A log file id of -1 means that file's rules are not read.
	 */
	private void populateDB(Document categoryDoc) {
		boolean flag = true;
		Element root = categoryDoc.getDocumentElement();
        root.normalize();
        NodeList list = root.getChildNodes();
        int length = list.getLength();
        for(int i = 0; i < length; i++) {
            Node nextNode = list.item(i);
            if(nextNode.getNodeType() == Node.ELEMENT_NODE) {
                Element logFileNode = (Element) nextNode;
                String name = logFileNode.getAttribute("name");
                int id = addLogFile(name, flag);
                if(id != -1)
                {
                	parseLogFileNode(logFileNode, id, flag);
                }
            }
        }
	}
	
	private void parseLogFileNode(Element logFileNode, int logFileID, boolean flag)
	{
		NodeList list = logFileNode.getChildNodes();
        int length = list.getLength();
        for(int i = 0; i < length; i++) {
            Node nextNode = list.item(i);
            if(nextNode.getNodeType() == Node.ELEMENT_NODE) {
                Element ruleNode = (Element) nextNode;
                String name = ruleNode.getAttribute("name");
                // The rule name is looked up through NmsUtil.GetString unless the current language
                // is one of the eight codes listed. For those languages the attribute text is
                // stored as written.
                if(!NmsUtil.language.equals("pt")
			              && !NmsUtil.language.equals("da") && !NmsUtil.language.equals("fi")
			              && !NmsUtil.language.equals("nl") && !NmsUtil.language.equals("no")
			              && !NmsUtil.language.equals("pl") && !NmsUtil.language.equals("sv")
			              && !NmsUtil.language.equals("tr"))
                {
                    name = NmsUtil.GetString(name);
                }
                String eventID = ruleNode.getAttribute("eventID");
                String source = ruleNode.getAttribute("source");
                String category = ruleNode.getAttribute("category");
                String user = ruleNode.getAttribute("user");
                String message = ruleNode.getAttribute("message");
                String statusStr = ruleNode.getAttribute("status");
                // -2 marks a rule whose status is Ignore. Any other text, including an empty
                // attribute, is turned into a severity value by SeverityInfo.
                int status = -2;
                if(!statusStr.equals("Ignore")) {
                	status = SeverityInfo.getInstance().getValue(statusStr);
                }
                int eventType = getEventType(ruleNode);
                EventLogRule rule = new EventLogRule();
                // getAttribute gives an empty string for a missing attribute, so every field here
                // is trimmed text and never null.
                rule.setName(name.trim());
                rule.setLogFile(logFileID);
                rule.setEventID(eventID.trim());
                rule.setSource(source.trim());
                rule.setCategory(category.trim());
                rule.setUser(user.trim());
                rule.setMessage(message.trim());
                rule.setEventType(eventType);
                rule.setStatus(status);
                EventLogDBUtil.getInstance().addRule(rule,flag);
            }
        }
	}
	
	/**
	 * Adds a fixed weight for each child element's type attribute: Information 5, Warning 11,
	 * Error 7, Audit Success 1, Audit Failure 2. Unknown or blank types add nothing, and a
	 * repeated type adds its weight again. For example, Information plus Error gives 5 + 7 = 12. A
	 * rule with no typed children gives 0.
	 */
	private int getEventType(Element ruleNode) {
		int toRet = 0;
		NodeList list = ruleNode.getChildNodes();
		int length = list.getLength();
		for(int i=0; i<length; i++) {
			Node nextNode = list.item(i);
			if(nextNode.getNodeType() == Node.ELEMENT_NODE) {
				Element typeNode = (Element) nextNode;
				String evtTypeStr = typeNode.getAttribute("type");
				evtTypeStr = evtTypeStr.trim();
				if(!evtTypeStr.equals("")) {
					if(evtTypeStr.equals("Information")) {
						toRet =toRet+  5;
					} else if(evtTypeStr.equals("Warning")) {
						toRet =toRet+  11;
					} else if(evtTypeStr.equals("Error")) {
						toRet =toRet+  7;
					} else if(evtTypeStr.equals("Audit Success")) {
						toRet =toRet+  1;
					} else if(evtTypeStr.equals("Audit Failure")) {
						toRet =toRet+  2;
					}
                                            
				}
			}
		}
		// A total of 3 (Audit Success plus Audit Failure, 1 + 2) or 47 is stored as 0, the same as
		// a rule with no type given.
		toRet=(toRet==3|| toRet==47)?0:toRet;
		return toRet;
	}
	
	private int addLogFile(String name, boolean flag){
		return EventLogDBUtil.getInstance().addLogFile(name, flag);
	}
	
}
