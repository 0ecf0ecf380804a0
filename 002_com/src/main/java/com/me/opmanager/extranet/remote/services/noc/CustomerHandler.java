package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The customers of the MSP central server. Each customer is served by the probes (regional servers)
 * that CustomerToRegionalServerMap maps it to; a managed object belongs to the customer of its probe.
 */
public class CustomerHandler {

    private static CustomerHandler customerHandler = null;

    private CustomerHandler() {
    }

    public static synchronized CustomerHandler getInstance() {
        if (customerHandler == null) {
            customerHandler = new CustomerHandler();
        }
        return customerHandler;
    }

    /**
     * The condition (to be added to a join on the managed object alias) that keeps the objects of
     * probes that serve some customer.
     */
    public String getCustomerFilter(String moAlias) {
        return " AND " + moAlias + ".PROBEID IN (select REGIONALSERVERID from CustomerToRegionalServerMap)";
    }

    /** The same condition for the probes of one customer. */
    public String getCustomerFilter(String moAlias, long customerId) {
        return " AND " + moAlias + ".PROBEID IN (select REGIONALSERVERID from CustomerToRegionalServerMap where CUSTOMERID=" + customerId + ")";
    }

    /**
     * One row per probe of a customer: customerId, customerName, probeId, probeName.
     */
    public List<Properties> getAllCustomersAndProbes() throws SQLException {
        List<Properties> rows = new ArrayList<Properties>();
        PreparedStatement preparedStmt = null;
        ResultSet rs = null;
        try {
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement("select ci.CUSTOMERID, ci.CUSTOMERNAME, rsi.STARTID, rsi.NAME from CustomerInfo ci INNER JOIN CustomerToRegionalServerMap crm ON ci.CUSTOMERID=crm.CUSTOMERID INNER JOIN RegionalServerInfo rsi ON crm.REGIONALSERVERID=rsi.STARTID order by ci.CUSTOMERID");
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                Properties row = new Properties();
                row.setProperty("customerId", String.valueOf(rs.getLong(1)));
                row.setProperty("customerName", rs.getString(2) == null ? "" : rs.getString(2));
                row.setProperty("probeId", String.valueOf(rs.getLong(3)));
                row.setProperty("probeName", rs.getString(4) == null ? "" : rs.getString(4));
                rows.add(row);
            }
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (preparedStmt != null) {
                preparedStmt.close();
            }
        }
        return rows;
    }
}
