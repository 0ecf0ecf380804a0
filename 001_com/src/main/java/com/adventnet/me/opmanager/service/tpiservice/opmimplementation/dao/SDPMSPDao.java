/*
 * Keeps the MSP help-desk mappings in this server's database: the account each customer maps to,
 * the site each of its probes maps to, the ticket settings of a profile and the request raised for
 * each alarm. Reads rebuild model objects from joined rows, grouping them by customer in
 * CUSTOMERID order. Writes either replace a customer's rows by deleting and inserting, or upsert
 * by profile. Connections come from ConnectionPool, and failures are logged to the
 * tpiservice.sdp.err logger and rethrown as TPIException with an SDP-MSP error code and 7020;
 * updateSDPMSPNPMapping is the one writer that only logs.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPAccount;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPSite;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPCustomer;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPProbe;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPSDPMSPMapping;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MSP help desk's rows in this server: the account a customer is mapped to
 * (SDPMSPCustomerAccountMapping), the site each of its probes is mapped to (SDPMSPProbeSiteMapping),
 * the customer, probe and status names of a ticket profile (OPMSDPMSPLogTicket) and the request
 * raised for an alarm of a profile (SDPMSPRequestMapping).
 */
public class SDPMSPDao
{
    private static SDPMSPDao handle;

    /**
     * Receives every database failure at INFO level before it is wrapped in an exception.
     */
    private static final Logger TPILOGERR = Logger.getLogger("tpiservice.sdp.err");

    /**
     * Same double-checked lazy creation as SDPDao.getInstance: the inner null test under the lock
     * keeps racing threads from creating two instances.
     */
    public static SDPMSPDao getInstance() {
        if (SDPMSPDao.handle == null) {
            synchronized (SDPMSPDao.class) {
                SDPMSPDao.handle = ((SDPMSPDao.handle == null) ? new SDPMSPDao() : SDPMSPDao.handle);
            }
        }
        return SDPMSPDao.handle;
    }

    /**
     * Logs the cause and builds the exception without throwing it; callers write throw
     * dbError(...), so the compiler sees that branch end. The key selects the message text from
     * SDP_MSP_ERROR_CODES.
     */
    private TPIException dbError(String key, Exception e) {
        TPILOGERR.log(Level.INFO, "SDP-MSP mapping table access failed : " + e);
        return new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES.get(key), 7020);
    }

    /** The mapped customers with their mapped probes. */
    public List<OPMMSPCustomer> getMappedCustomerAndProbe() throws TPIException {
        // A LinkedHashMap keeps customers in the query's CUSTOMERID order and lets later rows for
        // the same customer find the object already built.
        Map<Long, OPMMSPCustomer> customers = new LinkedHashMap<Long, OPMMSPCustomer>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // The LEFT JOIN keeps a mapped customer that has no probe mapping: such a customer
            // comes back once, with a NULL PROBEID.
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT a.CUSTOMERID, p.PROBEID, p.SITENAME FROM SDPMSPCustomerAccountMapping a LEFT JOIN SDPMSPProbeSiteMapping p ON a.CUSTOMERID = p.CUSTOMERID ORDER BY a.CUSTOMERID")) {
                while (rs.next()) {
                    long customerId = rs.getLong(1);
                    OPMMSPCustomer customer = customers.get(customerId);
                    if (customer == null) {
                        customer = new OPMMSPCustomer();
                        customer.setCustomerId(customerId);
                        customer.setSites(new ArrayList<OPMMSPProbe>());
                        customers.put(customerId, customer);
                    }
                    long probeId = rs.getLong(2);
                    // getLong returns 0 for SQL NULL, so wasNull is what tells a customer with no
                    // probes apart from a real probe. For example, rows (5, 11), (5, 12), (7,
                    // NULL) give customer 5 with probes 11 and 12, and customer 7 with an empty
                    // list.
                    if (!rs.wasNull()) {
                        customer.getSites().add(new OPMMSPProbe(probeId));
                    }
                }
            }
        } catch (Exception e) {
            throw dbError("cutomermap_fetch_failed", e);
        }
        // Copies the values into a plain list, keeping customer order.
        return new ArrayList<OPMMSPCustomer>(customers.values());
    }

    /**
     * Builds one mapping per customer: the account is read from the customer's first row, and each
     * row with a non-null probe adds a probe-to-site entry.
     */
    public List<OPMMSPSDPMSPMapping> getCustomerMappingsFromDB() throws TPIException {
        Map<Long, OPMMSPSDPMSPMapping> mappings = new LinkedHashMap<Long, OPMMSPSDPMSPMapping>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT a.CUSTOMERID, a.ACCOUNTID, a.ACCOUNTNAME, p.PROBEID, p.SITEID, p.SITENAME FROM SDPMSPCustomerAccountMapping a LEFT JOIN SDPMSPProbeSiteMapping p ON a.CUSTOMERID = p.CUSTOMERID ORDER BY a.CUSTOMERID")) {
                while (rs.next()) {
                    long customerId = rs.getLong(1);
                    OPMMSPSDPMSPMapping mapping = mappings.get(customerId);
                    if (mapping == null) {
                        mapping = new OPMMSPSDPMSPMapping();
                        OPMMSPCustomer customer = new OPMMSPCustomer();
                        customer.setCustomerId(customerId);
                        SDPMSPAccount account = new SDPMSPAccount();
                        // The account columns repeat on every joined row of a customer, so reading
                        // them once, when the mapping is created, is enough.
                        account.setAccountId(rs.getLong(2));
                        account.setAccountName(rs.getString(3));
                        mapping.setCustomer(customer);
                        mapping.setAccount(account);
                        // A HashMap keyed by OPMMSPProbe; if two rows give keys that are equal
                        // under its equals, the later site replaces the earlier one.
                        mapping.setProbeSiteMap(new HashMap<OPMMSPProbe, SDPMSPSite>());
                        mappings.put(customerId, mapping);
                    }
                    long probeId = rs.getLong(4);
                    // As in getMappedCustomerAndProbe, a NULL PROBEID marks a customer with no
                    // sites, so no entry is added for it.
                    if (!rs.wasNull()) {
                        mapping.getProbeSiteMap().put(new OPMMSPProbe(probeId), new SDPMSPSite(rs.getLong(5), rs.getString(6)));
                    }
                }
            }
        } catch (Exception e) {
            throw dbError("mapping_fetch_failure", e);
        }
        return new ArrayList<OPMMSPSDPMSPMapping>(mappings.values());
    }

    /** Replaces the account and probe-site mappings of each customer in the list. */
    public void updateMappingsInDB(List<OPMMSPSDPMSPMapping> mappingList) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement delAccount = con.prepareStatement("DELETE FROM SDPMSPCustomerAccountMapping WHERE CUSTOMERID = ?");
                 PreparedStatement delSites = con.prepareStatement("DELETE FROM SDPMSPProbeSiteMapping WHERE CUSTOMERID = ?");
                 PreparedStatement addAccount = con.prepareStatement("INSERT INTO SDPMSPCustomerAccountMapping (CUSTOMERID, ACCOUNTID, ACCOUNTNAME) VALUES (?, ?, ?)");
                 PreparedStatement addSite = con.prepareStatement("INSERT INTO SDPMSPProbeSiteMapping (CUSTOMERID, PROBEID, SITEID, SITENAME) VALUES (?, ?, ?, ?)")) {
                for (OPMMSPSDPMSPMapping mapping : mappingList) {
                    long customerId = mapping.getCustomer().getCustomerId();
                    // Deleting before inserting stops the inserts below from adding a second
                    // account row, or duplicate site rows, next to the customer's old ones.
                    delAccount.setLong(1, customerId);
                    delAccount.executeUpdate();
                    delSites.setLong(1, customerId);
                    delSites.executeUpdate();
                    addAccount.setLong(1, customerId);
                    addAccount.setLong(2, mapping.getAccount().getAccountId());
                    addAccount.setString(3, mapping.getAccount().getAccountName());
                    addAccount.executeUpdate();
                    // A null probe-site map leaves the customer with an account row and no site
                    // rows; it is not treated as an error.
                    if (mapping.getProbeSiteMap() != null) {
                        for (Map.Entry<OPMMSPProbe, SDPMSPSite> entry : mapping.getProbeSiteMap().entrySet()) {
                            addSite.setLong(1, customerId);
                            // PROBEID is filled from the probe key's getSiteId value, and SITEID
                            // from the site's own id.
                            addSite.setLong(2, entry.getKey().getSiteId());
                            addSite.setLong(3, entry.getValue().getSiteId());
                            addSite.setString(4, entry.getValue().getSiteName());
                            addSite.executeUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw dbError("mapping_update_failure", e);
        }
    }

    /**
     * Clears both mapping tables for every customer. Site rows go first, so no site row is ever
     * left without its customer's account row between the two statements.
     */
    public void removeCustomerAccountMapping() throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement()) {
                st.executeUpdate("DELETE FROM SDPMSPProbeSiteMapping");
                st.executeUpdate("DELETE FROM SDPMSPCustomerAccountMapping");
            }
        } catch (Exception e) {
            throw dbError("mapping_update_failure", e);
        }
    }

    /** accountId and accountName of the customer's account; empty when not mapped. */
    public Properties getMappedAccountForCustomer(long customerId) throws TPIException {
        // accountId is returned as decimal text, so 100 becomes "100". A NULL ACCOUNTNAME would
        // make Properties.setProperty throw, and that is reported through dbError as a fetch
        // failure.
        Properties props = new Properties();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT ACCOUNTID, ACCOUNTNAME FROM SDPMSPCustomerAccountMapping WHERE CUSTOMERID = ?")) {
                ps.setLong(1, customerId);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    props.setProperty("accountId", String.valueOf(rs.getLong(1)));
                    props.setProperty("accountName", rs.getString(2));
                }
            }
        } catch (Exception e) {
            throw dbError("mapping_fetch_failure", e);
        }
        return props;
    }

    /** siteId and siteName of the probe's site; empty when not mapped. */
    public Properties getMappedSiteForProbe(long customerId, long probeId) throws TPIException {
        Properties props = new Properties();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // Both customer and probe must match, so the same probe id under another customer has
            // its own mapping.
            try (PreparedStatement ps = con.prepareStatement("SELECT SITEID, SITENAME FROM SDPMSPProbeSiteMapping WHERE CUSTOMERID = ? AND PROBEID = ?")) {
                ps.setLong(1, customerId);
                ps.setLong(2, probeId);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    props.setProperty("siteId", String.valueOf(rs.getLong(1)));
                    props.setProperty("siteName", rs.getString(2));
                }
            }
        } catch (Exception e) {
            throw dbError("mapping_fetch_failure", e);
        }
        return props;
    }

    /** Stores the customer, probe and status names of the ticket profile of the row's PROFILEID. */
    public void updateSDPMSPNPMapping(Map<String, String> propsMap, Row profileIdRow) {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO OPMSDPMSPLogTicket (PROFILEID, CUSTOMERID, PROBEID, OPENSTATUSNAME, CLOSESTATUSNAME) VALUES (?, ?, ?, ?, ?) ON CONFLICT (PROFILEID) DO UPDATE SET CUSTOMERID = EXCLUDED.CUSTOMERID, PROBEID = EXCLUDED.PROBEID, OPENSTATUSNAME = EXCLUDED.OPENSTATUSNAME, CLOSESTATUSNAME = EXCLUDED.CLOSESTATUSNAME")) {
                // The row's PROFILEID value is turned to text and then parsed, so a Long 42 and a
                // String "42" are both stored as 42.
                ps.setLong(1, Long.parseLong(String.valueOf(profileIdRow.get("PROFILEID"))));
                ps.setLong(2, Long.parseLong(propsMap.get("customerId")));
                ps.setLong(3, Long.parseLong(propsMap.get("probeId")));
                ps.setString(4, propsMap.get("openStatusName"));
                ps.setString(5, propsMap.get("closeStatusName"));
                ps.executeUpdate();
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to store the SDP-MSP mapping of the profile : " + e);
        }
    }

    /** customerId, probeId, openStatusName and closeStatusName of a ticket profile; empty when none. */
    public Properties getMappedCustomerForProfile(long profileId) throws TPIException {
        Properties props = new Properties();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT CUSTOMERID, PROBEID, OPENSTATUSNAME, CLOSESTATUSNAME FROM OPMSDPMSPLogTicket WHERE PROFILEID = ?")) {
                ps.setLong(1, profileId);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // A NULL CUSTOMERID or PROBEID reads as 0 and is returned as "0", because
                    // getLong maps SQL NULL to zero.
                    props.setProperty("customerId", String.valueOf(rs.getLong(1)));
                    props.setProperty("probeId", String.valueOf(rs.getLong(2)));
                    // The status names are optional: a NULL column leaves its key out entirely,
                    // because Properties cannot hold a null value, so callers must test for a
                    // missing key.
                    if (rs.getString(3) != null) {
                        props.setProperty("openStatusName", rs.getString(3));
                    }
                    if (rs.getString(4) != null) {
                        props.setProperty("closeStatusName", rs.getString(4));
                    }
                }
            }
        } catch (Exception e) {
            throw dbError("cutomermap_fetch_failed", e);
        }
        return props;
    }

    /** Takes the current account and site names of the help desk into the mappings. */
    public void reUpdateAccountNames(TPIModelList<SDPMSPAccount> accounts) throws TPIException {
        // Updates by account id and site id rather than by customer, so every mapping that points
        // at a renamed account or site takes the new name; ids with no mapping update zero rows.
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement account = con.prepareStatement("UPDATE SDPMSPCustomerAccountMapping SET ACCOUNTNAME = ? WHERE ACCOUNTID = ?");
                 PreparedStatement site = con.prepareStatement("UPDATE SDPMSPProbeSiteMapping SET SITENAME = ? WHERE SITEID = ?")) {
                for (SDPMSPAccount acc : accounts) {
                    account.setString(1, acc.getAccountName());
                    account.setLong(2, acc.getAccountId());
                    account.executeUpdate();
                    // An account with a null site list has only its own name updated.
                    if (acc.getSiteList() != null) {
                        for (SDPMSPSite s : acc.getSiteList()) {
                            site.setString(1, s.getSiteName());
                            site.setLong(2, s.getSiteId());
                            site.executeUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw dbError("mapping_update_failure", e);
        }
    }

    public String getAccountNameFromId(long accountId) throws TPIException {
        return getName("SELECT ACCOUNTNAME FROM SDPMSPCustomerAccountMapping WHERE ACCOUNTID = ?", accountId);
    }

    public String getSiteNameFromId(long siteId) throws TPIException {
        return getName("SELECT SITENAME FROM SDPMSPProbeSiteMapping WHERE SITEID = ?", siteId);
    }

    /**
     * Shared single-id lookup: the query must have exactly one placeholder and return the name as
     * its first column. No matching row gives null, and if several rows share the id, the first
     * one the database returns is used.
     */
    private String getName(String query, long id) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setLong(1, id);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            throw dbError("mapping_fetch_failure", e);
        }
    }

    /** The request raised for the alarm (entity, time) of the profile; 0 when none. */
    public long getRequestId(String entity, long time, long profileId) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // An alarm is matched on entity, time and profile together, so the same alarm under
            // two profiles keeps separate requests.
            try (PreparedStatement ps = con.prepareStatement("SELECT REQUESTID FROM SDPMSPRequestMapping WHERE ENTITY = ? AND TIME = ? AND PROFILEID = ?")) {
                ps.setString(1, entity);
                ps.setLong(2, time);
                ps.setLong(3, profileId);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Exception e) {
            throw dbError("mapping_fetch_failure", e);
        }
    }

    /**
     * Inserts without checking for an existing row, so storing the same alarm twice leaves
     * getRequestId with whichever match comes first. A null requestId fails on unboxing and is
     * reported as an update failure.
     */
    public void addRequestDetailsTODB(Long requestId, String entity, long time, long profileId) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO SDPMSPRequestMapping (REQUESTID, ENTITY, TIME, PROFILEID) VALUES (?, ?, ?, ?)")) {
                ps.setLong(1, requestId);
                ps.setString(2, entity);
                ps.setLong(3, time);
                ps.setLong(4, profileId);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw dbError("mapping_update_failure", e);
        }
    }

    /**
     * Removes every alarm mapping that names this request, whatever entity or profile it was
     * stored under.
     */
    public void removeExistingRequestIDMapping(long requestId) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM SDPMSPRequestMapping WHERE REQUESTID = ?")) {
                ps.setLong(1, requestId);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw dbError("mapping_update_failure", e);
        }
    }
}
