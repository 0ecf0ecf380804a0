/*
 * Command-line check of the RSS login: with the truststore and test-mode property set, it fetches
 * once using host, port and protocol from args[0..2], appended as a query string, and prints
 * whether the fetch succeeded.
 */
package com.adventnet.me.opmanager.server.rss.servicedesk;

import com.adventnet.nms.util.FileConstants;

public class TestRSSLogin {

    public static void main(String[] args) {
		System.setProperty("javax.net.ssl.trustStore",FileConstants.OPMANAGER_TRUSTSTORE );
		// Test mode makes DBConnection read the DB params file instead of using the server's
		// connection.
		System.setProperty("rss.testconnection.mode","true");
		System.out.println("Inside TestLoginAction CLASS ????????????????????? ");
		RetreiveFeedHandler RFH = new RetreiveFeedHandler();
		try {
		String serverhost = args[0];
		int serverport = Integer.parseInt(args[1]);
		String protocol = args[2];
		System.out.println("SERVER PORT == > "+serverport+"ServerHost == "+serverhost+" PROTOCOL == > "+protocol );
		RssConnector rssConnector = RssConnector.getInstance();
		rssConnector.fetchRss(RFH,"?host="+serverhost+"&port="+serverport+"&protocol="+protocol);
		System.out.println("RSS Fetch Successfull");
		} catch (Exception e) {
			System.out.println("RSS Fetch Not Successfull");
			e.printStackTrace();
		}
	}
}
