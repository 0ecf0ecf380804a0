/*
 * Reports the smart update's progress from a probe to the central server it belongs to. One shared
 * instance is set up by init with the probe's ID and name, the central's address, the auth key and
 * the proxy settings. sendDataToCentral then wraps the given properties, and optionally a file's
 * bytes, in a DataObject and posts it to the central's communication servlet. Call init before
 * sending, since the URL, the headers and the proxy all come from the copied properties. zipFiles
 * packs a list of files into one flat zip.
 */
package com.me.opmanager.itomee.fw.sum;

import com.adventnet.nms.extranet.comm.SPPCommClient;
import com.adventnet.nms.extranet.comm.SPPCommServlet;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Probe side of the smart update: reports the update status (and the logs of a failed update)
 * to the central server the probe belongs to.
 */
public class RegionalSUMUtil {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first callers share one
     * instance.
     */
    private static RegionalSUMUtil regionalSUMUtil = null;
    /**
     * Starts empty so getLogger works before init runs; each init replaces it as a whole.
     */
    private Properties initProps = new Properties();

    private RegionalSUMUtil() {
    }

    public static synchronized RegionalSUMUtil getInstance() {
        if (regionalSUMUtil == null) {
            regionalSUMUtil = new RegionalSUMUtil();
        }
        return regionalSUMUtil;
    }

    public void init(Properties props) {
        // A fresh copy replaces any earlier settings instead of merging with them. Null values are
        // skipped, and other values are stored as strings because getProperty ignores non-String
        // values.
        initProps = new Properties();
        for (Object key : props.keySet()) {
            Object value = props.get(key);
            if (value != null) {
                initProps.setProperty(key.toString(), value.toString());
            }
        }
    }

    private Logger getLogger() {
        // The default name matches SmartUpdateLogger's logger, so these records reach its files
        // once that logger has been built.
        return Logger.getLogger(initProps.getProperty("loggerName", "opmanager.ee.smartupdate"));
    }

    public boolean sendDataToCentral(Properties toSend) {
        return sendDataToCentral(toSend, false, null, null);
    }

    /**
     * Sends the status properties to central over the probe's link (module PPM_DOWNLOAD, with the
     * probe's ID and name); when isFile is true the file dir/fileName goes with them. Returns true
     * when central took it.
     */
    public boolean sendDataToCentral(Properties toSend, boolean isFile, String dir, String fileName) {
        try {
            Properties props = new Properties();
            if (toSend != null) {
                props.putAll(toSend);
            }
            // Set after putAll, so these override same-named keys in toSend; with no init they are
            // sent as empty strings.
            props.setProperty("probeID", initProps.getProperty("probeID", ""));
            props.setProperty("probeName", initProps.getProperty("probeName", ""));
            DataObject dataObject = new DataObject();
            if (isFile) {
                props.setProperty("fileName", fileName);
                // Reads the whole file into memory; a missing file throws, which is caught below
                // and gives false.
                dataObject.setObjectData(Files.readAllBytes(new File(dir, fileName).toPath()));
            }
            dataObject.setUserProperties(props);
            dataObject.setNotificationType(ModuleRegistrationID.PPM_DOWNLOAD);
            dataObject.setRegionID(initProps.getProperty("probeName"));
            URL url = new URL(initProps.getProperty("centralProtocol", "http"), initProps.getProperty("centralHost"),
                    Integer.parseInt(initProps.getProperty("centralPort")), SPPCommServlet.PATH);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("ProbeName", initProps.getProperty("probeName", ""));
            headers.put("authKey", initProps.getProperty("authKey", ""));
            Proxy proxy = Proxy.NO_PROXY;
            // Only the exact string "true" enables the proxy, compared case-sensitively.
            if ("true".equals(initProps.getProperty("isProxyEnabled"))) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(initProps.getProperty("host"), Integer.parseInt(initProps.getProperty("port"))));
                // Credentials are added only for a non-empty username, and the password defaults
                // to empty; user "u" with password "p" gives "Basic " plus the Base64 of "u:p".
                if (initProps.getProperty("username") != null && !initProps.getProperty("username").equals("")) {
                    String auth = initProps.getProperty("username") + ":" + initProps.getProperty("password", "");
                    headers.put("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
                }
            }
            // True means only that post returned without throwing; any exception from building or
            // posting ends in false.
            SPPCommClient.post(url, proxy, headers, Collections.singletonList(dataObject));
            // Logs the caller's properties, without the probe keys added above.
            getLogger().log(Level.INFO, "Status sent to central {0}", toSend);
            return true;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Unable to send data to central", e);
        }
        return false;
    }

    /**
     * Entries carry only the file name, so two files with the same name in different folders give
     * a duplicate entry, which ZipOutputStream rejects with a ZipException.
     */
    public void zipFiles(List files, String zipFileName) throws Exception {
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFileName));
        try {
            byte[] buf = new byte[8192];
            for (Object name : files) {
                File file = new File(name.toString());
                zout.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                int read;
                while ((read = in.read(buf)) != -1) {
                    zout.write(buf, 0, read);
                }
                in.close();
                zout.closeEntry();
            }
        } finally {
            // The zip file is closed even when reading one of the files fails.
            zout.close();
        }
    }
}
