// Stand-in for the host framework's topology-store RelationalAPI (NmsUtil.relapi): plain JDBC statements
// and numbered prepared statements on the server's database connection.
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RelationalAPI
{
    public ConnectionPool getConnectionPool()
    {
        return ConnectionPool.getInstance();
    }

    public Connection getConnection()
    {
        return getConnectionPool().getConnection();
    }

    public ResultSet query(String sql) throws SQLException
    {
        return getConnection().createStatement().executeQuery(sql);
    }

    // With update true the statement changes rows and no result set is returned (null).
    public ResultSet query(String sql, boolean update) throws SQLException
    {
        if (!update) {
            return query(sql);
        }
        execute(sql);
        return null;
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        return query(sql);
    }

    public ResultSet executeQuery(PreparedStatement ps) throws SQLException
    {
        return ps.executeQuery();
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException
    {
        return ps.executeUpdate();
    }

    public boolean execute(String sql) throws SQLException
    {
        try (Statement st = getConnection().createStatement()) {
            return st.execute(sql);
        }
    }

    public void executeTheStatement(String sql) throws SQLException
    {
        execute(sql);
    }

    public PreparedStatement getPreparedStatement(String sql) throws NmsStorageException, UserTransactionException, SQLException
    {
        if (sql == null) {
            // the store refuses a missing statement as a storage error (the driver would fail on it unchecked)
            throw new NmsStorageException("no statement to prepare");
        }
        return getConnection().prepareStatement(sql);
    }

    public int getPreparedStatementID(String sql)
    {
        return getConnectionPool().getPreparedStatementID(sql);
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id)
    {
        try {
            return getConnectionPool().fetchPreparedStatement(id);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot prepare statement " + id, e);
        }
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper)
    {
        getConnectionPool().returnPreparedStatement(wrapper);
    }
}
