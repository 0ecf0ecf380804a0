// Stand-in for the host framework's BEFailOverManager: the primary/standby entries of the BEFailOver table (HOSTADDRESS,
// LASTCOUNT: time of the entry, WEBSERVERPORT, WEBPROTOCOL, SERVERROLE PRIMARY|STANDBY), failover switched on by the
// host's internal property NMS_BE_FAILOVER, and requests to the other server's web server.
package com.adventnet.nms.admin;

import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.InternalUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BEFailOverManager
{
    private static final Logger LOG = Logger.getLogger(BEFailOverManager.class.getName());
    private static final long TAKEOVER_WAIT = 10000L;
    private static BEFailOverManager manager = null;

    private BEFailOverManager()
    {
    }

    public static synchronized BEFailOverManager getInstance()
    {
        if (manager == null)
        {
            manager = new BEFailOverManager();
        }
        return manager;
    }

    private Connection con()
    {
        return NmsUtil.relapi.getConnection();
    }

    // This host's entry of an earlier run.
    public void removeStaleBeFailoverEntry()
    {
        try (PreparedStatement ps = con().prepareStatement("delete from BEFailOver where HOSTADDRESS = ? and SERVERROLE = 'STANDBY'"))
        {
            ps.setString(1, FailOverUtil.getLocalHostName());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot remove the stale failover entry", e);
        }
    }

    // Another host's PRIMARY entry (HOST, WEBSERVER_PORT, WEBPROTOCOL), or null.
    Properties getOtherPrimary()
    {
        try (PreparedStatement ps = con().prepareStatement("select HOSTADDRESS, WEBSERVERPORT, WEBPROTOCOL from BEFailOver where SERVERROLE = 'PRIMARY' and HOSTADDRESS <> ?"))
        {
            ps.setString(1, FailOverUtil.getLocalHostName());
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    Properties p = new Properties();
                    p.setProperty("HOST", rs.getString(1));
                    p.setProperty("WEBSERVER_PORT", String.valueOf(rs.getInt(2)));
                    p.setProperty("WEBPROTOCOL", String.valueOf(rs.getString(3)));
                    return p;
                }
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot read the failover entries", e);
        }
        return null;
    }

    public boolean isOpmFos()
    {
        return "true".equals(InternalUtil.getInternalProperty("NMS_BE_FAILOVER"));
    }

    // Primary unless another host holds the primary role.
    public boolean isPrimaryRole()
    {
        return getOtherPrimary() == null;
    }

    // Without failover, another host's primary entry means that server uses this database.
    public String getDbOccupiedInstance()
    {
        if (isOpmFos())
        {
            return null;
        }
        Properties other = getOtherPrimary();
        return other == null ? null : other.getProperty("HOST");
    }

    // The conf files (from the server home) a standby takes from the primary.
    public String[] getBackupDirFiles()
    {
        return new String[] {"conf/serverparameters.conf", "conf/NmsInterfaces.conf"};
    }

    public InputStream sendRequestToRemoteWebServer(String host, String port, String[] params, String method, boolean https) throws Exception
    {
        URL url = new URL((https ? "https" : "http") + "://" + host + ":" + port + "/servlet/FailOverHandler");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream())
        {
            out.write(String.join("&", params).getBytes("UTF-8"));
        }
        return c.getInputStream();
    }

    // The primary's NMS_BE_FAILOVER setting, asked of the primary; "" when it cannot be asked.
    public String getNMSBEFailOverFromPrimaryHost() throws Exception
    {
        Properties primary = getOtherPrimary();
        if (primary == null)
        {
            return "";
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(sendRequestToRemoteWebServer(primary.getProperty("HOST"), primary.getProperty("WEBSERVER_PORT"), new String[] {"operation=getNMSBEFailOver"}, "POST", "https".equalsIgnoreCase(primary.getProperty("WEBPROTOCOL"))))))
        {
            String line = in.readLine();
            return line == null ? "" : line.trim();
        }
    }

    private void writeEntry(String host, int webPort, String protocol, String role) throws Exception
    {
        try (PreparedStatement del = con().prepareStatement("delete from BEFailOver where HOSTADDRESS = ?");
             PreparedStatement ins = con().prepareStatement("insert into BEFailOver (HOSTADDRESS, LASTCOUNT, WEBSERVERPORT, WEBPROTOCOL, SERVERROLE) values (?, ?, ?, ?, ?)"))
        {
            del.setString(1, host);
            del.executeUpdate();
            ins.setString(1, host);
            ins.setLong(2, System.currentTimeMillis());
            ins.setInt(3, webPort);
            ins.setString(4, protocol);
            ins.setString(5, role);
            ins.executeUpdate();
        }
    }

    public void makeDBEntryForPrimary(BEServerData data) throws Exception
    {
        writeEntry(data.getHostAddress(), data.getWebServerPort(), data.getWebProtocol(), "PRIMARY");
    }

    public void registerToPrimaryServer(Properties standbyProps) throws Exception
    {
        writeEntry(standbyProps.getProperty("HOSTNAME"), Integer.parseInt(standbyProps.getProperty("WEBSERVER_PORT", "-1")), standbyProps.getProperty("WEBPROTOCOL"), "STANDBY");
    }

    // The standby waits until no other host holds the primary role.
    public boolean doFailOver(BEServerData data) throws Exception
    {
        while (getOtherPrimary() != null)
        {
            Thread.sleep(TAKEOVER_WAIT);
        }
        return true;
    }

    public void makePrimary(BEServerData data) throws Exception
    {
        makeDBEntryForPrimary(data);
    }
}
