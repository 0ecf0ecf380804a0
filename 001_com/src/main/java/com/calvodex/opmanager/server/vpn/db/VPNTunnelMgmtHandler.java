/*
 * Reads the most recent VPN tunnel counters for one device and groups them by tunnel.
 * getVPNTunnelDetails asks ReportUtil for the probe's raw statistics table of the day.
 * getInstanceAndData joins PolledData, that table and InstanceData for the device's agent name,
 * and builds one map per tunnel instance holding each counter's value along with the tunnel name.
 */
package com.calvodex.opmanager.server.vpn.db;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VPNTunnelMgmtHandler {
	private Map<String, String> monitorAssociatedDevices=new ConcurrentHashMap<String, String>();
	
	private static VPNTunnelMgmtHandler vpnTunnelMgmtHandler = null;
	
	private VPNTunnelMgmtHandler() {}
	
	public static VPNTunnelMgmtHandler getInstance()
	{
		if(vpnTunnelMgmtHandler==null)
		{
			vpnTunnelMgmtHandler=new VPNTunnelMgmtHandler();
		}
		return vpnTunnelMgmtHandler;
	}
	
	public List<Map<String,String>> getVPNTunnelDetails(OpManagerObject opmObject,APIUtil apiUtil)
	{
		String statsTableName = ReportUtil.getInstance().getTodayRawTableName(opmObject.getProbeID());
		Map<String, Map<String, String>> returnMap = getInstanceAndData(opmObject.getName(),statsTableName);
		// The result is one map per tunnel, in unspecified HashMap order; it is an empty list when
		// no rows match or the query fails.
		return new ArrayList<Map<String,String>>(returnMap.values());
		
	}
	
	private  Map<String,  Map<String,String>> getInstanceAndData(String deviceName,String statsTableName)
	{
		Map<String, Map<String,String>> lastValues = new HashMap<String, Map<String,String>>();
        ResultSet statsDataValuesRS = null;
        PreparedStatement ps = null;
       try
        {
            // The table name is concatenated because it changes with probe and day, while the
            // device name is bound as a parameter. TTIME>=LASTTIMEVALUE keeps only rows at or
            // after the last recorded poll time, for the six tunnel counters listed.
            String query = "SELECT PolledData.NAME, insdata.VALUE , A.VAL FROM PolledData INNER JOIN "+ statsTableName +" A ON A.POLLID=PolledData.ID  INNER JOIN InstanceData insdata on A.INSTANCE=insdata.instance and A.POLLID = insdata.pollid  WHERE A.TTIME>=PolledData.LASTTIMEVALUE  and PolledData.NAME IN ('VPNTunnelInOctet','VPNTunnelOutOctet','VPNTunnelInPackets','VPNTunnelOutPackets','VPNTunnelInDropPackets','VPNTunnelOutDropPackets') and PolledData.AGENT=?";
            
            final ArrayList psStmtValues = new ArrayList();
            final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            psStmtValues.add(deviceName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            TopoDBUtil.getInstance();
            statsDataValuesRS = TopoDBUtil.getResultSet(ps, query, psStmtValues, psStmtValTypes);
            while (statsDataValuesRS.next())
            {
              // Appending "" turns a null column into the text "null" instead of null.
              String monitorName = (statsDataValuesRS.getObject(1))+"";
              String instanceName = (statsDataValuesRS.getObject(2))+"";
              String monitorValue = (statsDataValuesRS.getObject(3))+"";
              // Rows are grouped by instance; if two rows carry the same counter for one tunnel,
              // the row read later overwrites the earlier value.
              Map<String, String> instanceData = lastValues.get(instanceName);
              if (instanceData == null) {
            	  instanceData = new HashMap<String, String>();
            	  instanceData.put("vpnTunnelName",instanceName);
            	  lastValues.put(instanceName, instanceData);
              }
              instanceData.put(monitorName,monitorValue);
            }
        }
        catch (final Exception e)
        {
            // After a failure, the rows read so far are still returned.
            e.printStackTrace();
        }
        finally
        {
            // Both handles are closed whether or not the query succeeded.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(statsDataValuesRS, ps);
        }
       return lastValues;
	}
}
