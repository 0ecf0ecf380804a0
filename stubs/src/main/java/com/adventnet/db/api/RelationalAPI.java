// Stand-in for the host framework's relational API: the one place that holds the JDBC settings and hands out connections.
// Until the start sets them, the settings are those of conf/database_params.conf (a command run on its own).
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.concurrent.ConcurrentLinkedDeque;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static volatile String url = System.getProperty("opm.db.url", "jdbc:postgresql://127.0.0.1:5432/opmanager");
    private static volatile String user = System.getProperty("opm.db.user", "postgres");
    private static volatile String password = System.getProperty("opm.db.password", "");
    private static final ConcurrentLinkedDeque<Connection> IDLE = new ConcurrentLinkedDeque<>();
    private static final int MAX_IDLE = 16;

    static {
        File params = new File(FileConstants.DBPARAMS_CONF);
        if (System.getProperty("opm.db.url") == null && params.exists()) {
            try {
                DBParamsParser p = DBParamsParser.getInstance(params);
                configure(p.getURL(), p.getUserName(), p.getPassword());
            } catch (IOException e) {
                // the defaults above stay
            }
        }
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** Sets the database every stand-in connects to; drops pooled connections to the old one. */
    public static synchronized void configure(String dbUrl, String dbUser, String dbPassword) {
        url = dbUrl;
        user = dbUser;
        password = dbPassword == null ? "" : dbPassword;
        Connection c;
        while ((c = IDLE.poll()) != null) {
            try { c.close(); } catch (SQLException ignore) { }
        }
    }

    public static String getURL() { return url; }
    public static String getUser() { return user; }
    public static String getPassword() { return password; }

    /** A new physical connection, not pooled. Strings are sent untyped, so the server fits them to the column's type. */
    public static Connection openConnection() throws SQLException {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        if (!url.contains("stringtype=")) p.setProperty("stringtype", "unspecified");
        return (Connection) booleansAsWords(DriverManager.getConnection(url, p));
    }

    /** A pooled connection; close() hands it back to the pool. */
    public Connection getConnection() throws SQLException {
        Connection phys = null;
        while ((phys = IDLE.poll()) != null) {
            if (!phys.isClosed()) break;
        }
        if (phys == null) phys = openConnection();
        final Connection target = phys;
        final boolean[] closed = {false};
        InvocationHandler h = (proxy, m, args) -> {
            String n = m.getName();
            if (n.equals("close")) {
                if (!closed[0]) { closed[0] = true; release(target); }
                return null;
            }
            if (n.equals("isClosed")) return closed[0] || target.isClosed();
            if (closed[0] && !n.equals("equals") && !n.equals("hashCode") && !n.equals("toString")) throw new SQLException("Connection is closed");
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, h);
    }

    /**
     * A connection, its statements and their result sets, with the driver's own interfaces, where getString gives a
     * boolean column as "true"/"false" as the host's store did (the driver gives "t"/"f"); anything else as it is.
     */
    private static Object booleansAsWords(Object o) {
        if (!(o instanceof Connection || o instanceof Statement || o instanceof ResultSet)) return o;
        java.util.Set<Class<?>> types = new java.util.LinkedHashSet<>();
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) types.addAll(java.util.Arrays.asList(c.getInterfaces()));
        return Proxy.newProxyInstance(o.getClass().getClassLoader(), types.toArray(new Class<?>[0]), (proxy, m, args) -> {
            Object r;
            try {
                r = m.invoke(o, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (m.getName().equals("getString") && ("t".equals(r) || "f".equals(r))) {
                ResultSet rs = (ResultSet) o;
                int col = args[0] instanceof Integer ? (Integer) args[0] : rs.findColumn((String) args[0]);
                int t = rs.getMetaData().getColumnType(col);
                if (t == Types.BOOLEAN || t == Types.BIT) return "t".equals(r) ? "true" : "false";
            }
            return m.getName().equals("unwrap") ? r : booleansAsWords(r);
        });
    }

    private static void release(Connection c) {
        try {
            if (c.isClosed()) return;
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            if (IDLE.size() < MAX_IDLE) { IDLE.push(c); return; }
        } catch (SQLException e) {
            // fall through and close
        }
        try { c.close(); } catch (SQLException ignore) { }
    }

    public DataSet executeQuery(SelectQuery query, Connection con) throws QueryConstructionException, SQLException {
        Statement st = con.createStatement();
        try {
            return new DataSet(st.executeQuery(getSelectSQL(query)), st);
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        return ((SelectQueryImpl) query).toSQL(null);
    }

    public String getDeleteSQL(String tableName, com.adventnet.ds.query.Criteria criteria) throws QueryConstructionException {
        com.adventnet.ds.query.DeleteQueryImpl q = new com.adventnet.ds.query.DeleteQueryImpl(tableName);
        q.setCriteria(criteria);
        return q.toSQL();
    }

    public int executeUpdate(Connection con, String sql) throws SQLException {
        try (Statement st = con.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    public boolean execute(Connection con, String sql) throws SQLException {
        try (Statement st = con.createStatement()) {
            return st.execute(sql);
        }
    }
}
