package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The client of the shared device template service (its address: server parameter
 * DT_SYNC_SERVER_URL). Templates are fetched in pages after the last record taken (recordID, kept in
 * DeviceTemplateSync): a page is a DeviceTemplates document of DevicePackage elements (as
 * DevicePackageHandler imports them) with the id of its last record (lastRecordID) and whether more
 * follow (hasMore). Each template is added or updated; the counts of a sync are kept by its start time.
 * Fetch status: 0 done, 1 page taken and more follow, 2 sharing refused, 3 wrong address, 4 no
 * connection, 5 key refused.
 */
public class SyncDeviceTemplateUtil {

    private static SyncDeviceTemplateUtil util = null;

    /** The auto sync period: a day. */
    public static long interval = 24L * 60 * 60 * 1000;
    public static long recordID = 0;
    public static int autosyncDtPerReq = 50;
    public static int syncNowDtperReq = 30;
    /** The new (1) and modified (2) template counts of each sync, by its start time. */
    public static Map<Long, Map<Integer, Integer>> dataFetchInfoMap = new HashMap<Long, Map<Integer, Integer>>();

    private SyncDeviceTemplateUtil() {
        DataObject sync = getSyncDataObj();
        if (!sync.isEmpty()) {
            try {
                recordID = ((Number) sync.getFirstValue("DeviceTemplateSync", "RECORDID")).longValue();
            } catch (Exception e) {
                OpManagerLogger.printErr(2, "SyncDeviceTemplateUtil: cannot read the last record", e);
            }
        }
    }

    public static synchronized SyncDeviceTemplateUtil getInstance() {
        if (util == null) {
            util = new SyncDeviceTemplateUtil();
        }
        return util;
    }

    private String getServerURL() {
        String url = NmsUtil.getParameter("DT_SYNC_SERVER_URL");
        return url == null || url.trim().equals("") ? null : url.trim();
    }

    /** Set up when the service's address is configured. */
    public boolean isInit() {
        return getServerURL() != null;
    }

    /** The sync state (DeviceTemplateSync): empty before the first sync. */
    public DataObject getSyncDataObj() {
        try {
            return DataAccess.get("DeviceTemplateSync", (com.adventnet.ds.query.Criteria) null);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "SyncDeviceTemplateUtil: cannot read DeviceTemplateSync", e);
            return DataAccess.constructDataObject();
        }
    }

    /** The hour of the day the auto sync runs (server parameter DT_SYNC_HOUR); -1 for ten minutes after the start. */
    public int getScheduleTimeHour() {
        try {
            return Integer.parseInt(NmsUtil.getParameter("DT_SYNC_HOUR").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Whether the service answers at all. */
    public boolean checkInternetConnectivity() {
        String url = getServerURL();
        if (url == null) {
            return false;
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.getResponseCode();
            con.disconnect();
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SyncDeviceTemplateUtil: the template service " + url + " does not answer: " + e);
            return false;
        }
    }

    /** The address of the page of count templates after the record; null when the service or its key is not set. */
    public String getFormURL(long fromRecordID, String deviceType, int count) {
        String url = getServerURL();
        String key;
        try {
            key = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "sharedDT");
        } catch (Exception e) {
            key = null;
        }
        if (url == null || key == null) {
            return null;
        }
        try {
            return url + (url.indexOf('?') == -1 ? "?" : "&") + "recordID=" + fromRecordID + "&count=" + count + "&key=" + URLEncoder.encode(key, "UTF-8")
                    + (deviceType == null ? "" : "&deviceType=" + URLEncoder.encode(deviceType, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Takes one page of templates (action: 0 auto, 1 sync now, 2 sync all); its status (see above). */
    public int fetchAndUpdateDeviceTemplates(String url, long scheduledTime, int action) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            int code = con.getResponseCode();
            if (code == 401 || code == 403) {
                return 5;
            }
            if (code == 404) {
                return 3;
            }
            if (code == 423) {
                return 2;
            }
            if (code != 200) {
                return 4;
            }
            Document doc;
            try (InputStream in = con.getInputStream()) {
                doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            Element root = doc.getDocumentElement();
            NodeList templates = root.getElementsByTagName("DevicePackage");
            for (int i = 0; i < templates.getLength(); i++) {
                Element template = (Element) templates.item(i);
                boolean isNew = DevicePackageHandler.getInstance().getDeviceTemplateID(template.getAttribute("DEVICETYPE")) == -1;
                DevicePackageHandler.getInstance().importDeviceTemplate(template);
                if (isNew) {
                    SyncDeviceTemplateTask.getInstance().incrementNewDtCounter();
                } else {
                    SyncDeviceTemplateTask.getInstance().incrementModDtCounter();
                }
            }
            if (root.getAttribute("lastRecordID").length() > 0) {
                saveRecordID(Long.parseLong(root.getAttribute("lastRecordID")));
            }
            OpManagerLogger.printLog(2, "SyncDeviceTemplateUtil: " + templates.getLength() + " device templates taken (action " + action + ")");
            return "true".equalsIgnoreCase(root.getAttribute("hasMore")) ? 1 : 0;
        } catch (java.io.IOException e) {
            OpManagerLogger.printLog(2, "SyncDeviceTemplateUtil: cannot reach the template service: " + e);
            return 4;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "SyncDeviceTemplateUtil: cannot read the device templates", e);
            return 3;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void saveRecordID(long lastRecordID) throws Exception {
        recordID = lastRecordID;
        try (PreparedStatement del = ConnectionPool.getInstance().getConnection().prepareStatement("delete from DeviceTemplateSync");
             PreparedStatement ins = ConnectionPool.getInstance().getConnection().prepareStatement("insert into DeviceTemplateSync (RECORDID, LASTSYNCTIME) values (?, ?)")) {
            del.executeUpdate();
            ins.setLong(1, lastRecordID);
            ins.setLong(2, System.currentTimeMillis());
            ins.executeUpdate();
        }
    }

    /** The outcome of the sync started at scheduledTime: the new and modified template counts, or that none changed. */
    public String getSyncResponseMessage(boolean status, long scheduledTime) {
        Map<Integer, Integer> counts = dataFetchInfoMap.get(scheduledTime);
        if (!status) {
            return NmsUtil.GetString("webclient.topo.devicetemplate.SyncStatus.Failed");
        }
        if (counts == null || counts.isEmpty()) {
            return NmsUtil.GetString("webclient.topo.devicetemplate.SyncStatus.uptodate");
        }
        return MessageFormat.format(NmsUtil.GetString("webclient.topo.devicetemplate.SyncStatus.success"), counts.get(1), counts.get(2));
    }
}
