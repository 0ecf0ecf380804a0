package com.me.opmanager.itomee.fw.sum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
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

    public static final String CENTRAL_STATUS_PATH = "/servlets/ProbeUpgradeStatus";
    private static RegionalSUMUtil regionalSUMUtil = null;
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
        initProps = new Properties();
        for (Object key : props.keySet()) {
            Object value = props.get(key);
            if (value != null) {
                initProps.setProperty(key.toString(), value.toString());
            }
        }
    }

    private Logger getLogger() {
        return Logger.getLogger(initProps.getProperty("loggerName", "opmanager.ee.smartupdate"));
    }

    public boolean sendDataToCentral(Properties toSend) {
        return sendDataToCentral(toSend, false, null, null);
    }

    /**
     * Posts the status properties to central; when isFile is true the file dir/fileName is the body.
     * Returns true when central answered 200.
     */
    public boolean sendDataToCentral(Properties toSend, boolean isFile, String dir, String fileName) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("probeID=").append(URLEncoder.encode(initProps.getProperty("probeID", ""), "UTF-8"));
            query.append("&probeName=").append(URLEncoder.encode(initProps.getProperty("probeName", ""), "UTF-8"));
            query.append("&authKey=").append(URLEncoder.encode(initProps.getProperty("authKey", ""), "UTF-8"));
            if (toSend != null) {
                for (String key : toSend.stringPropertyNames()) {
                    query.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(toSend.getProperty(key), "UTF-8"));
                }
            }
            if (isFile) {
                query.append("&fileName=").append(URLEncoder.encode(fileName, "UTF-8"));
            }
            URL url = new URL(initProps.getProperty("centralProtocol", "http"), initProps.getProperty("centralHost"),
                    Integer.parseInt(initProps.getProperty("centralPort")), CENTRAL_STATUS_PATH + "?" + query);
            if ("true".equals(initProps.getProperty("isProxyEnabled"))) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(initProps.getProperty("host"), Integer.parseInt(initProps.getProperty("port"))));
                conn = (HttpURLConnection) url.openConnection(proxy);
                if (initProps.getProperty("username") != null && !initProps.getProperty("username").equals("")) {
                    String auth = initProps.getProperty("username") + ":" + initProps.getProperty("password", "");
                    conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            if (isFile) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                InputStream in = new FileInputStream(dir + File.separator + fileName);
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }
                in.close();
            }
            out.close();
            int code = conn.getResponseCode();
            getLogger().log(Level.INFO, "Status sent to central {0} : response {1}", new Object[]{toSend, code});
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Unable to send data to central", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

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
            zout.close();
        }
    }
}
