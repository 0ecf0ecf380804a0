/*
 * Drives a shared FeedPoller limited to the ServiceDeskPlus criteria and hands fetched feeds to a
 * RetreiveFeedHandler. The single instance is created lazily, and its constructor installs a
 * DBConnection listener that the poller uses for database access. Each fetch sets the handler as
 * listener, calls initialize and then fetches, so the listener is in place before initialize. The
 * appended-query variant rewrites each feed's URL to a fixed servlet before fetching.
 */
package com.adventnet.me.opmanager.server.rss.servicedesk;

import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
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

	private static RssConnector rssConnector;

	/**
	 * Static and shared: each fetchRss call replaces its listener with the handler passed in.
	 */
	private static FeedPoller feedPoll = new FeedPoller();
	/**
	 * Set only by DBConnection in test mode and kept across calls, so a failed connect returns the
	 * previous connection, or null if there is none.
	 */
	private Connection conn = null;

	public static synchronized RssConnector getInstance() {
		if(rssConnector == null) {
			rssConnector = new RssConnector();
		}
		return rssConnector;
	}

	/**
	 * A setup failure is rethrown unchecked, so getInstance fails and rssConnector stays null for
	 * a later call to retry.
	 */
	private RssConnector() {
		try {
			feedPoll.setDBConnectionListener(new DBConnection());
			feedPoll.setCriteria("ServiceDeskPlus");
		}
		catch(Exception e) {
			throw new RuntimeException("Error occurred while trying to connect to RSS feed",e);
		}
	}

    public void fetchRss (RetreiveFeedHandler rfh)  {
		try {
				FeedReceiveListener feedListener = rfh;
				feedPoll.setFeedReceiveListener(feedListener);
				feedPoll.initialize();
				feedPoll.fetchRss();
		}catch (Exception e) {
			 throw new RuntimeException("Error occurred while trying to connect to RSS feed",e);
		}
    }


    /**
     * For each configured feed, keeps only the first FeedURL, points it at
     * WorkstationRssFeedServlet, appends the given query string, then fetches the edited list.
     * Feeds with no URL are left as they are. Errors are wrapped in a plain Exception with the
     * same message.
     */
    public void fetchRss (RetreiveFeedHandler rfh, String append) throws IOException, HttpException, SQLException,Exception {
    	System.out.println("Fetch RSS == > "+append);
    		try {
                    FeedReceiveListener feedListener = rfh;
                    feedPoll.setFeedReceiveListener(feedListener);
                    feedPoll.initialize();
                    Vector v = feedPoll.getRetrieveFeedVector();
                    for(int i=0;i < v.size() ; i++) {
                            FeedObject fObj = (FeedObject)v.get(i);
                            FeedLoginParams loginDetails = fObj.getFeedLoginParams();
                            Collection col = new Vector();
                            Collection feedUrlObjects = loginDetails.getFeedURLObjects();
                                    Iterator it = feedUrlObjects.iterator();
                                    if(it.hasNext()) {
                                            FeedURL fURL = (FeedURL) it.next();
                                            String url = fURL.getFeedUrl();
                                            System.out.println("url ==>"+url);
                            				url = updateUrl(url);
                                            url = url+append;
                                            fURL.setFeedUrl(url);
                                            col.add(fURL);
                                            loginDetails.setFeedURLObjects(col);
                                            fObj.setFeedLoginParams(loginDetails);
                                            v.set(i, fObj);
                                    }
                     }
                      feedPoll.fetchRss(v);

            } catch(Exception e) {
                System.err.println("exceptions in rssconnection -- fetch rss " + e);
                throw new Exception (e.getMessage(),e);
            }
    }
	/**
	 * Keeps everything up to and including the last "servlet/" (8 characters) and replaces the
	 * rest, e.g. "h:80/sd/servlet/Old?a=1" becomes "h:80/sd/servlet/WorkstationRssFeedServlet".
	 * The URL is expected to contain "servlet/".
	 */
	private String updateUrl(String url) {
        int count = url.lastIndexOf("servlet/");
        url = url.substring(0, count+8) + "WorkstationRssFeedServlet";
        return url;
    }

	class DBConnection implements DBConnectionListener {
		/**
		 * Unless the system property rss.testconnection.mode is exactly "true", uses the server's
		 * relapi connection. In test mode it opens a new JDBC connection from the DB params file
		 * and treats a null password as empty. Failures are printed, and the outer conn field is
		 * returned.
		 */
		public java.sql.Connection getConnection() throws SQLException {
			String rssProp = System.getProperty("rss.testconnection.mode");
			System.out.println("RssConnection - getConnection - rssProp => "+rssProp);
			if(rssProp == null || !rssProp.equals("true")) {
				return  NmsUtil.relapi.getConnection();
			}
			System.out.println("RSS Prop ---- TRUE");
			try {
				DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
				if(parser == null) {
					return null;
				}
				String url = parser.getURL();
				String driverName = parser.getDriverName();
				String userName = parser.getUserName();
				String passWord = parser.getPassword();
				System.out.println("URL == "+url+" Driver == "+driverName+" UserName == > "+userName);
				Properties p = new Properties();
				p.setProperty("user", userName);
				if(passWord ==null) { passWord=""; }
				p.setProperty("password", passWord);
				conn = ((Driver)(Driver)Class.forName(driverName).newInstance()).connect(url, p);
			}
			catch(Exception e){
				System.out.println("Problem in DB Connection ............................ "+e);
				e.printStackTrace();
			}
			return  conn;
		}
	}
}
