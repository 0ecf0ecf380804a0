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

    /** Whether the user is mapped to the customer in UsertoCustomerMap (a mapped customer -1: to every customer). */
    public boolean isAuthorizedUser(Long userId, long customerId) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CUSTOMERID from UsertoCustomerMap where USERID=? and CUSTOMERID in (-1, ?)")) {
            ps.setLong(1, userId == null ? -1L : userId);
            ps.setLong(2, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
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

    /** Whether every device (managed object name) is polled by that probe of that customer. */
    public boolean isSameCustomer(ArrayList devices, Long customerId, Long probeId) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select count(*) from ManagedObject mo INNER JOIN CustomerToRegionalServerMap crm ON mo.PROBEID=crm.REGIONALSERVERID where mo.NAME=? and crm.CUSTOMERID=? and crm.REGIONALSERVERID=?")) {
            for (Object device : devices) {
                ps.setString(1, String.valueOf(device));
                ps.setLong(2, customerId);
                ps.setLong(3, probeId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getInt(1) == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gives the object (e.g. a rack or floor, by its full name) to that probe of the customer; isProbeObject
     * "true" when the name is already the object's name on the probe.
     */
    public void updateSelectedCustomer(String name, Long customerId, Long probeId, String isProbeObject) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("update ManagedObject set PROBEID=? where (NAME=? or NAME like ?) and ? in (select REGIONALSERVERID from CustomerToRegionalServerMap where CUSTOMERID=?)")) {
            ps.setLong(1, probeId);
            ps.setString(2, name);
            ps.setString(3, "true".equals(isProbeObject) ? name : name + ".%");
            ps.setLong(4, probeId);
            ps.setLong(5, customerId);
            ps.executeUpdate();
        }
    }

    /** The probes (IDs, comma separated) of the customers the user is mapped to (UserToCustomerMap). */
    public String getProbeListForUser(Long userId) throws SQLException {
        StringBuilder probes = new StringBuilder();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select distinct crm.REGIONALSERVERID from UserToCustomerMap ucm INNER JOIN CustomerToRegionalServerMap crm ON crm.CUSTOMERID=ucm.CUSTOMERID where ucm.USERID=? order by 1")) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    probes.append(probes.length() == 0 ? "" : ",").append(rs.getLong(1));
                }
            }
        }
        return probes.toString();
    }
}
