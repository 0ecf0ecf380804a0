// Stand-in for the host framework's FailOverUtil: the role of this server (primary/standby, from the host's
// NmsUtil.primaryRole) and the failover entries of the BEFailOver table.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FailOverUtil
{
    private static final Logger LOG = Logger.getLogger(FailOverUtil.class.getName());

    public static String getServerMode()
    {
        return NmsUtil.primaryRole ? "PRIMARY" : "STANDBY";
    }

    public static boolean isPrimaryOpManagerServer()
    {
        return "PRIMARY".equals(getServerMode());
    }

    public static Statement getDBStatement() throws Exception
    {
        return NmsUtil.relapi.getConnection().createStatement();
    }

    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e)
        {
            return NmsUtil.localHostName;
        }
    }

    // conf/serverparameters.conf, the settings this server was started with.
    public static Properties readServerPropsFile()
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(FileConstants.CONF_DIR + "serverparameters.conf")))
        {
            props.load(in);
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot read server parameters", e);
        }
        return props;
    }

    // The BEFailOver entry of the given role: HOST, WEBSERVER_PORT, WEBPROTOCOL (empty when there is none).
    public static Properties getPrimaryServerDetailsFromDB(String role, Statement stmt)
    {
        Properties props = new Properties();
        try (PreparedStatement ps = stmt.getConnection().prepareStatement("select HOSTADDRESS, WEBSERVERPORT, WEBPROTOCOL from BEFailOver where SERVERROLE = ?"))
        {
            ps.setString(1, role);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    props.setProperty("HOST", rs.getString(1));
                    props.setProperty("WEBSERVER_PORT", String.valueOf(rs.getString(2)));
                    props.setProperty("WEBPROTOCOL", String.valueOf(rs.getString(3)));
                }
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot read failover entry of " + role, e);
        }
        return props;
    }

    // This server's failover details: its role, host, port and protocol, and the peer's entry if any.
    public static Properties getFailoverDetails()
    {
        Properties props = new Properties();
        props.setProperty("SERVERROLE", getServerMode());
        props.setProperty("HOST", getLocalHostName());
        props.setProperty("WEBSERVER_PORT", NmsUtil.getWebServerPort());
        props.setProperty("WEBPROTOCOL", NmsUtil.getProtocolName());
        try (Statement stmt = getDBStatement())
        {
            Properties peer = getPrimaryServerDetailsFromDB(isPrimaryOpManagerServer() ? "STANDBY" : "PRIMARY", stmt);
            for (String key : peer.stringPropertyNames())
            {
                props.setProperty("PEER_" + key, peer.getProperty(key));
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot read failover details", e);
        }
        return props;
    }

    // Without failover, an entry this host left in BEFailOver is stale: remove it.
    public static void checkAndRemoveServerFromDB()
    {
        if (NmsUtil.failOver)
        {
            return;
        }
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("delete from BEFailOver where HOSTADDRESS = ?"))
        {
            ps.setString(1, getLocalHostName());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot remove failover entry", e);
        }
    }

    // Database replication between the failover pair: set by DB_REPLICATION_ENABLED in serverparameters.conf.
    public static boolean getReplicationStatus()
    {
        return "true".equalsIgnoreCase(NmsUtil.getParameter("DB_REPLICATION_ENABLED"));
    }

    // The standby takes the primary's licence file; with one server there is no other copy to take.
    public static void copyLicenseFromPrimary()
    {
        LOG.info("Licence copy from primary requested; this server holds its own licence file");
    }
}
