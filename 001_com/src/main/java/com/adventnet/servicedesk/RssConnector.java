/*
 * Connects the service-desk feed handler to one static FeedPoller. When the lazily created
 * instance is built, that poller is given a database connection source and the ServiceDeskPlus
 * criteria. Each fetch installs the given handler as the poller's listener, initializes the poller
 * and fetches. The second form first rewrites a feed URL of each retrieved feed object, so that
 * the part after servlet/ names WorkstationRssFeedServlet followed by the caller's suffix.
 */
package com.adventnet.servicedesk;

import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.rss.core.DBConnectionListener;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.poller.FeedPoller;
import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedObject;
import com.adventnet.rss.reader.FeedURL;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;

public class RssConnector {

    private static RssConnector rssConnector = null;
    /**
     * Shared by every fetch; each call replaces its listener before fetching.
     */
    private static FeedPoller feedPoll = new FeedPoller();

    private Connection conn = null;

    public static synchronized RssConnector getInstance() {
        if (rssConnector == null) {
            rssConnector = new RssConnector();
        }
        return rssConnector;
    }

    /**
     * Any setup failure is wrapped in a RuntimeException, so getInstance throws and leaves
     * rssConnector null for the next attempt.
     */
    private RssConnector() {
        try {
            feedPoll.setDBConnectionListener(new DBConnection());
            feedPoll.setCriteria("ServiceDeskPlus");
        } catch (Exception e) {
            throw new RuntimeException("Error occurred while trying to connect to RSS feed", e);
        }
    }

    public void fetchRss(RetreiveFeedHandler rfh) {
        try {
            FeedReceiveListener feedListener = (FeedReceiveListener) rfh;
            feedPoll.setFeedReceiveListener(feedListener);
            feedPoll.initialize();
            feedPoll.fetchRss();
        } catch (Exception e) {
            throw new RuntimeException("Error occurred while trying to connect to RSS feed", e);
        }
    }

    public void fetchRss(RetreiveFeedHandler rfh, String append) throws IOException, HttpException, SQLException, Exception {
        try {
            FeedReceiveListener feedListener = (FeedReceiveListener) rfh;
            feedPoll.setFeedReceiveListener(feedListener);
            feedPoll.initialize();
            // Only the objects in this vector are fetched, after their URLs are rewritten in
            // place.
            Vector v = feedPoll.getRetrieveFeedVector();
            for (int i = 0; i < v.size(); i++) {
                FeedObject fObj = (FeedObject) v.get(i);
                FeedLoginParams loginDetails = fObj.getFeedLoginParams();
                Collection col = new Vector();
                Collection feedUrlObjects = loginDetails.getFeedURLObjects();
                // The loop breaks after the first URL, so the feed object is given a new
                // collection that holds only that one rewritten URL.
                for (Iterator it = feedUrlObjects.iterator(); it.hasNext();) {
                    FeedURL fURL = (FeedURL) it.next();
                    String url = fURL.getFeedUrl();
                    url = updateUrl(url);
                    url = url + append;
                    fURL.setFeedUrl(url);
                    col.add(fURL);
                    loginDetails.setFeedURLObjects(col);
                    fObj.setFeedLoginParams(loginDetails);
                    v.remove(i);
                    v.add(fObj);
                    break;
                }
            }
            feedPoll.fetchRss(v);
        } catch (Exception e) {
            // Rethrows as a plain Exception that carries the original message and cause.
            throw new Exception(e.getMessage(), e);
        }
    }

    private String updateUrl(String url) {
        // Keeps everything up to and including the last "servlet/", which is 8 characters long,
        // and drops the rest. If "servlet/" is absent, count is -1 and only the first seven
        // characters are kept.
        int count = url.lastIndexOf("servlet/");
        url = url.substring(0, count + 8) + "WorkstationRssFeedServlet";
        return url;
    }

    /**
     * Supplies connections to the poller. In test-connection mode it opens a direct JDBC
     * connection from database_params.conf; otherwise it delegates to NmsUtil.relapi.
     */
    class DBConnection implements DBConnectionListener {

        public Connection getConnection() throws SQLException {
            String rssProp = System.getProperty("rss.testconnection.mode");
            // Only the exact string "true" selects the direct connection.
            if (rssProp != null && rssProp.equals("true")) {
                try {
                    DBParamsParser parser = DBParamsParser.getInstance(new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "database_params.conf"));
                    if (parser == null) {
                        return null;
                    }
                    String url = parser.getURL();
                    String driverName = parser.getDriverName();
                    String userName = parser.getUserName();
                    String passWord = parser.getPassword();
                    Properties p = new Properties();
                    p.setProperty("user", userName);
                    if (passWord == null) {
                        // A missing password is sent as empty text.
                        passWord = "";
                    }
                    p.setProperty("password", passWord);
                    // Instantiates the driver class by name and connects through it directly
                    // instead of through DriverManager.
                    Driver driver = (Driver) Class.forName(driverName).newInstance();
                    // Stored in the outer instance's conn field, so a failed attempt returns
                    // whatever an earlier call left there, or null.
                    conn = driver.connect(url, p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return conn;
            } else {
                return NmsUtil.relapi.getConnection();
            }
        }
    }
}
