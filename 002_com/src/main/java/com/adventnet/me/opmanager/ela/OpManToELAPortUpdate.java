/*
 * Keeps the feed settings that let this server poll a companion event-log application in line with
 * that application's ports, host and protocol. init loads the local port file and the event-log
 * port values, then inserts or updates a login-parameter row and a feed-URL row in the database.
 * Later calls change single columns of those rows through the connection pool, write port files
 * under the event-log conf directory, and pass mail and SMS settings from database tables to
 * OpManELACommandGen. The static opmProtocol is set when an instance is built and is the scheme of
 * every URL written here. populateELADBValuesInOpmanager also needs ela, which only init fills.
 */
package com.adventnet.me.opmanager.ela;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.rss.db.DBAdaptor;
import com.adventnet.rss.db.DBPersistence;
import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpManToELAPortUpdate {

    String fs = File.separator;
    String opmPortFilePath = FileConstants.PORT_PROPERTIES;
    /**
     * Web server config of the event-log application; loadEventLogPort reads the Connector port
     * attributes from it.
     */
    String elaPortFilePath = PureUtils.rootDir + fs + "EventLog" + fs + "conf" + fs + "server.xml";
    /**
     * Local port properties set by init; null until init runs, or when the port file cannot be
     * opened.
     */
    Properties op = null;
    /**
     * Event-log port values set by init. populateELADBValuesInOpmanager reads ELA_WS_PORT from
     * them, so calling it before init throws a NullPointerException that its own catch logs.
     */
    Properties ela = null;
    /**
     * Static, so all instances share the protocol from the most recently built one; the scheme of
     * every feed and login URL built below.
     */
    public static String opmProtocol = null;
    /**
     * Set from EventLogDetails.getEventLogDetails by updateEventLogPortValuesInOpManager, which
     * writes PROTOCOL, HOST and PORT into it only after all its updates succeed.
     */
    Properties elaDetails = null;

    public OpManToELAPortUpdate() {
        OpManagerLogger.printLog(1, "OpManToELAPortUpdate class called");
        // Each construction fetches the protocol again and overwrites the shared static value.
        opmProtocol = CommonUtil.getInstance().getOpmProtocol();
    }

    public void init() {
        // Order matters: ela must be loaded before populateELADBValuesInOpmanager builds its URLs
        // from ELA_WS_PORT. Exceptions are printed and not rethrown, so init gives callers no sign
        // of failure.
        try {
            op = getOpManagerPortValues();
            ela = EventLogDetails.getInstance().getELAPortValues();
            populateELADBValuesInOpmanager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the OpManager port properties.
     */
    Properties getOpManagerPortValues() {
        // p is created only after the stream opens, so a missing file returns null. If load fails
        // partway, the partly filled Properties is returned.
        Properties p = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(opmPortFilePath);
            p = new Properties();
            p.load(fis);

        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "Could not read OpManager Port Values . . . . ");
            ex.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        OpManagerLogger.printLog(1, "Returning OpManager Port Values " + p);
        return p;
    }

    /**
     * Gets the port values of EventLog
     * @return the EventLog port values
     */
    public Properties getELAPortValues() {
     return EventLogDetails.getInstance().getELAPortValues();
    }

    /**
     * Initially populate the DB with the OpManager values to be recognized by EventLog
     * @return populationStatus
     */
    public boolean populateELADBValuesInOpmanager() {
        try {
            FeedLoginParams feedloginparams = new FeedLoginParams();
            // This id goes on feedUrl here, but both branches below overwrite it before the URL
            // row is written.
            long feedLoginId = feedloginparams.getFeedLoginId();
            String host = InetAddress.getLocalHost().getHostName();
            // A missing ELA_WS_PORT makes getProperty return null, and new Integer then throws
            // NumberFormatException, as it does for any non-numeric value. The catch then skips
            // every database write.
            int port = new Integer(ela.getProperty("ELA_WS_PORT"));
            long proxyID = 0L;
            String contextpath = "";
            String loginURL = opmProtocol + "://" + host + ":" + port + "/event/index3.do";
            feedloginparams.setProductName("EventLogAnalyzer");
            feedloginparams.setRemoteHost(host);
            feedloginparams.setRemotePort(port);
            feedloginparams.setProtocol(opmProtocol);
            feedloginparams.setUserName("admin");
            feedloginparams.setContextPath(contextpath);
            feedloginparams.setActionClass("/j_security_check");
            feedloginparams.setLabelUser("j_username");
            feedloginparams.setLabelPass("j_password");
            feedloginparams.setProxyID(proxyID);
            feedloginparams.setLoginUrl(loginURL);
            DBAdaptor dbadapt = new DBAdaptor(NmsUtil.relapi.getConnection());
            DBPersistence dbpers = new DBPersistence(dbadapt);
            // The feed URL is the protocol, local host name and event-log port, followed by the
            // servlet path. With protocol https and port 8400 it begins with https, names this
            // host and uses port 8400.
            String feedUrlStr = opmProtocol + "://" + host + ":" + port + "/servlet/ELARssFeedServlet";
            FeedURL feedUrl = new FeedURL();
            feedUrl.setFeedLoginID(feedLoginId);
            feedUrl.setFeedUrl(feedUrlStr);
            feedUrl.setFeedName("EventLogFeed");
            // Upsert keyed on the product-name column. When a row exists, both the login row and
            // the URL row are updated under its id. Otherwise both are inserted, and the URL row
            // takes the id held by feedloginparams after its insert.
            FeedLoginParams params = (FeedLoginParams) dbpers.getRowObject("FEED_LOGIN_PARAMS", "PRODUCT_NAME", "EventLogAnalyzer");
            if (params != null) {
                feedloginparams.setFeedLoginID(params.getFeedLoginId());
                dbpers.updateFeedLoginParams(feedloginparams);
                feedUrl.setFeedLoginID(params.getFeedLoginId());
                dbpers.updateFeedUrl(feedUrl);
            } else {
                dbpers.addFeedLoginParams(feedloginparams);
                feedUrl.setFeedLoginID(feedloginparams.getFeedLoginId());
                dbpers.addFeedUrl(feedUrl);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Exceptions thrown while adding feed login params");
            e.printStackTrace();
        }
        // true is returned on every path, including after a caught exception.
        return true;
    }

    /**
     * This method is used to update the Event Log port values in OpManager 
     * @param port
     */
    public void updateEventLogPortValuesInOpManager(String port) {
        // Three UPDATE statements, each on a connection taken from the pool in turn, rewrite the
        // feed URL, then the port and login URL, then the host of the event-log product row.
        PreparedStatement psfeedURL = null;
        PreparedStatement psfeedLoginParams = null;
        PreparedStatement psChangeFeed = null;
        elaDetails = EventLogDetails.getInstance().getEventLogDetails();
        try {
            InetAddress ipa = InetAddress.getLocalHost();
            String hostname = ipa.getHostName();
            // This login URL ends with '?', unlike the one built in
            // populateELADBValuesInOpmanager.
            String loginURL = opmProtocol + "://" + hostname + ":" + port + "/event/index3.do" + "?";
            String feedURL = opmProtocol + "://" + hostname + ":" + port + "/servlet/ELARssFeedServlet";
            psfeedURL = ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE FEED_URL SET FEED_URL=? WHERE FEED_NAME='EventLogFeed'");
            psfeedURL.setString(1, " " + feedURL + " ");
            psfeedURL.executeUpdate();
            psfeedLoginParams = ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE FEED_LOGIN_PARAMS SET PORT=?,LOGIN_URL=? WHERE PRODUCT_NAME='EventLogAnalyzer'");
            // Integer.parseInt throws for a non-numeric port after the feed URL update has run.
            // The first row is then changed, the second is not, and elaDetails is left as it was.
            psfeedLoginParams.setInt(1, Integer.parseInt(port));
            psfeedLoginParams.setString(2, " " + loginURL + " ");
            psfeedLoginParams.executeUpdate();
            psChangeFeed = ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE FEED_LOGIN_PARAMS SET HOST=? WHERE PRODUCT_NAME='EventLogAnalyzer'");
            psChangeFeed.setString(1, hostname);
            psChangeFeed.executeUpdate();
            // Reached only when all three updates succeed, so after any failure the cached details
            // keep their old values.
            elaDetails.setProperty("PROTOCOL", opmProtocol);
            elaDetails.setProperty("HOST", hostname);
            elaDetails.setProperty("PORT", port);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // All statements are closed here on both the success and the failure path. If one
            // close throws, the statements after it stay open.
            try {
                if (psfeedURL != null) {
                    psfeedURL.close();
                }
                if (psfeedLoginParams != null) {
                    psfeedLoginParams.close();
                }
                if (psChangeFeed != null) {
                    psChangeFeed.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected Connection getOpmDBConnection() {
        // Returns null when relapi fails; the caller receives the connection and closes it.
        Connection connection = null;
        try {
            connection = NmsUtil.relapi.getConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    public boolean createEventLogSettingsInAdminPage() {
        Statement st = null;
        try {
            // The result shows only whether the pool could supply a connection and create a
            // statement. The statement is closed in finally on both paths.
            st = ConnectionPool.getInstance().getConnection().createStatement();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void updateEventLogProtocolValueInOpManager() {
        PreparedStatement psfeedURL = null;
        PreparedStatement psfeedLoginParams = null;
        try {
            // Rewrites only the PROTOCOL column of the event-log product row with the static
            // protocol current at call time.
            psfeedLoginParams = ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE FEED_LOGIN_PARAMS SET PROTOCOL=? WHERE PRODUCT_NAME='EventLogAnalyzer'");
            psfeedLoginParams.setString(1, opmProtocol);
            psfeedLoginParams.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (psfeedURL != null) {
                    psfeedURL.close();
                }
                if (psfeedLoginParams != null) {
                    psfeedLoginParams.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void changeOpManagerPort(int oldPort, int newPort) {
        FileOutputStream fout = null;
        try {
            Properties props = new Properties();
            // Both ports are stored as strings in a properties file under the event-log conf
            // directory. FileOutputStream truncates any earlier file of that name, so only the
            // latest pair is kept.
            props.setProperty("New_OpManagerPort", String.valueOf(newPort));
            props.setProperty("Old_OpManagerPort", String.valueOf(oldPort));
            fout = new FileOutputStream(PureUtils.rootDir + fs + "EventLog" + fs + "conf" + fs + "newopmanagerPort.prop");
            props.store(fout, "New OpManager Port to be updated in EventLog ");
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateOpManagerPortFromEventLog(int oldPort, int newPort) {
        try {
            String fs = File.separator;
            Document elDoc = XmlUtil.createDocument(PureUtils.rootDir + "EventLog" + fs + "conf" + fs + "EventLogAnalyzer" + fs + "EventLogSysProp.xml");
            // Only elements with this exact tag name are scanned, spelled as it appears in the
            // file.
            NodeList list = elDoc.getElementsByTagName("SYSETM_PROPERTIES");
            int length = list.getLength();

            for (int i = 0; i < length; i++) {
                Element elt = (Element) list.item(i);
                // Stops at the first element whose PARAMVALUE equals oldPort. With oldPort 80 and
                // newPort 8080, the first value "80" becomes "8080" and any later "80" stays.
                if (elt.getAttribute("PARAMVALUE").equals(String.valueOf(oldPort))) {
                    elt.setAttribute("PARAMVALUE", String.valueOf(newPort));
                    break;
                }
            }
            // The document is saved even when nothing matched, which rewrites the file unchanged.
            XmlUtil.saveDocument(elDoc, PureUtils.rootDir + "EventLog" + fs + "conf" + fs + "EventLogAnalyzer" + fs + "EventLogSysProp.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void loadMailServer() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // One Hashtable is refilled for each matching row and passed on each time, so every
            // row of SETTINGSID 1 is sent in turn.
            Hashtable mailHash = new Hashtable();
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            String query = "select MAILSERVERNAME, MAILSERVERPORT, AUTHENTICATE, TOEMAILID, FROMEMAILID,"
                    + " AUTHUSERNAME, AUTHPASSWORD, SSLENABLED from MailServer where SETTINGSID = 1";
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                String serverName = rs.getString("MAILSERVERNAME");
                String serverPort = rs.getString("MAILSERVERPORT");
                String authReq = rs.getString("AUTHENTICATE");
                String toMail = rs.getString("TOEMAILID");
                String fromMail = rs.getString("FROMEMAILID");
                String userName = rs.getString("AUTHUSERNAME");
                String password = rs.getString("AUTHPASSWORD");
                String sslenabled = rs.getString("SSLENABLED");
                // Hashtable rejects null values. A NULL column, such as an empty auth user or
                // password, throws NullPointerException here, and the catch drops that row and
                // every row after it.
                mailHash.put("mailservername", serverName);
                mailHash.put("port", serverPort);
                mailHash.put("requiresauth", authReq);
                mailHash.put("userName", userName);
                mailHash.put("password", password);
                mailHash.put("emailid", toMail);
                mailHash.put("fromemailid", fromMail);
                mailHash.put("sslenabled", sslenabled);
                OpManELACommandGen.getInstance().addMailServerSettings(mailHash);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Error while updating mail server settings. . .");
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadSmsServer() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Only the first SMSSETTINGS row is used; an empty table sends nothing to
            // OpManELACommandGen.
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            String query = "select SERIALPORT from SMSSETTINGS";
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                String smsPort = rs.getString("SERIALPORT");
                OpManELACommandGen.getInstance().addSmsServerSettings(smsPort);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Error while updating SMS server settings. . .");
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadEventLogPort() {
        // Used when the file exists but has no Connector element. If the file is absent, nothing
        // is updated at all.
        String webPort = "8400";

        File file = new File(elaPortFilePath);
        if (file.exists()) {
            try {
                DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
                // keep external entities and DTDs out of the parse
                documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
                Document document = documentbuilder.parse(file);
                document.getDocumentElement().normalize();
                Element element = document.getDocumentElement();
                NodeList nodelist = element.getElementsByTagName("Connector");
                // Each Connector overwrites webPort, so the port of the last Connector in document
                // order is the one used.
                for (int i = 0; i < nodelist.getLength(); i++) {
                    Node node = nodelist.item(i);
                    node.getAttributes();
                    Element element1 = (Element) node;
                    webPort = element1.getAttribute("port");
                }
                // Pushes the chosen port into the feed rows and the cached event-log details;
                // parse errors skip this call.
                updateEventLogPortValuesInOpManager(webPort);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        // The constructor must run before init so that opmProtocol is set when the URLs are built.
        OpManToELAPortUpdate opmantoelaportupdate = new OpManToELAPortUpdate();
        opmantoelaportupdate.init();
    }
}
