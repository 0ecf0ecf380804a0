/*
 * Backs cross-server synchronisation and diagnostics reporting. It checks whether the local
 * outgoing file directory has a backlog, and it deletes or re-sends interfaces by name through the
 * topology API. It also stores one serialized diagnostics map per region in the
 * EEDiagnosticsReport table. addOrUpdateRow writes a report by turning the map into a
 * Java-serialized byte stream, and getReportData reads it back by pulling out the stream, copying
 * it into a byte array and deserializing it through getObjectData. getProbeList joins the regional
 * server table to the report table and builds one summary map per probe for display. The only
 * shared state is the lazily created singleton.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.DataSyncHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EEDataSyncUtil {

    /**
     * Single shared instance, created on the first getInstance call and guarded by that
     * synchronized accessor.
     */
    private static EEDataSyncUtil handler = null;
    private static final String TABLE_NAME = "EEDiagnosticsReport";

    private EEDataSyncUtil()
    {
    }

    public synchronized static EEDataSyncUtil getInstance()
    {
        // Creates the instance on the first call and returns the same one afterwards; the method
        // is synchronized so two first callers cannot each build their own.
        return handler = handler == null ? new EEDataSyncUtil() : handler;
    }

    public boolean hasPendingFiles() {
        try {
            // A central server checks its buffer directory; any other server checks its
            // high-priority communication directory.
            String dir = NmsUtil.isCentral ? "buffer" : "communication"+File.separator+"highpriority";
            String communicationDir = FileHandler.getFilePath(dir);
            FileHandler fileHandler = new FileHandler(communicationDir);
            String[] files = fileHandler.list();
            // Only more than ten queued files counts as a backlog, so exactly ten still returns
            // false; any failure, such as an unreadable directory, is logged and also yields
            // false.
            return files.length > 10;
        } catch (Exception ex) {

            OpManagerLogger.DISTERR.fail("Error occurred : ", ex);

        }
        return false;
    }

    public void deleteInterface(String interfaceName)
    {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // Lookup is by the object's unique name; a name with no match is ignored without
            // logging.
            ManagedObject interfaceToDelete = topoAPI.getByName(interfaceName);
            // The found object is cast to SnmpInterface before the delete call, so an object of
            // another type throws here and is logged without being deleted.
            if(interfaceToDelete != null)
            {
                ((SnmpInterface) interfaceToDelete).getParentNode();

                topoAPI.deleteObject(interfaceToDelete, false, false);
                SnmpInterface interfaceToBeDeleted = (SnmpInterface) interfaceToDelete;
                OpManagerLogger.DISTOUT.log( "Interface Deleted: Interface Name: "+interfaceToDelete.getName()+", Display Name: "+interfaceToDelete.getDisplayName(),1);


            }
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Error occurred : ", ex);
        }
    }

    public void sendInterfaces(List<String> interfacesName) {
        try 
        {
            // Only names that resolve to an existing object are collected; unknown names are
            // dropped and the rest are handed to DataSyncHandler in one batch, even when that
            // batch is empty.
            List interfaceList = new ArrayList<>();

            for(String interfaceName : interfacesName)
            {
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                ManagedObject interfaceToBeSend = topoAPI.getByName(interfaceName);

                if(interfaceToBeSend != null)
                {
                    interfaceList.add(interfaceToBeSend);
                }

            }
            DataSyncHandler.getInstance().syncInterface(interfaceList);
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Error occurred : ", ex);
        }
    }

    /**
     * Keeps one row per RegionID: the first matching row is overwritten with the new status, the
     * current time and the serialized data, and otherwise a new row is inserted. Returns true on
     * success and false after logging any failure, including a data map that cannot be serialized.
     */
    public boolean addOrUpdateRow(String regionID, String status, Map data){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
            sq.addSelectColumn(new Column(TABLE_NAME, "*"));
            sq.setCriteria(new Criteria(new Column(TABLE_NAME,"RegionID"),regionID,0));
            DataObject dataObj = DataAccess.get(sq);
            if(!dataObj.isEmpty())
            {
                Row row = dataObj.getFirstRow(TABLE_NAME);
                row.set("Status", status);
                row.set("DataCollectedTime", new Timestamp(System.currentTimeMillis()));
                row.set("ReportData",getStream(data));
                dataObj.updateRow(row);
                DataAccess.update(dataObj);
            }
            else{
                    DataObject dObj = DataAccess.constructDataObject();
                    Row row = new Row(TABLE_NAME);
                    row.set("RegionID",regionID);
                    row.set("Status", status);
                    row.set("DataCollectedTime", new Timestamp(System.currentTimeMillis()));
                    row.set("ReportData",getStream(data));
                    dObj.addRow(row);
                    DataAccess.add(dObj);
                }
            return true;
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Enterprise Diagnostics Data :: Failed to insert a row in DB :: ",e);
        }
        return false;
    }

    /**
     * Serializes the object into memory with standard Java serialization and returns a stream over
     * those bytes, which is the form the ReportData column is written in; non-serializable content
     * throws to the caller.
     */
    private InputStream getStream(Object obj) throws Exception{
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(obj);
            oos.flush();
            is = new ByteArrayInputStream(baos.toByteArray());
        }
        return is;
    }

    /**
     * Reads back what addOrUpdateRow stored, using the probe name as the RegionID. No row, an
     * empty stored value or any read error all end in an empty map, so callers never receive null.
     */
    public Map getReportData(String probeName) {
        Map data = new HashMap();
        try {
            SelectQuery selectQ = new SelectQueryImpl(new Table(TABLE_NAME));
            selectQ.addSelectColumn(new Column(TABLE_NAME, "*"));
            Criteria criteria = new Criteria(new Column(TABLE_NAME, "RegionID"), probeName, 0);
            selectQ.setCriteria(criteria);
            DataObject dataObj = DataAccess.get(selectQ);
            if (!dataObj.isEmpty()) {
                InputStream dataStream = (InputStream)dataObj.getFirstValue(TABLE_NAME, "ReportData");
                data = (Map)this.getObjectData(dataStream);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return data == null ? new HashMap() : data;
    }

    /**
     * Deserializes with ITOMObjectInputStream from a fully buffered copy of the stream; returns
     * null when the stream is empty or unreadable or when deserialization fails.
     */
    public Object getObjectData(InputStream dataStream) {
        Object data = null;
        byte[] byteArray = this.readBytesFromStream(dataStream);
        if (byteArray != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                ITOMObjectInputStream ois = new ITOMObjectInputStream(bis);
                data = ois.readObject();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Buffers the whole stream one byte at a time and then copies the boxed bytes into an array.
     * Example: a 3-byte stream gives a 3-element array, while a stream that ends at once gives
     * null rather than an empty array; a read error also gives null.
     */
    private byte[] readBytesFromStream(InputStream is) {
        int c;
        ArrayList<Byte> byteList = new ArrayList<Byte>();
        try {
            while ((c = is.read()) != -1) {
                byteList.add(new Byte((byte)c));
            }
            byte[] bytes = null;
            if (!byteList.isEmpty()) {
                int size = byteList.size();
                bytes = new byte[size];
                for (int i = 0; i < size; ++i) {
                    bytes[i] = byteList.get(i);
                }
            } else {
                return null;
            }
            return bytes;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one map per row of RegionalServerInfo joined to EEDiagnosticsReport on NAME and
     * RegionID, for a probe listing. The data set and connection are closed in finally, each in
     * its own try, so a failure closing one still lets the other close.
     */
    public List getProbeList() {
        DataSet ds = null;
        Connection conn = null;
        ArrayList probeLIst = new ArrayList();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("RegionalServerInfo"));
            selQ.addSelectColumn(new Column("RegionalServerInfo", "*"));
            selQ.addSelectColumn(new Column("EEDiagnosticsReport", "*"));
            selQ.addJoin(new Join("RegionalServerInfo", "EEDiagnosticsReport", new String[]{"NAME"}, new String[]{"RegionID"}, 1));
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selQ, conn);
            while (ds.next()) {
                HashMap<String, Object> probeDetail = new HashMap<String, Object>();
                // Display name, probe ID and up status come from other handlers keyed by the probe
                // name, not from the query.
                String probeName = (String)ds.getValue("NAME");
                probeDetail.put("DisplayName", OpmeeHandler.getInstance().getProbeDisplayName(probeName));
                probeDetail.put("Name", probeName);
                probeDetail.put("ProbeID", OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
                probeDetail.put("Status", DistributedNocUtil.getInstance().isProbeUp((String)ds.getValue("NAME")));
                // Report columns that are null for this row show "-". Data shows only a label and
                // never the stored bytes, which are fetched separately through getReportData.
                probeDetail.put("Time", ds.getValue("DataCollectedTime") == null ? "-" : ds.getValue("DataCollectedTime"));
                probeDetail.put("Description", ds.getValue("Status") == null ? "-" : ds.getValue("Status"));
                probeDetail.put("Data", ds.getValue("ReportData") == null ? "-" : "Download Report");
                probeLIst.add(probeDetail);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {}
        }
        return probeLIst;
    }
}
