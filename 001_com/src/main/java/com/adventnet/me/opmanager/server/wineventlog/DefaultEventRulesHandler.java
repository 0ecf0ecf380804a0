/*
 * Loads the default event log rules from default_event_rules.xml in the application conf directory
 * into the database. The lazily built singleton runs the load from its constructor. The XML is
 * parsed, each top-level element becomes a log file record through EventLogDBUtil, and each of its
 * element children becomes an EventLogRule tied to that log file's ID. The log file properties are
 * fetched afterwards. Later getInstance calls reuse the instance and do not load again.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
	 * Synchronized so that concurrent first calls build, and therefore load, only one instance.
	 */
	public static synchronized DefaultEventRulesHandler getInstance() {
		if (handle == null) {
			handle = new DefaultEventRulesHandler();
		}
		return handle;
	}

	private void initialize() {

		String dir = FileConstants.CONF_APPLICATION_DIR;
		Document categoryDoc = getXmlDocument(dir, "default_event_rules.xml");
		populateDB(categoryDoc);
		// Runs after populateDB, once the log files and rules have been written.
		EventLogDBUtil.getInstance().fetchLogFileProps();
	}

	private Document getXmlDocument(String dir, String xmlName) {
		File file = new File(dir, xmlName);

		Document doc = null;
		try {
			DocumentBuilderFactory dfactory = DocumentBuilderFactory
					.newInstance();
			// External general and parameter entities are turned off, so the parser does not pull
			// in outside content referenced by the file. Parse errors are printed and leave the
			// result null.
			dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = dfactory.newDocumentBuilder();
			ErrorHandler eh = new SAXErrorHandler();
			builder.setErrorHandler(eh);
			doc = builder.parse(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return doc;
	}

	private void populateDB(Document categoryDoc) {

		// The same flag, always true here, is handed to every addLogFile and addRule call.
		boolean flag = true;
		Element root = categoryDoc.getDocumentElement();
		root.normalize();

		NodeList list = root.getChildNodes();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node nextNode = list.item(i);
			if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
				Element logFileNode = (Element) nextNode;
				String name = logFileNode.getAttribute("name");
				int id = addLogFile(name, flag);

				// A log file ID of -1 from addLogFile skips that file's rules.
				if (id != -1) {
					parseLogFileNode(logFileNode, id, flag);
				}
			}
		}
	}

	private void parseLogFileNode(Element logFileNode, int logFileID,
			boolean flag) {
		NodeList list = logFileNode.getChildNodes();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node nextNode = list.item(i);
			if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
				Element ruleNode = (Element) nextNode;

				String name = NmsUtil.GetString(ruleNode.getAttribute("name"));
				String eventID = ruleNode.getAttribute("eventID");
				String source = ruleNode.getAttribute("source");
				String category = ruleNode.getAttribute("category");
				String user = ruleNode.getAttribute("user");
				String message = ruleNode.getAttribute("message");

				String statusStr = ruleNode.getAttribute("status");
				// A status of Ignore maps to -2, the same value as EventLogConstants.IGNORE; any
				// other text is resolved through SeverityInfo.
				int status = -2;
				if (!statusStr.equals("Ignore")) {
					status = SeverityInfo.getInstance().getValue(statusStr);
				}
				int eventType = getEventType(ruleNode);

				EventLogRule rule = new EventLogRule();
				// getAttribute returns an empty string for a missing attribute, so the raw
				// attributes trimmed here never come back null from the DOM.
				rule.setName(name.trim());
				rule.setLogFile(logFileID);
				rule.setEventID(eventID.trim());
				rule.setSource(source.trim());
				rule.setCategory(category.trim());
				rule.setUser(user.trim());
				rule.setMessage(message.trim());
				rule.setEventType(eventType);
				rule.setStatus(status);
				EventLogDBUtil.getInstance().addRule(rule, flag);
			}
		}
	}

	private int getEventType(Element ruleNode) {
		// Adds the constant for each child element's type attribute, for example Information and
		// Error give 5 + 7 = 12, INFO_AND_ERROR. Unknown or blank types add nothing, and a
		// repeated type is added twice.
		int toRet = 0;
		NodeList list = ruleNode.getChildNodes();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node nextNode = list.item(i);
			if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
				Element typeNode = (Element) nextNode;
				String evtTypeStr = typeNode.getAttribute("type");
				evtTypeStr = evtTypeStr.trim();
				if (!evtTypeStr.equals("")) {
					if (evtTypeStr.equals("Information")) {
						toRet += EventLogConstants.INFORMATION;
					} else if (evtTypeStr.equals("Warning")) {
						toRet += EventLogConstants.WARNING;
					} else if (evtTypeStr.equals("Error")) {
						toRet += EventLogConstants.ERROR;
					} else if (evtTypeStr.equals("Audit Success")) {
						toRet += EventLogConstants.AUDIT_SUCCESS;
					} else if (evtTypeStr.equals("Audit Failure")) {
						toRet += EventLogConstants.AUDIT_FAILURE;
					}
				}
			}
		}
		// Totals equal to SECURITY_ALL or OTHERS_ALL become 0, NO_RESTRICTION_ON_EVENTTYPE. For
		// example, Audit Success plus Audit Failure gives 1 + 2 = 3, which returns 0.
		if (toRet == EventLogConstants.SECURITY_ALL
				|| toRet == EventLogConstants.OTHERS_ALL) {
			return 0;
		}
		return toRet;
	}

	private int addLogFile(String name, boolean flag) {
		return EventLogDBUtil.getInstance().addLogFile(name, flag);
	}

	/**
	 * Building the singleton performs the whole load.
	 */
	public static void main(String[] args) {
		DefaultEventRulesHandler.getInstance();
	}
}
