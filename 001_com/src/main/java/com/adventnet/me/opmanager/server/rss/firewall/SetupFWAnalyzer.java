/*
 * Stores and reads the Firewall Analyzer integration settings: login parameters and feed URL go in
 * the feed database tables, and the polling interval goes in FirewallIntegrationParams.xml under
 * the configuration directory. getFirewallParams reads the stored row back into Properties and
 * adds the interval from the XML. addFeedLoginParameters takes those keys plus OPMServer, OPMPort
 * and OPMProtocol, inserts or updates the rows keyed by product name, writes the interval and may
 * start the poller. One shared instance comes from getInstance.
 */
package com.adventnet.me.opmanager.server.rss.firewall;

import com.adventnet.me.opmanager.server.OpManagerProcess;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.rss.db.DBAdaptor;
import com.adventnet.rss.db.DBPersistence;
import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedURL;
import com.adventnet.rss.utils.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetupFWAnalyzer {
	private static SetupFWAnalyzer fwall = null;
	public static String PRODUCT_NAME = "FirewallAnalyzer";

	private SetupFWAnalyzer() {
	};

	/**
	 * Created on the first call and returned on later calls.
	 */
	public static SetupFWAnalyzer getInstance() {
		if (fwall != null) {
			return fwall;
		}

		fwall = new SetupFWAnalyzer();
		return fwall;
	}

	/**
	 * Reads only the first matching row and passes the password through Utils.convertFromBase
	 * before storing it. Returns an empty Properties when no row matches or the query fails.
	 */
	public Properties getFirewallParams() {
		Properties props = new Properties();
		ResultSet rs = null;
		ResultSet rs2 = null;
		long loginID = 0l;
		String query = "select PROTOCOL, HOST, PORT, USERNAME, PASSWORD from FEED_LOGIN_PARAMS where PRODUCT_NAME = ?";
		try {
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setString(1, PRODUCT_NAME);
			rs = NmsUtil.relapi.executeQuery(ps);

			if (rs.next()) {
				props.setProperty("protocol", rs.getString(1));
				props.setProperty("host", rs.getString(2));
				props.setProperty("port", rs.getString(3));
				props.setProperty("userName", rs.getString(4));

				props.setProperty("password", Utils.convertFromBase(rs
						.getString(5)));
				props.setProperty("pollInterval", Integer
						.toString(getPollingInterval("FirewallAnalyzer")));
			}
		}

		catch (Exception exp) {
			System.err
					.println("Exceptions while retrieving Firewall Analyzer params");
			exp.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {

			}
		}
		return props;
	}

	/**
	 * Expects host, port, protocol, userName, password and pollInterval. If port or pollInterval
	 * does not parse as an integer, the error is logged and nothing is written. Missing OPM keys
	 * appear as the text null in the feed URL.
	 */
	public void addFeedLoginParameters(Properties prop) {
		Connection conn = null;
		try {
			conn = NmsUtil.relapi.getConnection();
			DBAdaptor dbadapt = new DBAdaptor(conn);
			DBPersistence dbpers = new DBPersistence(dbadapt);

			FeedLoginParams feedLogin = new FeedLoginParams();

			long feedLoginID = feedLogin.getFeedLoginId();
			String host = prop.getProperty("host");
			int port = new Integer(prop.getProperty("port"));
			String userName = prop.getProperty("userName");
			String password = prop.getProperty("password");
			int pollInterval = new Integer(prop.getProperty("pollInterval"));
			long proxyID = 0;
			String protocol = prop.getProperty("protocol");
			// The login URL and the feed URL share protocol, host and port and differ only in
			// their path under /fw.
			String loginURL = protocol + "://" + host + ":" + port
					+ "/fw/login.do?fopm=true";
			feedLogin.setProductName(PRODUCT_NAME);
			feedLogin.setRemoteHost(host);
			feedLogin.setRemotePort(port);
			feedLogin.setProtocol(protocol);
			feedLogin.setUserName(userName);
			feedLogin.setPassword(password);
			feedLogin.setContextPath("/fw");
			feedLogin.setActionClass("/fw/j_security_check");
			feedLogin.setLabelUser("j_username");
			feedLogin.setLabelPass("j_password");
			feedLogin.setProxyID(proxyID);
			feedLogin.setLoginUrl(loginURL);

			FeedURL feedUrl = new FeedURL();
			String OPMServer = (String) prop.getProperty("OPMServer");
			String OPMPort = (String) prop.getProperty("OPMPort");
			String OPMProtocol = (String) prop.getProperty("OPMProtocol");
			String feedUrlStr = protocol + "://" + host + ":" + port
					+ "/fw/FWARssFeedServlet?OPMHost=" + OPMServer + "&OPMPort="
					+ OPMPort + "&OPMProtocol=" + OPMProtocol + "&fwaprotocol="
					+ protocol;
			System.out.println("the value of the feedurlstr is : " + feedUrlStr);
			feedUrl.setFeedLoginID(feedLoginID);
			feedUrl.setFeedUrl(feedUrlStr);
			feedUrl.setFeedName("FirewallAnalyzer");
			// If a row exists for the product, its login ID is reused so both rows are updated in
			// place. Otherwise the login params are inserted first, and the ID is read back from
			// feedLogin for the feed URL row.
			FeedLoginParams params = (FeedLoginParams) dbpers.getRowObject(
					"FEED_LOGIN_PARAMS", "PRODUCT_NAME", PRODUCT_NAME);
			if (params != null) {
				feedLogin.setFeedLoginID(params.getFeedLoginId());
				dbpers.updateFeedLoginParams(feedLogin);
				feedUrl.setFeedLoginID(params.getFeedLoginId());
				dbpers.updateFeedUrl(feedUrl);
			} else {
				dbpers.addFeedLoginParams(feedLogin);
				feedUrl.setFeedLoginID(feedLogin.getFeedLoginId());
				dbpers.addFeedUrl(feedUrl);
			}

			// setPollingInterval stores 0 as 3, but the poller check below uses the interval as
			// given; the poller starts for any value other than 1.
			setPollingInterval(pollInterval, "FirewallAnalyzer");
			System.err.println("in setupNetflow ..... " + pollInterval);
			if (pollInterval != 1) {
				OpManagerProcess.initializeFirewallPoller("FirewallAnalyzer",
						"FirewallIntegrationParams.xml");

			}
		} catch (Exception ex) {
			System.err
					.println("Exceptions thrown while adding feed login params");
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the LOGIN_ID of the first row for the product, or 0 when none matches or the query
	 * fails.
	 */
	private long getFeedLoginIDForProduct(String productName) {
		ResultSet rs = null;
		long loginID = 0l;
		String query = "select LOGIN_ID from FEED_LOGIN_PARAMS where PRODUCT_NAME = ?";
		try {
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setString(1, productName);
			rs = NmsUtil.relapi.executeQuery(ps);

			if (rs.next()) {
				loginID = rs.getLong(1);
			}
		} catch (Exception exp) {
			System.err
					.println("Exception while retrieving the login details from feed login params table");
			exp.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {

			}
		}
		return loginID;

	}

	/**
	 * Runs the statement as an update and discards any exception.
	 */
	private void executeQuery(String query) {
		Properties props = new Properties();
		try {
			NmsUtil.relapi.executeUpdate(NmsUtil.relapi
					.getPreparedStatement(query));
		} catch (Exception exp) {
		}
	}

	/**
	 * Defaults to 3 when no PollingParams element has a matching ProductName. The match ignores
	 * case and the first match wins. A non-numeric PollingInterval attribute throws
	 * NumberFormatException to the caller.
	 */
	public int getPollingInterval(String prodName) {
		int pollInt = 3;
		String dir = FileConstants.CONF_DIR;
		String indexFileName = "FirewallIntegrationParams.xml";
		Element root = null;
		try {
			root = XmlUtil.getElement(dir + java.io.File.separator
					+ indexFileName, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NodeList list = root.getElementsByTagName("PollingParams");
		int len = list.getLength();
		for (int i = 0; i < len; i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				String productName = e.getAttribute("ProductName");
				if (productName != null
						&& productName.equalsIgnoreCase(prodName)) {
					pollInt = Integer.parseInt(e.getAttribute("PollingInterval"));
					break;
				}
			}
		}
		return pollInt;
	}

	/**
	 * Rewrites PollingInterval on the first PollingParams element whose ProductName matches
	 * ignoring case, then saves the whole file. For example, 0 is stored as 3 and 5 as 5. With no
	 * match the file is saved unchanged.
	 */
	public void setPollingInterval(int pollInterval, String prodName) {
		int pollInt = 3;
		if (pollInterval != 0) {
			pollInt = pollInterval;
		}
		String dir = FileConstants.CONF_DIR;
		String indexFileName = "FirewallIntegrationParams.xml";
		Document doc = null;
		Element root = null;
		try {
			doc = XmlUtil.createDocument(dir + java.io.File.separator
					+ indexFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NodeList list = doc.getElementsByTagName("PollingParams");
		int len = list.getLength();

		for (int i = 0; i < len; i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				String productName = e.getAttribute("ProductName");
				if (productName != null
						&& productName.equalsIgnoreCase(prodName)) {
					e.setAttribute("PollingInterval", String.valueOf(pollInt));
					break;
				}
			}
		}
		XmlUtil.saveDocument(doc, dir + java.io.File.separator + indexFileName);
	}

}
