package com.me.opmanager.extranet.utils.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Short ways to the host's APIs, registrations and settings.
 */
public class NmsWrapperUtil {

    public static Object getAPI(String name) {
        return NmsUtil.getAPI(name);
    }

    public static TopoAPI getTopoAPI() {
        return (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /** Registers the listener with the topology API; false when that API is not up. */
    public static boolean registerWithTopoAPI(TopoActionListener listener) {
        TopoAPI topoAPI = getTopoAPI();
        if (topoAPI == null) {
            return false;
        }
        topoAPI.addTopoActionListener(listener);
        return true;
    }

    public static SeverityInfo getSeverityInfo() {
        return SeverityInfo.getInstance();
    }

    public static ConnectionPool getConnectionPool() {
        return ConnectionPool.getInstance();
    }

    /** The build number from about.properties; empty when the file does not give one. */
    public static String getBuildNumber() {
        Properties p = new Properties();
        File f = new File(FileConstants.ABOUT_PROPERTIES);
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p.getProperty("BuildNumber", "");
    }
}
