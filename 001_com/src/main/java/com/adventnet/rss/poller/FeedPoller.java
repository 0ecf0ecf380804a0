/*
 * Polls feeds in a set order: set the connection listener and criteria, call initialize() to load
 * the feed objects, then call fetchRss(). Each feed object gets its own cookie store, so a session
 * from a login is sent only with that object's feed reads. open() turns the stored cookies into a
 * Cookie header, and store() files the login answer's Set-Cookie headers. readChannel() turns each
 * RSS document into a channel of items holding guid, description and link.
 */
package com.adventnet.rss.poller;

import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.DBConnectionListener;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;
import com.adventnet.rss.db.DBAdaptor;
import com.adventnet.rss.db.DBPersistence;
import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedObject;
import com.adventnet.rss.reader.FeedURL;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Polls the feeds stored for one product (the criteria): initialize() reads the product's logins and
 * feed addresses through the connection listener, fetchRss() logs in where a user name is set, reads
 * each feed's RSS items and hands the channel to the feed listener; a failure ends the fetch and is thrown.
 */
public class FeedPoller {

    private DBConnectionListener dbListener = null;
    private FeedReceiveListener feedListener = null;
    private String criteria = null;
    /**
     * Empty until initialize() runs, so an earlier fetchRss() reads nothing.
     */
    private Vector retrieveFeedVector = new Vector();

    public void setDBConnectionListener(DBConnectionListener listener) {
        this.dbListener = listener;
    }

    public void setFeedReceiveListener(FeedReceiveListener listener) {
        this.feedListener = listener;
    }

    public void setCriteria(String productName) {
        this.criteria = productName;
    }

    public void initialize() throws Exception {
        // Needs setDBConnectionListener first; the loaded vector replaces any earlier one.
        DBPersistence dbpers = new DBPersistence(new DBAdaptor(dbListener.getConnection()));
        retrieveFeedVector = dbpers.getFeedObjects(criteria);
    }

    public Vector getRetrieveFeedVector() {
        return retrieveFeedVector;
    }

    public void fetchRss() {
        fetchRss(retrieveFeedVector);
    }

    /** Reads the feeds; a failed login or fetch is told to the feed listener and thrown to the caller. */
    public void fetchRss(Vector feeds) {
        for (int i = 0; i < feeds.size(); i++) {
            FeedLoginParams flp = ((FeedObject) feeds.get(i)).getFeedLoginParams();
            // A fresh store per feed object keeps one object's login cookies away from the next
            // object's requests.
            CookieManager cookies = new CookieManager();
            try {
                // Logs in only when both a user name and an action path are set; otherwise the
                // feeds are read without cookies.
                if (flp.getUserName() != null && flp.getActionClass() != null) {
                    login(flp, cookies);
                }
                for (Iterator it = flp.getFeedURLObjects().iterator(); it.hasNext();) {
                    FeedURL fURL = (FeedURL) it.next();
                    ChannelIF channel = readChannel(new URL(fURL.getFeedUrl()), cookies);
                    if (feedListener != null) {
                        feedListener.processFeed(new RssEvent(this, channel, null));
                    }
                }
            } catch (Exception e) {
                if (feedListener != null) {
                    feedListener.errorOccured(new RssEvent(this, null, e));
                }
                // Checked exceptions are wrapped with the same message; feeds later in the vector
                // are not read, while channels already handed to the listener stay delivered.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
            }
        }
    }

    private void login(FeedLoginParams flp, CookieManager cookies) throws Exception {
        URL url = new URL(flp.getProtocol() + "://" + flp.getRemoteHost() + ":" + flp.getRemotePort() + flp.getActionClass());
        // The form body holds the two labelled fields, each name and value URL-encoded: labels
        // user and pass, user name a b and a null password give user=a+b&pass=.
        String body = URLEncoder.encode(flp.getLabelUser(), "UTF-8") + "=" + URLEncoder.encode(flp.getUserName(), "UTF-8") + "&"
                + URLEncoder.encode(flp.getLabelPass(), "UTF-8") + "=" + URLEncoder.encode(flp.getPassword() == null ? "" : flp.getPassword(), "UTF-8");
        HttpURLConnection con = open(url, cookies);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // Redirects are not followed, so the response whose headers are stored is the login answer
        // itself and its cookies are kept.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        // Reading the status sends the request and waits for the answer; the status itself is not
        // checked.
        con.getResponseCode();
        store(con, cookies);
        con.disconnect();
    }

    private HttpURLConnection open(URL url, CookieManager cookies) throws Exception {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // 30 s to connect and 60 s to read, so a host that does not answer ends this feed object
        // with an exception instead of hanging.
        con.setConnectTimeout(30000);
        con.setReadTimeout(60000);
        // Every stored cookie is sent, whatever its domain or path, joined as name=value pairs
        // such as a=1; b=2.
        if (!cookies.getCookieStore().getCookies().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (java.net.HttpCookie c : cookies.getCookieStore().getCookies()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c.getName()).append('=').append(c.getValue());
            }
            con.setRequestProperty("Cookie", sb.toString());
        }
        return con;
    }

    private void store(HttpURLConnection con, CookieManager cookies) throws Exception {
        // Files the Set-Cookie headers of the answer under the connection's URL.
        cookies.put(con.getURL().toURI(), con.getHeaderFields());
    }

    private ChannelIF readChannel(URL url, CookieManager cookies) throws Exception {
        HttpURLConnection con = open(url, cookies);
        int code = con.getResponseCode();
        // Any status but 200, other 2xx codes included, fails this feed.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("Feed " + url + " answered " + code);
        }
        Document doc;
        try (InputStream in = con.getInputStream()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            // The parse fails on any document with a DOCTYPE declaration, and entity references
            // are not expanded.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = dbf.newDocumentBuilder().parse(in);
        }
        final ArrayList items = new ArrayList();
        // Matches item elements at any depth of the document, in document order.
        NodeList list = doc.getElementsByTagName("item");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            final String guid = text(e, "guid");
            final String desc = text(e, "description");
            String link = text(e, "link");
            // A blank link becomes null; a link that is not a valid URL throws and fails the whole
            // feed.
            final URL linkUrl = (link == null || link.trim().length() == 0) ? null : new URL(link.trim());
            items.add(new ItemIF() {
                public String getGuid() {
                    return guid;
                }

                public String getDescription() {
                    return desc;
                }

                public URL getLink() {
                    return linkUrl;
                }
            });
        }
        return new ChannelIF() {
            public Collection getItems() {
                return items;
            }
        };
    }

    private String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        // Returns the text of the first matching descendant, with nested children's text included,
        // or null when the tag is absent.
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
