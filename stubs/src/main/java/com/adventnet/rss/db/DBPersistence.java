// Stand-in for the RSS feed framework's persistence (sibling product library): feed logins and feed addresses
// in the FEED_LOGIN_PARAMS and FEED_URL tables. Passwords are stored as base64 text.
package com.adventnet.rss.db;

import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedObject;
import com.adventnet.rss.reader.FeedURL;
import com.adventnet.rss.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Reads and writes feed logins in FEED_LOGIN_PARAMS and their feed addresses in FEED_URL through
 * prepared statements on the adaptor's connection. getRowObject allows only those two tables and a
 * column name made of word characters before building its query. getFeedObjects first loads the
 * product's logins ordered by LOGIN_ID, then runs one query per login for its URLs.
 * addFeedLoginParams stores the generated LOGIN_ID back on the object it was given.
 */
public class DBPersistence {

    private static final String LOGIN_COLUMNS = "LOGIN_ID, PRODUCT_NAME, PROTOCOL, HOST, PORT, USERNAME, PASSWORD, CONTEXT_PATH, ACTION_CLASS, LABEL_USER, LABEL_PASS, PROXY_ID, LOGIN_URL";

    private DBAdaptor adaptor;

    public DBPersistence(DBAdaptor adaptor) {
        this.adaptor = adaptor;
    }

    private Connection conn() {
        return adaptor.getConnection();
    }

    /**
     * The first row of FEED_LOGIN_PARAMS or FEED_URL whose column holds the value, or null. The
     * library declares no checked exception here: a database error comes as an unchecked one.
     */
    public Object getRowObject(String table, String column, Object value) {
        try {
            return readRowObject(table, column, value);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object readRowObject(String table, String column, Object value) throws SQLException {
        boolean login = table.equalsIgnoreCase("FEED_LOGIN_PARAMS");
        if (!login && !table.equalsIgnoreCase("FEED_URL")) {
            throw new SQLException("Unknown feed table " + table);
        }
        if (!column.matches("\\w+")) {
            throw new SQLException("Bad column " + column);
        }
        String cols = login ? LOGIN_COLUMNS : "LOGIN_ID, FEED_URL, FEED_NAME";
        try (PreparedStatement ps = conn().prepareStatement("SELECT " + cols + " FROM " + table + " WHERE " + column + " = ?")) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return login ? toLogin(rs) : toUrl(rs);
            }
        }
    }

    /** Every login of the product with its feed addresses. */
    public Vector getFeedObjects(String productName) throws SQLException {
        Vector v = new Vector();
        try (PreparedStatement ps = conn().prepareStatement("SELECT " + LOGIN_COLUMNS + " FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME = ? ORDER BY LOGIN_ID")) {
            ps.setString(1, productName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    FeedObject fo = new FeedObject();
                    fo.setFeedLoginParams(toLogin(rs));
                    v.add(fo);
                }
            }
        }
        for (Object o : v) {
            FeedLoginParams flp = ((FeedObject) o).getFeedLoginParams();
            Vector urls = new Vector();
            try (PreparedStatement ps = conn().prepareStatement("SELECT LOGIN_ID, FEED_URL, FEED_NAME FROM FEED_URL WHERE LOGIN_ID = ? ORDER BY FEED_URL_ID")) {
                ps.setLong(1, flp.getFeedLoginId());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        urls.add(toUrl(rs));
                    }
                }
            }
            flp.setFeedURLObjects(urls);
        }
        return v;
    }

    public void addFeedLoginParams(FeedLoginParams p) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO FEED_LOGIN_PARAMS (PRODUCT_NAME, PROTOCOL, HOST, PORT, USERNAME, PASSWORD, CONTEXT_PATH, ACTION_CLASS, LABEL_USER, LABEL_PASS, PROXY_ID, LOGIN_URL) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            setLogin(ps, p);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    p.setFeedLoginID(rs.getLong(1));
                }
            }
        }
    }

    public void updateFeedLoginParams(FeedLoginParams p) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("UPDATE FEED_LOGIN_PARAMS SET PRODUCT_NAME=?, PROTOCOL=?, HOST=?, PORT=?, USERNAME=?, PASSWORD=?, CONTEXT_PATH=?, ACTION_CLASS=?, LABEL_USER=?, LABEL_PASS=?, PROXY_ID=?, LOGIN_URL=? WHERE LOGIN_ID=?")) {
            setLogin(ps, p);
            ps.setLong(13, p.getFeedLoginId());
            ps.executeUpdate();
        }
    }

    public void addFeedUrl(FeedURL u) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO FEED_URL (LOGIN_ID, FEED_URL, FEED_NAME) VALUES (?,?,?)")) {
            ps.setLong(1, u.getFeedLoginID());
            ps.setString(2, u.getFeedUrl());
            ps.setString(3, u.getFeedName());
            ps.executeUpdate();
        }
    }

    /** Rewrites the login's feed of that name; adds it when the login has none. */
    public void updateFeedUrl(FeedURL u) throws SQLException {
        int n;
        try (PreparedStatement ps = conn().prepareStatement("UPDATE FEED_URL SET FEED_URL=? WHERE LOGIN_ID=? AND FEED_NAME=?")) {
            ps.setString(1, u.getFeedUrl());
            ps.setLong(2, u.getFeedLoginID());
            ps.setString(3, u.getFeedName());
            n = ps.executeUpdate();
        }
        if (n == 0) {
            addFeedUrl(u);
        }
    }

    private void setLogin(PreparedStatement ps, FeedLoginParams p) throws SQLException {
        ps.setString(1, p.getProductName());
        ps.setString(2, p.getProtocol());
        ps.setString(3, p.getRemoteHost());
        ps.setInt(4, p.getRemotePort());
        ps.setString(5, p.getUserName());
        ps.setString(6, Utils.convertToBase(p.getPassword()));
        ps.setString(7, p.getContextPath());
        ps.setString(8, p.getActionClass());
        ps.setString(9, p.getLabelUser());
        ps.setString(10, p.getLabelPass());
        ps.setLong(11, p.getProxyID());
        ps.setString(12, p.getLoginUrl());
    }

    private FeedLoginParams toLogin(ResultSet rs) throws SQLException {
        FeedLoginParams p = new FeedLoginParams();
        p.setFeedLoginID(rs.getLong("LOGIN_ID"));
        p.setProductName(rs.getString("PRODUCT_NAME"));
        p.setProtocol(rs.getString("PROTOCOL"));
        p.setRemoteHost(rs.getString("HOST"));
        p.setRemotePort(rs.getInt("PORT"));
        p.setUserName(rs.getString("USERNAME"));
        p.setPassword(Utils.convertFromBase(rs.getString("PASSWORD")));
        p.setContextPath(rs.getString("CONTEXT_PATH"));
        p.setActionClass(rs.getString("ACTION_CLASS"));
        p.setLabelUser(rs.getString("LABEL_USER"));
        p.setLabelPass(rs.getString("LABEL_PASS"));
        p.setProxyID(rs.getLong("PROXY_ID"));
        p.setLoginUrl(rs.getString("LOGIN_URL"));
        return p;
    }

    private FeedURL toUrl(ResultSet rs) throws SQLException {
        FeedURL u = new FeedURL();
        u.setFeedLoginID(rs.getLong("LOGIN_ID"));
        u.setFeedUrl(rs.getString("FEED_URL"));
        u.setFeedName(rs.getString("FEED_NAME"));
        return u;
    }
}
