// Stand-in for the RSS feed framework's feed reader (com.adventnet.rss.reader.RetrieveFeed, sibling product
// library): logs in to the remote product with the feed's login settings (a form post of user name and
// password to its action URL) and fetches a feed address; any failure to reach the product is thrown.
package com.adventnet.rss.reader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RetrieveFeed {

    private final FeedObject feedObject;
    private String cookie;
    private HttpURLConnection connection;

    public RetrieveFeed(FeedObject feedObject) {
        this.feedObject = feedObject;
    }

    public void initializeConnections() throws Exception {
        FeedLoginParams login = feedObject.getFeedLoginParams();
        String base = login.getProtocol() + "://" + login.getRemoteHost() + ":" + login.getRemotePort();
        HttpURLConnection conn = (HttpURLConnection) new URL(login.getLoginUrl() != null ? login.getLoginUrl() : base).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.getResponseCode();
        cookie = conn.getHeaderField("Set-Cookie");
        conn.disconnect();
        if (login.getUserName() != null && login.getActionClass() != null) {
            conn = (HttpURLConnection) new URL(base + login.getActionClass()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            String body = login.getLabelUser() + "=" + URLEncoder.encode(login.getUserName(), "UTF-8") + "&"
                    + login.getLabelPass() + "=" + URLEncoder.encode(String.valueOf(login.getPassword()), "UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            conn.getResponseCode();
            if (conn.getHeaderField("Set-Cookie") != null) {
                cookie = conn.getHeaderField("Set-Cookie");
            }
            conn.disconnect();
        }
    }

    /** Fetches the feed; the content is read to its end (this stand-in parses nothing from it). */
    public void getDataAndParse(FeedURL feedURL) throws Exception {
        connection = (HttpURLConnection) new URL(feedURL.getFeedUrl()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            throw new Exception("Feed " + feedURL.getFeedName() + " answered " + code);
        }
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }

    public void releaseConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
