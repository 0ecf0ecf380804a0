/*
 * Reads and writes the database tables behind the ServiceNow integration. These are the mapping of
 * ticket sys_ids to alarm entities (ServiceNowTicketDetails: ID, Entity, Time) and the mapping of
 * devices to ServiceNow assets (TPIASSETSYNC: DeviceName, MoID, ReferenceID). It also reads API
 * keys, add-on props, device names and probe names. Most methods catch every exception, print it,
 * and return a fallback such as "", null, false or an empty list, so callers cannot tell "not
 * found" from "query failed". Settings reads and writes go through the cached TPISettings held by
 * ServiceNowTPIHandler's service.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAsset;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ServiceNowDao
{
    private static ServiceNowDao handle;
    
    static {
        ServiceNowDao.handle = null;
    }
    
    /**
     * Lazily creates the shared instance. Every caller gets a ServiceNowDao with no state of its
     * own, so all instances act the same.
     */
    public static ServiceNowDao getInstance() {
        if (ServiceNowDao.handle == null) {
            synchronized (ServiceNowDao.class) {
                ServiceNowDao.handle = new ServiceNowDao();
            }
        }
        return ServiceNowDao.handle;
    }
    
    /**
     * Deletes every ticket mapping row for the entity. Failures are printed and ignored.
     */
    public static void removeTicketMappingForEntity(final String entity) {
        try {
            DataAccess.delete(new Criteria(new Column("ServiceNowTicketDetails", "Entity"), entity, 0));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void deleteInvalidRequestID(final String ticketSysId) {
        try {
            DataAccess.delete(new Criteria(new Column("ServiceNowTicketDetails", "ID"), ticketSysId, 0));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Drops the ticket's mapping row unless ServiceNowReopenTicket (name matched ignoring case) is
     * set to "true". Boolean.parseBoolean makes any other value, or null, count as false. If the
     * property is not in the settings at all, nothing is deleted.
     */
    public void removeTicket(final ServiceNowRequest request) {
        final TPISettings settings = ServiceNowTPIHandler.getInstance().getService().getTpiSettings();
        final List<TPIProps> propModel = settings.getTpiProps();
        try {
            for (final TPIProps iter : propModel) {
                if (iter.getProperty().equalsIgnoreCase("ServiceNowReopenTicket")) {
                    if (Boolean.parseBoolean(iter.getValue())) {
                        continue;
                    }
                    DataAccess.delete(new Criteria(new Column("ServiceNowTicketDetails", "ID"), request.getSys_id(), 0));
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Upsert keyed on Entity plus Time: an existing row gets its ID replaced, otherwise a new row
     * is inserted. sys_created_on must be a decimal number of the kind stored in Time. A
     * non-numeric value makes Long.valueOf throw, which is printed, and nothing is stored.
     */
    public void addTicketSysIDInDB(final ServiceNowRequest request) {
        try {
            final String entity = request.getAlarmId();
            final String timeString = request.getSys_created_on();
            final Long time = Long.valueOf(timeString);
            final SelectQueryImpl sq = new SelectQueryImpl(new Table("ServiceNowTicketDetails"));
            sq.addSelectColumn(new Column("ServiceNowTicketDetails", "*"));
            sq.setCriteria(new Criteria(new Column("ServiceNowTicketDetails", "Entity"), entity, 0).and(new Criteria(new Column("ServiceNowTicketDetails", "Time"), time, 0)));
            final DataObject obj = DataAccess.get(sq);
            // getRow returns only the first matching row, so only that one is updated if
            // duplicates exist.
            final Row row = obj.getRow("ServiceNowTicketDetails");
            if (row != null) {
                row.set("ID", request.getSys_id());
                obj.updateRow(row);
                DataAccess.update(obj);
            }
            else {
                final DataObject dataObject = DataAccess.constructDataObject();
                final Row newRow = new Row("ServiceNowTicketDetails");
                newRow.set("ID", request.getSys_id());
                newRow.set("Entity", entity);
                newRow.set("Time", time);
                dataObject.addRow(newRow);
                DataAccess.add(dataObject);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears every ticket mapping, with no criteria.
     */
    public void deleteMappedTickets() {
        try {
            final DeleteQuery query = new DeleteQueryImpl("ServiceNowTicketDetails");
            DataAccess.delete(query);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears every asset mapping row in TPIASSETSYNC.
     */
    public void deleteMappedAssets() {
        try {
            final DeleteQuery deleteQuery = new DeleteQueryImpl("TPIASSETSYNC");
            DataAccess.delete(deleteQuery);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Always inserts and never checks for an existing row for the same MoID or name. Failures are
     * printed, not passed to the caller, despite the throws clause.
     */
    public void updateAssetinMappingTable(final String name, final String moid, final String sys_id) throws Exception {
        try {
            final DataObject object = DataAccess.constructDataObject();
            final Row addDevice = new Row("TPIASSETSYNC");
            addDevice.set("DeviceName", name);
            addDevice.set("MoID", moid);
            addDevice.set("ReferenceID", sys_id);
            object.addRow(addDevice);
            DataAccess.add(object);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void deleteAssetinMappingTable(final ServiceNowAsset asset) throws Exception {
        try {
            // A row is removed if either its MoID or its DeviceName matches the asset, so one call
            // can remove mappings of two different devices.
            DataAccess.delete(new Criteria(new Column("TPIASSETSYNC", "MoID"), String.valueOf(asset.getMoid()), 0).or(new Criteria(new Column("TPIASSETSYNC", "DeviceName"), asset.getName(), 0)));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * False both when no row exists and when the query fails.
     */
    public static boolean isAssetMapped(final String moID) throws Exception {
        boolean isMapped = false;
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(new Table("TPIASSETSYNC"));
            sq.addSelectColumn(new Column("TPIASSETSYNC", "*"));
            sq.setCriteria(new Criteria(new Column("TPIASSETSYNC", "MoID"), moID, 0));
            final DataObject obj = DataAccess.get(sq);
            final Row row = obj.getRow("TPIASSETSYNC");
            if (row != null) {
                isMapped = true;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return isMapped;
    }
    
    /**
     * Returns the MoID column, not ReferenceID, of the first row with this DeviceName, or "" when
     * none matches or the query fails.
     */
    public static String getAssetSysIdfromDeviceName(final String name) throws Exception {
        String moID = "";
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(new Table("TPIASSETSYNC"));
            sq.addSelectColumn(new Column("TPIASSETSYNC", "*"));
            sq.setCriteria(new Criteria(new Column("TPIASSETSYNC", "DeviceName"), name, 0));
            final DataObject obj = DataAccess.get(sq);
            final Iterator rows = obj.getRows("TPIASSETSYNC");
            if (rows.hasNext()) {
                final Row row = (Row)rows.next();
                if (row != null) {
                    moID = (String)row.get("MoID");
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return moID;
    }
    
    /**
     * Returns the ReferenceID of the first row for this MoID, or "" when none matches or the query
     * fails.
     */
    public static String getAssetSysIdfromMoid(final String moid) throws Exception {
        String assetSysID = new String();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(new Table("TPIASSETSYNC"));
            sq.addSelectColumn(new Column("TPIASSETSYNC", "*"));
            sq.setCriteria(new Criteria(new Column("TPIASSETSYNC", "MoID"), moid, 0));
            final DataObject obj = DataAccess.get(sq);
            final Iterator rows = obj.getRows("TPIASSETSYNC");
            if (rows.hasNext()) {
                final Row row = (Row)rows.next();
                if (row != null) {
                    assetSysID = (String)row.get("ReferenceID");
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return assetSysID;
    }
    
    /**
     * Collects API key ids whose user has first name "csreporter" or description
     * "NOC_USERDetails", read through the ApiKey, ApiKeyToUserMap and AaaUser join. An error
     * leaves the list empty or partly filled.
     */
    private static ArrayList<Long> getNFACollectorCSRequestorIDs() {
        final ArrayList<Long> apiKeyIDs = new ArrayList<Long>();
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
            sq.addSelectColumn(new Column("ApiKey", "*"));
            sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));
            sq.addSelectColumn(new Column("AaaUser", "*"));
            sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
            sq.addJoin(new Join("ApiKeyToUserMap", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2));
            final Criteria baseCrit = new Criteria(new Column("AaaUser", "FIRST_NAME"), "csreporter", 0);
            sq.setCriteria(baseCrit.or(new Criteria(new Column("AaaUser", "DESCRIPTION"), "NOC_USERDetails", 0)));
            final DataObject obj = DataAccess.get(sq);
            if (obj != null) {
                final Iterator rows = obj.getRows("ApiKey");
                while (rows.hasNext()) {
                    final Row row = (Row)rows.next();
                    apiKeyIDs.add((Long)row.get("APIKEYID"));
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return apiKeyIDs;
    }
    
    /**
     * Collects API key ids for users named "admin_noc", using a raw RelationalAPI connection
     * instead of DataAccess.
     */
    private static ArrayList<Long> getNCMProbeNocUserApiIds() {
        final ArrayList<Long> apiKeyIDs = new ArrayList<Long>();
        Connection conn = null;
        DataSet ds = null;
        final RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
            sq.addSelectColumn(new Column("ApiKey", "APIKEYID"));
            sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
            sq.addJoin(new Join("ApiKeyToUserMap", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2));
            sq.setCriteria(new Criteria(new Column("AaaUser", "FIRST_NAME"), "admin_noc", 0, false));
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while (ds.next()) {
                apiKeyIDs.add(ds.getAsLong("APIKEYID"));
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            // Returns what was read before the error. The finally block still closes the data set
            // and connection on this path.
            return apiKeyIDs;
        }
        finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return apiKeyIDs;
    }
    
    /**
     * Returns the APIKEY of the first ApiKey row left after the skip list is applied, or null if
     * there is none or the read fails. With neither server flag set, no criteria are used and the
     * first key in the table is returned.
     */
    public static String getOpmApiKey() {
        String apikey = null;
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
            sq.addSelectColumn(new Column("ApiKey", "*"));
            ArrayList<Long> apiKeyIdsToSkip = null;
            if (NFAEEUtil.getInstance().isCollectorServer()) {
                apiKeyIdsToSkip = getNFACollectorCSRequestorIDs();
            }
            // When both flags are set, the NCM list replaces the collector list, so only the NCM
            // ids are skipped.
            if (NmsUtil.isNCMEE) {
                apiKeyIdsToSkip = getNCMProbeNocUserApiIds();
            }
            if (apiKeyIdsToSkip != null) {
                sq.setCriteria(new Criteria(new Column("ApiKey", "APIKEYID"), apiKeyIdsToSkip.toArray(), 9));
            }
            final DataObject obj = DataAccess.get(sq);
            final Iterator rows = obj.getRows("ApiKey");
            if (rows.hasNext()) {
                final Row row = (Row)rows.next();
                if (row != null) {
                    apikey = (String)row.get("APIKEY");
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return apikey;
    }
    
    /**
     * Reverse lookup of a ticket sys_id to the alarm entity stored with it. Returns null if the
     * ticket is unknown.
     */
    public static String getEntityOfTicket(final String ticketSysId) {
        String entity = null;
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("ServiceNowTicketDetails"));
            sq.addSelectColumn(new Column("ServiceNowTicketDetails", "*"));
            final Criteria crit = new Criteria(new Column("ServiceNowTicketDetails", "ID"), ticketSysId, 0);
            sq.setCriteria(crit);
            final DataObject obj = DataAccess.get(sq);
            final Iterator rows = obj.getRows("ServiceNowTicketDetails");
            if (rows.hasNext()) {
                final Row row = (Row)rows.next();
                if (row != null) {
                    entity = (String)row.get("Entity");
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return entity;
    }
    
    /**
     * Writes the instance id into the cached settings, saves them through TPIDao, then puts the
     * returned model in the cache so the service holds what was stored.
     */
    public static void updateInstanceIdToOpmDB(final String instanceId) {
        try {
            final TPISettings model = ServiceNowTPIHandler.getInstance().getService().getTpiSettings();
            model.setAppinstanceid(instanceId);
            final TPISettings newModel = TPIDao.getInstance().updateTPIService(model);
            ServiceNowTPIHandler.getInstance().getService().setTpiSettings(newModel);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Finds the device MoID mapped to a ServiceNow asset sys_id, or "" if none.
     */
    public static String getMoIDfromSysid(final String sysid) throws Exception {
        String moid = new String();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(new Table("TPIASSETSYNC"));
            sq.addSelectColumn(new Column("TPIASSETSYNC", "*"));
            final Criteria crit = new Criteria(new Column("TPIASSETSYNC", "ReferenceID"), sysid, 0);
            sq.setCriteria(crit);
            final DataObject obj = DataAccess.get(sq);
            final Row row = obj.getRow("TPIASSETSYNC");
            if (row != null) {
                moid = (String)row.get("MoID");
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return moid;
    }
    
    public static String getDeviceNameforMoid(final String moid) throws Exception {
        String retString = new String();
        // Parsed outside the try, so a non-numeric moid throws NumberFormatException to the caller
        // instead of returning "".
        final Long id = Long.parseLong(moid);
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            final Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), id, 0);
            sq.setCriteria(crit);
            final DataObject obj = DataAccess.get(sq);
            final Row row = obj.getRow("ManagedObject");
            if (row != null) {
                retString = (String)row.get("NAME");
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return retString;
    }
    
    /**
     * Copies ServiceNow asset fields back onto the device named by the "Name" property. Does
     * nothing if Name is missing or empty. ramSize and hardDiskSize must be integer strings, and
     * all props are then set on the object before it is saved. Any failure, including a bad
     * number, becomes a TPIException with code 7030.
     */
    public static void updateDeviceDetails(final Properties props) throws TPIException {
        final TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        try {
            final String deviceName = props.getProperty("Name");
            if (deviceName != null && !deviceName.isEmpty()) {
                final OpManagerObject obj = (OpManagerObject)topoAPI.getByName(deviceName);
                if (props.containsKey("ramSize")) {
                    obj.setRamSize(Integer.parseInt(props.getProperty("ramSize")));
                }
                if (props.containsKey("hardDiskSize")) {
                    obj.setHardDiskSize(Integer.parseInt(props.getProperty("hardDiskSize")));
                }
                obj.setProperties(props);
                topoAPI.updateObject(obj, true, false);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SN_ERROR_CODES.get("asset_revupdate_failed"), Integer.valueOf(7030));
        }
    }
    
    /**
     * Returns the VALUE of the TPIPROPS row for this property as a string. It returns null when no
     * row matches (the null row makes the call throw, and the catch handles it) or when the read
     * fails.
     */
    public static String getAddonPropValue(final String prop) {
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("TPIPROPS"));
            sq.addSelectColumn(new Column("TPIPROPS", "*"));
            final Criteria selCrit = new Criteria(new Column("TPIPROPS", "PROPERTY"), prop, 0);
            sq.setCriteria(selCrit);
            final DataObject obj = DataAccess.get(sq);
            final Row dtRow = obj.getRow("TPIPROPS");
            return dtRow.get("VALUE").toString();
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns the probe name from OpManagerUtil, or "" if the lookup throws.
     */
    public static String getProbeName(final Long probeId) {
        String probeName = "";
        try {
            probeName = OpManagerUtil.getInstance().getProbeName(probeId);
        }
        catch (final Exception e) {
            e.printStackTrace();
            probeName = "";
        }
        return probeName;
    }
}
