package com.adventnet.me.opmanager.server.sms;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * SMS gateway types (SMSGatewayTypes table) and the gateway type of each modem SMS profile
 * (ModemSMSProfile table).
 */
public class SMSUtility
{
    private static SMSUtility smsUtility = null;

    public static synchronized SMSUtility getInstance()
    {
        if (smsUtility == null) {
            smsUtility = new SMSUtility();
        }
        return smsUtility;
    }

    /** The name of the gateway type; "Serial Modem" when the id is not known. */
    public String getGatewayTypeName(int gatewayTypeId)
    {
        String gatewayType = "Serial Modem";
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("SELECT GATEWAYTYPE FROM SMSGatewayTypes WHERE GATEWAYTYPEID = ?");
            try {
                ps.setInt(1, gatewayTypeId);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    gatewayType = rs.getString(1);
                }
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to get the SMS gateway type " + gatewayTypeId + " : " + e);
        }
        return gatewayType;
    }

    /** Profile id (as text) to the gateway type name of each modem SMS profile. */
    public Map<String, String> getSMSProileIdVsGatewayType()
    {
        Map<String, String> map = new HashMap<String, String>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("SELECT ModemSMSProfile.PROFILEID, SMSGatewayTypes.GATEWAYTYPE FROM ModemSMSProfile INNER JOIN SMSGatewayTypes ON ModemSMSProfile.GATEWAYTYPEID = SMSGatewayTypes.GATEWAYTYPEID");
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    map.put(String.valueOf(rs.getLong(1)), rs.getString(2));
                }
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to get the gateway types of the SMS profiles : " + e);
        }
        return map;
    }

    /**
     * Which SMS gateways are switched on: gateway name ("OPMApp", "serialmodem") to "true" or "false".
     * The serial modem is on when its settings are kept in the SMSSettings table (written by
     * OPMSMSManager.modifySMSSettings); no other gateway is kept.
     */
    public Properties getSMSSettingsConfigurations() throws Exception
    {
        Properties prop = new Properties();
        prop.setProperty("OPMApp", "false");
        Connection con = ConnectionPool.getInstance().getConnection();
        PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM SMSSettings");
        try {
            ResultSet rs = ps.executeQuery();
            prop.setProperty("serialmodem", String.valueOf(rs.next() && rs.getInt(1) > 0));
        } finally {
            ps.close();
        }
        return prop;
    }

    /** The in-built SMS gateways: the gateway types of the SMSGatewayTypes table, in id order. */
    public List<String> getInBuiltSMSGateways()
    {
        List<String> gateways = new ArrayList<String>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("SELECT GATEWAYTYPE FROM SMSGatewayTypes ORDER BY GATEWAYTYPEID");
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    gateways.add(rs.getString(1));
                }
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to get the in-built SMS gateways : " + e);
        }
        return gateways;
    }

    public boolean isGatewaySupported(String gateway)
    {
        return getInBuiltSMSGateways().contains(gateway);
    }
}
