// Stand-in for the host framework's connection pool: one shared connection (callers do not close it) and registered statements.
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionPool {
    private static final ConnectionPool INSTANCE = new ConnectionPool();
    private Connection shared;
    private final List<String> statements = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> statementIds = new ConcurrentHashMap<>();

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /** The shared connection, opened again when it was closed. */
    public synchronized Connection getConnection() {
        try {
            if (shared == null || shared.isClosed()) shared = RelationalAPI.openConnection();
            return shared;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to the database: " + e.getMessage(), e);
        }
    }

    public Connection getRestAPIConnection() { return getConnection(); }

    public Connection getReportConnection() { return getConnection(); }

    public Connection createROConnection() throws SQLException {
        Connection c = RelationalAPI.getInstance().getConnection();
        c.setReadOnly(true);
        return c;
    }

    public void closeROConnection(Connection c) {
        if (c == null) return;
        try {
            c.setReadOnly(false);
            c.close();
        } catch (SQLException ignore) {
            // already gone
        }
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getConnection().prepareStatement(sql);
    }

    public PreparedStatement getRestAPIPreparedStatement(String sql) throws SQLException {
        return getPreparedStatement(sql);
    }

    /** Registers a statement; fetchPreparedStatement(id) prepares it, returnPreparedStatement closes it. */
    public int getPreparedStatementID(String sql) {
        return statementIds.computeIfAbsent(sql, s -> {
            synchronized (statements) {
                statements.add(s);
                return statements.size() - 1;
            }
        });
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id) throws SQLException {
        return new PreparedStatementWrapper(getPreparedStatement(statements.get(id)));
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        if (wrapper == null) return;
        try {
            wrapper.getPreparedStatement().close();
        } catch (SQLException ignore) {
            // already closed
        }
    }

    /** Runs a query; the statement closes with its result set. */
    public ResultSet executeQueryStmt(String sql) throws SQLException {
        Statement st = getConnection().createStatement();
        st.closeOnCompletion();
        return st.executeQuery(sql);
    }

    public int[] executeBatch(PreparedStatement ps) throws SQLException {
        return ps.executeBatch();
    }
}
