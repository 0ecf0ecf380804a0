/*
 * Applies the wireless access point licence. It counts objects in four access point categories,
 * compares usage with the licensed figure, decides whether an action in the access point
 * management UI is permitted, and can unmanage every controller and access point. Licence figures
 * come from LicenseFrameWorkAPI for module id 16, and edition flags come from NmsUtil and
 * LicenseUtil. Apart from its lazily created shared instance the class keeps no state, and each
 * database method catches its own exceptions and returns a fallback instead of throwing.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WLCLicenseUtil {

    public static final String WLC_COMPONENT = "WirelessMonitoring";
    public static final String AP_OBJECT = "APOBJECT";
    public static final String WLC_OBJECT = "WLCOBJECT";
    public static final String UPDATE_ACTION = "UPDATE_ACTION";
    public static final String ADD_ACTION = "ADD_ACTION";
    public static final String ADVANCE_MONITORING_ACTION = "ADVANCE_MONITORING";
    public static final String WLC_PROPERTY = "NumberOfAccessPoints";

    private static WLCLicenseUtil licenseUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one shared instance.
     */
    public static synchronized WLCLicenseUtil getInstance() {
        if (licenseUtil == null) {
            licenseUtil = new WLCLicenseUtil();
        }
        return licenseUtil;
    }

    /**
     *Gets the currently available AP's count in the application
     */
    public Integer getAvailableAPsCount() {

        // Stays -1 when the query fails or returns no row, so -1 means failure rather than zero
        // devices.
        int wlcAPsCount = -1;
        ResultSet rs = null;
        PreparedStatement ps = null;
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        // Counts objects in the four listed categories that are managed, or unmanaged with STATE
        // 5. The LEFT JOIN keeps objects that have no ApDetails row. getQuesCommasforPS supplies
        // the placeholders and addPsValueTypeForList binds values for the same category list.
        String query = "SELECT count(oo.NAME) FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME "
                + "LEFT JOIN ApDetails ap on oo.NAME=ap.NAME WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) AND oo.CATEGORY IN ("+TopoDBUtil.getInstance().getQuesCommasforPS("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway")+")";

        try {
            TopoDBUtil.getInstance().addPsValueTypeForList("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway", psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            if (rs.next()) {
                wlcAPsCount = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return wlcAPsCount;
    }

    /**
     *Checks whether the wireless access point count in the license is exceeded
     */
    public boolean isWLCAccessPointsExceeded() {
        return isWLCAccessPointsExceeded(0);
    }

    /**
     *Checks whether the number of access points in use, less the deleted ones, is more than the licensed access point count
     */
    public boolean isWLCAccessPointsExceeded(int deletedDevice) {

        // Evaluation users and the RMM edition skip every check and are never over the limit.
        if (!LicenseUtil.isEvaluationUserNew() && !NmsUtil.isRMMEdition) {
            int countInDB = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(16);

            // In the free edition any non-zero countInDB counts as exceeded, whatever the licence
            // says.
            if (NmsUtil.IsFreeEdition()) {
                if (countInDB == 0) {   // no one exceeds
                    return false;
                }
                return true;
            }
            int countInLicense = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(16);

            OpManagerLogger.printLog(4, "[Wireless Monitoring] NumberOfAccessPoints count exceeded. countInDB=" + countInDB + "  countInLicense=" + countInLicense);
            // Devices about to be deleted are subtracted before comparing. For example, countInDB
            // 110, deletedDevice 10 and countInLicense 100 give 100 <= 100, so the limit is not
            // exceeded. A licence of -1 passes only while countInDB is 0.
            if ((countInDB == 0 && countInLicense == -1) || (countInDB - deletedDevice) <= countInLicense) {
                return false;
            }
            return true;
        }
        // evaluation and rmm edition -- there should not be any limit
        return false;
    }

    /**
     *Checks whether any of the given devices is a wireless LAN controller
     */
    public boolean isWLCExist(List moList) {
        // Returns true when the first matching row has a non-blank NAME. An empty list, no match
        // or any error, including an element that is not a String, gives false.
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int size = moList.size();
            if (size == 0) {
                return false;
            }
            // Only names whose addDeviceType user property is WirelessLANController match. One
            // placeholder is added per name and the trailing comma is cut, so three names give
            // IN(?,?,?).
            StringBuffer sb = new StringBuffer("SELECT NAME FROM TOPOUSERPROPS WHERE PROPNAME='addDeviceType' AND PROPVAL='WirelessLANController' AND NAME IN(");
            for (int i = 0; i < size; i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length() - 1);
            sb.append(")");

            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for (int i = 0; i < size; i++) {
                // JDBC parameters are 1-based, hence i + 1.
                ps.setString(i + 1, (String) moList.get(i));
            }            
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if (rs.next()) {
                String name = rs.getString("NAME");
                return (name != null && !name.trim().equals(""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }

        return false;

    }

    /**
     *Unmanages the wlc and access point devices
     */
    public void updateWLCDevices() {

        // Controllers are unmanaged on the calling thread and finish before the access point
        // lookup starts.
        List<String> wlcDeviceList = getWLCCategoryDevices();
        if (!wlcDeviceList.isEmpty()) {
            unManageDevices(wlcDeviceList);
        }

        // Access points are unmanaged by a single task on a new pool sized by the
        // accesspoint_discovery scheduler setting. The method returns without waiting for that
        // task to finish.
        final List<String> apDeviceList = getAPCategoryDevices();
        if (!apDeviceList.isEmpty()) {
            ExecutorService executor = null;
            try {
                int threadCount = Scheduler.getNoOfThreadsSpecified("accesspoint_discovery");
                // newFixedThreadPool throws IllegalArgumentException for a thread count of zero or
                // less. That exception is caught below, and the access points then stay managed.
                executor = Executors.newFixedThreadPool(threadCount);
                    Runnable worker = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                unManageDevices(apDeviceList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    executor.execute(worker);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (executor != null) {
                    // shutdown refuses new tasks but lets the submitted one run to completion,
                    // after which the pool's threads end.
                    executor.shutdown();
                }
            }
        }
    }

    /**
     *Gets the list of wireless-lan controller devices
     */
    private List<String> getWLCCategoryDevices() {
        List<String> wlcDeviceList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        // Lists only WirelessLANController objects that also have a WLCObject row. On a query
        // error, the names read so far are returned.
        String query = "SELECT oo.NAME FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME "
                + "INNER JOIN WLCObject wlcobj on oo.NAME=wlcobj.NAME WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) AND oo.CATEGORY=?";

        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, "WirelessLANController");
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                wlcDeviceList.add(rs.getString("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return wlcDeviceList;
    }

    /**
     *Gets the list of Access points devices
     */
    public List<String> getAPCategoryDevices() {
        List<String> wlcDeviceList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        // Uses the same category and managed-state filter as getAvailableAPsCount, but returns the
        // names instead of a count.
        String query = "SELECT oo.NAME FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME "
                + "LEFT JOIN APDetails apdetails on oo.NAME=apdetails.NAME WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) AND oo.CATEGORY IN ("+TopoDBUtil.getInstance().getQuesCommasforPS("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway")+")";

        try {
            TopoDBUtil.getInstance().addPsValueTypeForList("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway", psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            while (rs.next()) {
                wlcDeviceList.add(rs.getString("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return wlcDeviceList;
    }

    /**
     *UnManages the resources
     */
    private void unManageDevices(List<String> moList) {
        // One TopoAPI handle is reused for every name. An exception from any setManaged call ends
        // the loop, so the later names stay managed.
        try {
            TopoAPI tApi = ((TopoAPI) NmsUtil.getAPI("TopoAPI"));
            for (String mo : moList) {
                tApi.setManaged(mo, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *Checks whether the actions in apManagement UI is allowed as per the license.
     */
    public int isActionAllowed(String action, String objectType) {

        // The checks run in a fixed order and the first match wins: RMM gets 0, Lite gets 5800,
        // evaluation gets 0, free gets 5900, and only then is a licensed edition checked. A Lite
        // evaluation user therefore gets 5800.
        if (NmsUtil.isRMMEdition) {
            // rmm edn
            return 0;
        }
        if (NmsUtil.isOPMLiteEdition) {
            return 5800;
        }

        if (LicenseUtil.isEvaluationUserNew()) {
            return 0;
        }

        if (NmsUtil.IsFreeEdition()) {
            return 5900;
        }

        // Only ADVANCE_MONITORING is checked further. It gets 6000 when the WirelessMonitoring
        // module has no properties or no allowed count for module 16. Any other action gets 0 in a
        // licensed edition.
        if (action.equals(ADVANCE_MONITORING_ACTION)) {
            Properties moduleProps = LicenseUtil.getInstance().getModuleProperties(WLC_COMPONENT);
            if (moduleProps == null || moduleProps.isEmpty()) {
                return 6000;
            }
            String totalAPsCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(16);
            if (totalAPsCount == null || totalAPsCount.trim().equals("")) {
                return 6000;
            }
        }

        return 0;
    }
}
