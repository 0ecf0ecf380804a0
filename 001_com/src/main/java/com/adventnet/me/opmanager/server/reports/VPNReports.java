/*
 * Builds the VPN summary report. generateReport sets the fixed column headers and a report-type
 * marker, then calls getVPNSummary. getVPNSummary runs one joined query over tunnel details,
 * devices, polled data mapped to the "VPN Monitors" vendor subcategory, and the latest stats
 * samples. Each result row carries one polled value for one tunnel instance, so rows are folded by
 * device name and then by instance into a seven-slot list, which getVPNPolledData patches with
 * status, traffic and uptime. appendFilterQuery and setValueInPreparedStatement must stay in step:
 * the first may add a join with a placeholder, and the second binds it.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.DevicesDown;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import test.VPNConstants;

public class VPNReports implements ReportDataSource{

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet = new ReportResponse();
		toRet.pageDef = "vpnSummary";

		toRet.headers = new ArrayList<String>(Arrays.asList(NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.topo.actions.deviceinfo.status"), NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),NmsUtil.GetString("webclient.admin.devices.DeviceType"), NmsUtil.GetString("webclient.opm.report.tunnels"),NmsUtil.GetString("NFAWidget.routVia")));
		
		Map additionalData = new HashMap();
		additionalData.put("vpnReportType", "VPNSummaryReport");
		toRet.additionalRespData = additionalData;

		toRet.reportData = getVPNSummary(params);

		return toRet;
	}

	/**
	 * Returns one map per device with name, displayName, statusStr, ipAddress, type, interfaces,
	 * tunnelCount and vpnDetails, where vpnDetails is a list of per-tunnel lists. On any exception
	 * the trace is printed and the list built so far is returned. That list is empty if the
	 * failure came before the final loop.
	 */
	private List getVPNSummary(ReportParams params) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Map> response = new ArrayList();
		try{
			String statsTableName = ReportUtil.getInstance().getTodayRawTableName();
			String statsCriteria = " AND stats.TTIME>=pd.LASTTIMEVALUE ";
			// On MSP central or server role 1, samples come from the current hourly tables and are
			// limited to the last hour. For example, endTime 7,200,000 gives a window of 3,600,000
			// to 7,200,000 ms. Otherwise today's raw table is used, keeping only samples at or
			// after the polled data's LASTTIMEVALUE.
			if(NmsUtil.isMSPCentral || 1 == NmsUtil.getServerRole()){
				long endTime = System.currentTimeMillis();
				long startTime = endTime - (60 * 60 * 1000);
				statsTableName = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
				statsCriteria = " AND stats.TTIME BETWEEN "+startTime+" AND "+endTime+" ";
			}

			// Stats are LEFT JOINed so a tunnel still appears, with NA values, when no sample
			// falls in the window. The filter join is spliced in before WHERE, so its placeholder
			// comes before the subcategory placeholder.
			String query = "SELECT mo.NAME, mo.DISPLAYNAME, mo.STATUS, topo.IPADDRESS, mo.TYPE, IntfDetails.INTFCOUNT, vpn.TUNNELHOSTNAME, vpn.ENCRYPTIONPROTOCOL, vpn.HASHINGPROTOCOL, vpn.INSTANCE, IntfDetails.INTFCOUNT, pd.ID, pd.NAME as PDNAME, stats.VAL as VALUE from VPNTUNNELDETAILS vpn INNER JOIN ManagedObject mo on vpn.DEVICENAME=mo.NAME INNER JOIN TopoObject topo on mo.NAME=topo.NAME INNER JOIN PolledData pd on mo.NAME=pd.AGENT INNER JOIN GRAPHTOPOLLMAP map on pd.ID=map.POLLID INNER JOIN VENDORSUBCATEGORYDETAILS vendor on map.GRAPHID=vendor.GRAPHID LEFT JOIN "+statsTableName+" stats on pd.ID=stats.POLLID AND stats.INSTANCE=vpn.INSTANCE "+statsCriteria+" LEFT JOIN (SELECT IpAddress.PARENTNODE, count(IpAddress.NAME) as INTFCOUNT from IpAddress inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME  group by IpAddress.PARENTNODE) as IntfDetails on IntfDetails.PARENTNODE=mo.NAME "+appendFilterQuery(params, "mo")+" WHERE vendor.SUBCATEGORYNAME=? ";
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			setValueInPreparedStatement(ps,params);
			rs = APIDBUtil.getInstance().getResultSet(ps);
			// Keyed by device name; each value holds the device columns plus a vpnDetails map from
			// tunnel instance to its seven-slot list.
			Map resultMap = new HashMap();
			while (rs.next()){
				Map<String, List> vpnDetails = new HashMap();
				Map fwDevDetails = new HashMap();
				rs.getLong("ID");
				String name = rs.getString("NAME");

				String instance = rs.getString("INSTANCE");

				// A device already seen brings either a new tunnel instance or another polled
				// value for a known instance; both cases update that device's vpnDetails map in
				// place.
				if(resultMap.containsKey(name)){

					fwDevDetails = (Map)resultMap.get(name);
					vpnDetails = (Map)fwDevDetails.get("vpnDetails");

					List vpnList = new ArrayList();
					if(!vpnDetails.containsKey(instance)){
						vpnList.add(0, rs.getString("TUNNELHOSTNAME"));
						String encryption =rs.getString("ENCRYPTIONPROTOCOL");
						if(encryption == null){
							encryption = "NA";
						}
						String hash =rs.getString("HASHINGPROTOCOL");
						if(hash == null){
							hash = "NA";
						}
						vpnList.add(1, encryption);
						vpnList.add(2, hash);
						// Slot layout: 0 tunnel host, 1 encryption, 2 hashing, 3 status (default
						// text from severity code 7), 4 received, 5 transmitted, 6 uptime. NA
						// stays until a matching poll value arrives.
						vpnList.add(3, NmsUtil.GetString(SeverityInfo.getInstance().getName(7)));
						vpnList.add(4, "NA");
						vpnList.add(5, "NA");
						vpnList.add(6, "NA");
						// getLong returns 0 for SQL NULL, so wasNull is what separates a missing
						// stats row from a real zero.
						Long value = rs.getLong("VALUE");
						if(!rs.wasNull()){
							getVPNPolledData(rs.getString("PDNAME"), vpnList, value);
						}
						vpnDetails.put(instance, vpnList);

					}else{
						vpnList = vpnDetails.get(instance);
						//populate polled value
						Long value = rs.getLong("VALUE");
						if(!rs.wasNull()){
							getVPNPolledData(rs.getString("PDNAME"), vpnList, value);
						}
						vpnDetails.put(instance, vpnList);
					}
					resultMap.put(name, fwDevDetails);
				}else{
					// First row for this device, so the device-level columns are taken once from
					// it. interfaces is 0 when the count subquery has no row for the device.
					fwDevDetails.put("name", name);
					fwDevDetails.put("displayName", rs.getString("DISPLAYNAME"));
					fwDevDetails.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt("STATUS"))));
					fwDevDetails.put("ipAddress", rs.getString("IPADDRESS"));
					fwDevDetails.put("type", rs.getString("TYPE"));
					fwDevDetails.put("interfaces", rs.getInt("INTFCOUNT") + "");
					List vpnList = new ArrayList();
					String encryption =rs.getString("ENCRYPTIONPROTOCOL");
					if(encryption == null){
						encryption = "NA";
					}
					String hash =rs.getString("HASHINGPROTOCOL");
					if(hash == null){
						hash = "NA";
					}
					vpnList.add(0, rs.getString("TUNNELHOSTNAME"));
					vpnList.add(1, encryption);
					vpnList.add(2, hash);
					vpnList.add(3, NmsUtil.GetString(SeverityInfo.getInstance().getName(7)));
					vpnList.add(4, "NA");
					vpnList.add(5, "NA");
					vpnList.add(6, "NA");
					Long value = rs.getLong("VALUE");
					if(!rs.wasNull()){
						getVPNPolledData(rs.getString("PDNAME"), vpnList, value);
					}
					vpnDetails.put(instance, vpnList);
					fwDevDetails.put("vpnDetails", vpnDetails);

					resultMap.put(name, fwDevDetails);
				}
			}
			// Flattens each device: the instance map becomes a plain list, and tunnelCount is the
			// number of distinct instances, e.g. instances 1 and 2 give "2". Order follows HashMap
			// iteration.
			Set<String> keys = resultMap.keySet();
			for(String device : keys){
				Map deviceMap = (Map)resultMap.get(device);
				Map<String, List> vpnMap = (Map)deviceMap.remove("vpnDetails");
				Set<String> vpnKeys = vpnMap.keySet();
				deviceMap.put("tunnelCount", vpnKeys.size()+"");

				List tempList = new ArrayList();
				for(String instance : vpnKeys){
					tempList.add(vpnMap.get(instance));
				}
				deviceMap.put("vpnDetails", tempList);
				response.add(deviceMap);
			}


		}catch(Exception e){
			e.printStackTrace();
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return response;
	}


	/**
	 * Picks the slot by which constant set contains the poll name and replaces it by
	 * remove-then-add at the same index, so the list stays at seven entries. A poll name in none
	 * of the sets leaves the list unchanged.
	 */
	private void getVPNPolledData(String pollName, List vpnList, Long value) {
		if(VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(pollName)){
			vpnList.remove(3);
			// Up only when the value's decimal string equals the configured up value for this poll
			// name, e.g. value 1 against "1"; any other value gives Down.
			if(VPNConstants.TUNNEL_STATUS_UP_VALUE.get(pollName).equals(String.valueOf(value))){
				vpnList.add(3, VPNConstants.TUNNEL_UP);
			}else{
				vpnList.add(3, VPNConstants.TUNNEL_DOWN);
			}
		} else if(VPNConstants.TUNNEL_TXBYTES_GRAPHNAMES.contains(pollName)){
			vpnList.remove(5);
			vpnList.add(5, (OpManagerUtil.getInstance().getFormattedIfSpeed(value.longValue()) + "Bps"));
		} else if(VPNConstants.TUNNEL_RXBYTES_GRAPHNAMES.contains(pollName)){
			vpnList.remove(4);
			vpnList.add(4, (OpManagerUtil.getInstance().getFormattedIfSpeed(value.longValue()) + "Bps"));
		} else if(VPNConstants.TUNNEL_UPTIME_GRAPHNAMES.contains(pollName)){
			vpnList.remove(6);
			// The uptime value is multiplied by 1000 before formatting, e.g. 90 becomes 90000.
			vpnList.add(6,new DevicesDown().getDowntimeInDateFormat(Long.valueOf(value.longValue() * 1000L)));
		}
	}


	/**
	 * Only the first matching filter applies, checked in the order logical group, business view,
	 * user name. The business view and user joins each add one placeholder.
	 */
	private String appendFilterQuery(ReportParams params, String columnAlias) {
		String appendQuery = "";
		if(params.logicalGroupId != 0){
			appendQuery += ReportUtil.getCategoryAndLogicalGroupBlockDev(params,columnAlias);
		}else if(params.bview != null){
			appendQuery += " INNER JOIN GroupTable as GT ON "+columnAlias+".NAME=GT.MEMBERNAME AND GT.NAME=?";
		}else if(params.userName != null){
			appendQuery += " INNER JOIN GroupTable as GT ON "+columnAlias+".NAME=GT.MEMBERNAME inner join BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
		}

		return appendQuery;
	}

	/**
	 * Binds from index 1 in query order: the business view or user name if set, then the
	 * subcategory name. For example, with bview set, index 1 is bview and index 2 is "VPN
	 * Monitors"; with neither set, index 1 is "VPN Monitors".
	 */
	private void setValueInPreparedStatement(PreparedStatement ps, ReportParams params) throws Exception{
		int i = 0;
		if(params.bview != null){
			i++;
			ps.setString(i, params.bview);
		}else if(params.userName != null){
			i++;
			ps.setString(i, params.userName);
		}

		i++;
		ps.setString(i, "VPN Monitors");
	}
	
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
		return true;
	}
}
