/*
 * Counts and lists the endpoints this server manages (devices, access points with advanced
 * monitoring, storage disks and IPSLA monitors), per customer or in total, reports count changes
 * to the remote "DC" product through RestAPI, and decides whether the endpoint license limit is
 * reached. getInstance builds one shared instance whose init loads three in-memory caches:
 * customer id to name, product tag to product id, and the MOID to marked-state map mirrored from
 * ManagedObjectStateSync. Most counting and listing queries leave out objects that have a
 * ManagedObjectStateSync row, and markForDeletion adds such rows with marked state 2 after
 * handleEndpointDeletion has dispatched the deletions to each customer's probe. On central servers
 * an hourly timer refreshes dcEndpointsCount from the remote usage status, and the local license
 * checks add it to the local count. Almost every method catches its exceptions, prints the trace
 * and returns an empty list, zero, false or null.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.File;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance, created by getInstance; the int type constants are both the endpointTypeId
 * values written into endpoint maps and, as strings, the ids that getManagedEndpoints looks for in
 * its filter list.
 */
public class RMMEndpointsUtil {
	
	/**
	 * Static, but filled only by init, so it stays empty until the first getInstance call;
	 * getEndpointAsMap reads it to turn a type id into its label.
	 */
	public static Map<Integer, String> endpointIdToType = new HashMap<>();
	public static final int DEVICE = 1;
	public static final int STORAGE = 2;
	public static final int WLC = 3;
	public static final int IPSLA = 4;
	/**
	 * UNMANAGE and MANAGE are the managedStatus values sent to updateManagedEndpointsCount; any
	 * status other than MANAGE lets a pending-sync object be dropped from moStateSync without a
	 * remote update.
	 */
	public static final int UNMANAGE = 0;
	public static final int MANAGE = 1;
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static RMMEndpointsUtil endpoint = null;
	private APIUtil util = null;
	/**
	 * Selects the SQL dialect used below: CONCAT and ilike when true, string '+' with a varchar
	 * cast and plain like otherwise.
	 */
	private boolean isPgsql = false;
	/**
	 * Tag name to PRODUCT_ID from ADSProducts, loaded once in init; a missing "DC" row makes every
	 * lookup return null, and that null is passed on to RestAPIUtil and RestAPI.
	 */
	private Map<String, Long> productTagNameToId;
	/**
	 * Managed endpoint count last reported by the remote product; stays 0 until
	 * persistDCEndpointsCount gets a valid response, and keeps its old value when a later fetch
	 * fails.
	 */
	private int dcEndpointsCount;
	/**
	 * 60*60*1000 = 3,600,000 ms, the fetch period; min_5 below is 5*60*1000 = 300,000 ms, the
	 * delay before the first fetch.
	 */
	private long oneHour=(60*60*1000);
	private long min_5 = (5*60*1000);
	/**
	 * Built together with the instance on every server, but a task is scheduled on it only when
	 * init sees a central server.
	 */
	private Timer dcLicenseInfoFetcher = new Timer("DC_LICENSE_INFO_FETCH_SCHEDULER");
	/**
	 * CUSTOMERID (Long) to CUSTOMERNAME; rebuilt in full whenever updateManagedEndpointsCount
	 * meets a site id it does not hold.
	 */
	public Map customerIDvsName;
	/**
	 * MOID (Long) to MARKED_STATE for objects awaiting state sync; markForDeletion adds entries
	 * with 2 and updateManagedEndpointsCount removes them, while the table itself is written only
	 * by markForDeletion.
	 */
	private Map moStateSync;
	/**
	 * Filled by the first getDCServerPort call and returned unchanged by every later call.
	 */
	private Properties dcServerProps = null;
	/**
	 * Both values come from rmm-product.conf through addOrUpdateRMMParams and stay null until that
	 * method has run.
	 */
	private String rmmBuildNumber = null;
	private String rmmProbeExeLink = null;
	
	/**
	 * Private so the only way to obtain an instance is getInstance.
	 */
	private RMMEndpointsUtil() {
		init();
	}
	
	/**
	 * Synchronized so that threads racing on the first call still build just one instance; because
	 * init swallows its own exceptions, the instance is returned even when some caches failed to
	 * load.
	 */
	public static synchronized RMMEndpointsUtil getInstance() {
		if(endpoint == null) {
			endpoint = new RMMEndpointsUtil();
		}
		return endpoint;
	}
	
	/**
	 * Fills the type labels first and then the caches; each cache loader catches its own
	 * exceptions, so one failing leaves that map empty while the rest still load, but an exception
	 * from APIUtil or isPgsqlDB skips all later steps.
	 */
	private void init() {
		try {
			endpointIdToType.put(DEVICE, "Device");
			endpointIdToType.put(STORAGE, "Storage");
			endpointIdToType.put(WLC, "WLC");
			endpointIdToType.put(IPSLA, "IPSLA");
			util = APIUtil.getInstance();
			isPgsql = OpmCommonUtil.getInstance().isPgsqlDB();
			initCustomerIDvsName();
			initProductTagNameToId();
			initMOStateSync();
			// Only a central server polls the remote product for its endpoint count.
			if(NmsUtil.isRMMCentral) {
				startDCLicenseInfoFetcher();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initMOStateSync() {
		// Assigns a fresh map on every call, so entries not present in the table are discarded.
		moStateSync = new HashMap<>();
		String query = "SELECT MOID, MARKED_STATE from ManagedObjectStateSync";
		try (ResultSet rs = NmsUtil.relapi.query(query)){
			while(rs.next()) {
				// Keys are boxed with getLong, so callers must look up with a Long MOID for
				// containsKey to match.
				moStateSync.put(rs.getLong(1), rs.getInt(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	private void initProductTagNameToId() {
		productTagNameToId = new HashMap<>();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("ADSProducts"));
			sq.addSelectColumn(new Column("ADSProducts","PRODUCT_ID"));
			sq.addSelectColumn(new Column("ADSProducts","TAG_NAME"));
			DataObject dataObject = DataAccess.get(sq);
			if (dataObject != null) {
				// Rows are read only when DataAccess returned a data object; otherwise the map
				// stays empty.
				Iterator iterator = dataObject.getRows("ADSProducts");
				while (iterator.hasNext())	{
					Row row = (Row) iterator.next();
					// Parsing through toString turns any numeric column type into a Long; a null
					// PRODUCT_ID throws here, and the catch sits outside the loop, so the
					// remaining rows are not loaded.
					Long productId = Long.parseLong(row.get("PRODUCT_ID").toString());
					String productTagName = row.get("TAG_NAME").toString();
					// A repeated TAG_NAME keeps the PRODUCT_ID of the last row read.
					productTagNameToId.put(productTagName, productId);
				}	
			}
		}
		catch(Exception e){
			e.printStackTrace();	
		}
	}
	
	private void initCustomerIDvsName() {
		customerIDvsName = new HashMap<>();
		String qry = "SELECT CUSTOMERID,CUSTOMERNAME from CustomerInfo;";
		try (ResultSet rs = NmsUtil.relapi.query(qry)) {
			while (rs.next()) {
				// Keys are Long values, which is why siteID lookups in updateManagedEndpointsCount
				// pass a Long.
				customerIDvsName.put(rs.getLong(1), rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startDCLicenseInfoFetcher() {
		// Fixed-rate schedule: the first fetch runs 5 minutes after start and then every hour on
		// the single timer thread, so a slow remote call delays the following runs.
		dcLicenseInfoFetcher.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				persistDCEndpointsCount();
			} 
		},min_5,oneHour);
	}
	

	/*
	 * Returns count of all the endpoints managed in this server.
	 * Considers devices, storage disks and ipsla, excluding those pending state sync.
	 */
	public int getManagedEndpointsCount() {
		// Stays 0 if any of the counting calls throws before the sum is formed.
		int count = 0;
		try {
			int deviceCount = DeviceDetailsUtil.getDeviceCount();
			int diskCount = getStorageDiskCount();
			int ipslaCount = getIPSLAMonitorCount();
			// Devices, disks and IPSLA monitors are summed; disks already leave out those whose
			// parent is pending sync.
			count = (deviceCount + diskCount + ipslaCount);
			int size = getMOStateUpdatePendingCount();
			// Pending rows are subtracted only when there are fewer of them than the total, e.g.
			// 40 devices + 10 disks + 5 monitors = 55 with 3 pending gives 52, whereas 60 pending
			// would leave 55 unchanged.
			if (size < count) {
				count = count - size;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return count;
	}
	
	/*
	 * Returns a list of maps, one per customer, each holding
	 * customerName and endpointsCount.
	 */
	public List getManagedEndpointsCountPerCustomer() {
		// Each element is a map with customerName and endpointsCount; a customer with no endpoint
		// in any branch gets no element.
		List toRet = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		// The outer query sums the three branch counts per customer name, e.g. a customer with 4
		// devices, 2 disks and 1 monitor yields one row with 7; two customers sharing a name are
		// merged into one row.
		sb.append("SELECT temp.CUSTOMERNAME, SUM(temp.rows) as sum from (");
		sb.append("(SELECT ci.CUSTOMERNAME, count(mo.MOID) as rows from OpManagerObject oo");
		// Unmanaged objects whose STATE is 5 are counted like managed ones; names found in
		// ApDetails are left out of this device branch.
		sb.append(" INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) LEFT JOIN ApDetails ap on oo.NAME = ap.NAME inner join CustomerInfo ci on mo.SITEID =ci.CUSTOMERID");
		sb.append(" WHERE ap.NAME IS NULL AND mo.MOID not in (SELECT MOID from ManagedObjectStateSync) GROUP BY ci.CUSTOMERNAME)");
		sb.append(" UNION ALL ");
		sb.append("(SELECT ci.CUSTOMERNAME, count(mo.NAME) as rows from  ManagedObject mo");
		sb.append(" INNER JOIN CustomerInfo ci on mo.SITEID =ci.CUSTOMERID AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))");
		// Disks are tied to customers by their own SITEID and excluded when their parent object
		// has a state-sync row.
		sb.append(" WHERE mo.TYPE='DISK' AND mo.PARENTKEY not in (SELECT mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on mob.MOID = moss.MOID) GROUP BY ci.CUSTOMERNAME)");
		sb.append(" UNION ALL ");
		// Builds the IPSLA object name from a probe id, e.g. PROBE_ID 12 becomes IpSla_12, in the
		// syntax of the current database.
		String concat = (isPgsql) ? 
				"CONCAT('IpSla_',pb.PROBE_ID)" :
				"'IpSla_'+cast(pb.PROBE_ID as varchar)";
		sb.append("(SELECT ci.CUSTOMERNAME, count(PROBE_ID) as rows from ProbeGroup pb");
		// Only monitors whose object is MANAGED='true' count here, without the STATE 5 case used
		// by the other branches.
		sb.append(" INNER JOIN Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID INNER JOIN ManagedObject mo on mo.NAME=").append(concat).append(" and mo.MANAGED='true' INNER JOIN CustomerInfo ci on mo.SITEID =ci.CUSTOMERID");
		sb.append(" WHERE mo.MOID not in (SELECT MOID from ManagedObjectStateSync) GROUP BY ci.CUSTOMERNAME)");
		sb.append(") as temp GROUP BY temp.CUSTOMERNAME;");
		
		String query = sb.toString();
		try(ResultSet rs = NmsUtil.relapi.query(query)){
			while(rs.next()) {
				Map map = new HashMap<>();
				map.put("customerName", rs.getString(1));
				// The SUM column is read as an int.
				map.put("endpointsCount", rs.getInt(2));
				toRet.add(map);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
	
	public int getMOStateUpdatePendingCount() {
		// A null probe name counts all pending rows.
		return getMOStateUpdatePendingCount(null);
	}
	
	public int getMOStateUpdatePendingCount(String probeName) {
		String query = "select count(moss.MOID) from ManagedObjectStateSync moss";;
		if(probeName != null) {
			// With a probe name, only pending rows whose ManagedObject name matches a
			// RegionalServerInfo NAME equal to that probe name are counted.
			query += " INNER JOIN ManagedObject mo on mo.MOID = moss.MOID LEFT JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME";
			query += " WHERE rsi.NAME = ?;";
		}
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		int toRet = 0;
		try
		{		
			preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			if(probeName != null) {
				// The probe name is bound only when the join and its placeholder were appended,
				// keeping the parameter count equal to the placeholders.
				preparedStmt.setString(1, probeName);
			}
			rs = preparedStmt.executeQuery();
			// The count query yields a single row, so the loop just keeps that row's value; 0 is
			// returned when the query fails.
			while (rs.next())
			{
				toRet = rs.getInt(1);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try{
				if(rs != null) {
					rs.close();
				}
				if(preparedStmt != null) {
					preparedStmt.close();
				}
			}
			catch(SQLException se) {
				se.printStackTrace();
			}
		}
		return toRet;
	}
	
	/*
	 * Returns number of managed disks, excluding disks whose parent is pending state sync.
	 */
	private int getStorageDiskCount() {
		StringBuilder sb = new StringBuilder();
		// Counts disks that are managed, or unmanaged with STATE 5, whose parent object has no
		// state-sync row.
		sb.append("select count(mo.name) as rows from ManagedObject mo").
			append(" WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))").
			append(" and mo.TYPE='DISK' and mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)");
		String qry = sb.toString();
		
		try(ResultSet rs = NmsUtil.relapi.query(qry);)
		{
			// An aggregate count returns one row; 0 is returned only when the query fails.
			if(rs.next()) {
				return rs.getInt(1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getStorageDiskCountForProbe(String probeName) {
		// A null or empty probe name skips the probe filter and counts every matching disk on the
		// server.
		String qry = "select count(mo.name) as rows from ManagedObject mo LEFT JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) and mo.TYPE='DISK'";
		String temp = " AND ";
		if(probeName != null && !probeName.equals("")) {
			qry += temp+" rsi.NAME = ?";
		}
		// The parent-not-pending clause is appended after the optional probe clause, so the probe
		// name stays the only placeholder.
		qry += temp + "mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)";
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		int toRet = 0;
		try
		{		
			preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
			if(probeName != null && !probeName.equals("")) {
				preparedStmt.setString(1, probeName);
			}
			rs = preparedStmt.executeQuery();
			while (rs.next())
			{
				toRet = rs.getInt(1);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try{
				if(rs != null) {
					rs.close();
				}
				if(preparedStmt != null) {
					preparedStmt.close();
				}
			}
			catch(SQLException se) {
				se.printStackTrace();
			}
		}
		return toRet;
	}
	
	/*
	 * Returns number of disk managed for associated storage device
	 */
	public int getStorageDiskCount(String[] deviceArr) {
			// Counts only the managed disks (including the STATE 5 case) under the given parent
			// names.
			return getStorageDiskCount(deviceArr, true);
	}
	
	public int getStorageDiskCount(String[] deviceArr, boolean managed) {
		// A null or empty array returns 0 without running a query.
		if(deviceArr != null && deviceArr.length > 0) {
			String placeholders = "";
			// One "?," per name with the last comma removed, e.g. three names give "?,?,?".
			for(int i=0; i<deviceArr.length; i++) {
				placeholders += "?,";
			}
			placeholders = placeholders.substring(0, placeholders.length() - 1);
			// With managed false only MANAGED='false' disks count, without the STATE 5 condition
			// applied on the managed side.
			String qry = "select count(mo.name) as rows from  ManagedObject mo  WHERE "+ (managed ? "(mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))" : "mo.MANAGED='false'") +" and mo.TYPE='DISK' and mo.PARENTKEY in ("+placeholders+")";
			qry += " and mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)";
			ResultSet rs = null;
			PreparedStatement preparedStmt = null;
			int toRet = 0;
			try
			{		
				preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
				for(int i=0; i<deviceArr.length; i++) {
					// JDBC parameters are 1-based, so name i binds to position i+1.
					preparedStmt.setString(i+1, deviceArr[i]);
				}
				rs = preparedStmt.executeQuery();
				while (rs.next())
				{
					toRet = rs.getInt(1);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally
			{
				try{
					if(rs != null) {
						rs.close();
					}
					if(preparedStmt != null) {
						preparedStmt.close();
					}
				}
				catch(SQLException se) {
					se.printStackTrace();
				}
			}
			return toRet;
		}
		return 0;
	}
	
	private int getIPSLAMonitorCount() {
		String concat = (isPgsql) ? 
				"CONCAT('IpSla_',pb.PROBE_ID)" :
				"'IpSla_'+cast(pb.PROBE_ID as varchar)";
		// One count per ProbeGroup and Collector row whose IpSla_ object is managed; pending sync
		// is not filtered here but is subtracted by getManagedEndpointsCount.
		String qry = "select count(PROBE_ID) as count from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME="+concat+" and mo.MANAGED='true'";
		try(ResultSet rs = NmsUtil.relapi.query(qry))
		{
			if(rs.next()) {
				return rs.getInt(1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public List getManagedEndpoints() {
		return getManagedEndpoints(null,null,null);
	}
	
	public List getManagedEndpoints(List endpointIds) {
		return getManagedEndpoints(endpointIds,null,null);
	}
	
	public List getManagedEndpoints(String endpointDisplayName) {
		return getManagedEndpoints(null,endpointDisplayName,null);
	}
	
	/**
	 * endpointIds holds type ids as strings, e.g. ["2","4"] returns storage then IPSLA entries;
	 * null returns all four types in the order storage, IPSLA, WLC, device, and Integer entries
	 * never match the String.valueOf checks.
	 */
	public List getManagedEndpoints(List endpointIds, String endpointDisplayName, String customerIds) {
		List toRet = new ArrayList();
		
		if(endpointIds == null || endpointIds.contains(String.valueOf(STORAGE))) {
			//Storage devices with their disk count
			List<Map> storage = getStorageManagedDevice(endpointDisplayName, customerIds);
			if(storage != null) {
				for(Map<String,Object> map : storage) {
					String name = (String) map.get("name");
					String displayName = (String) map.get("displayName");
					String customerName = (String) map.get("customerName");
					// The casts rely on the builder methods storing customerId through getLong and
					// diskCount as an Integer.
					Long cxId = (Long) map.get("customerId");
					Integer diskCount = (Integer) map.get("diskCount");
					Map metaData = new HashMap<>();
					// Only storage entries carry metadata; the other types get an empty map from
					// the shorter getEndpointAsMap.
					metaData.put("diskCount", diskCount);
					toRet.add(getEndpointAsMap(name, displayName, STORAGE, customerName, cxId, metaData));
				}
			}
		}
		
		if(endpointIds == null || endpointIds.contains(String.valueOf(IPSLA))) {
			//IPSLA Enabled Monitors
			List<Map> ipsla = getAllActiveMonitorNames(endpointDisplayName, customerIds);
			if(ipsla != null) {
				for(Map<String,Object> map : ipsla) {
					String monitor = (String) map.get("monitorName");
					// The probe id becomes the endpoint field and the collector name its display
					// name.
					String probeId = String.valueOf(map.get("probeId"));
					Long cxId = (Long) map.get("customerId");
					String customerName = (String) map.get("customerName");
					toRet.add(getEndpointAsMap(probeId, monitor, IPSLA, customerName, cxId));
				}
			}
		}
		
		if(endpointIds == null || endpointIds.contains(String.valueOf(WLC))) {
			//AccessPoints Enabled Devices
			List<Map> wlc = getManagedAccessPoints(endpointDisplayName, customerIds);
			if(wlc != null) {
				for(Map<String,Object> map : wlc) {
					String displayName = (String) map.get("displayName");
					String name = (String) map.get("name");
					Long cxId = (Long) map.get("customerId");
					String customerName = (String) map.get("customerName");
					toRet.add(getEndpointAsMap(name, displayName, WLC, customerName, cxId));
				}
			}
		}
		
		if(endpointIds == null || endpointIds.contains(String.valueOf(DEVICE))) {
			//Devices, excluding access points with advanced monitoring
			List<Map> device = getManagedDevices(endpointDisplayName, customerIds);
			if(device != null) {
				for(Map<String,Object> map : device) {
					String displayName = (String) map.get("displayName");
					String name = (String) map.get("name");
					Long cxId = (Long) map.get("customerId");
					String customerName = (String) map.get("customerName");
					toRet.add(getEndpointAsMap(name, displayName, DEVICE, customerName, cxId));
				}
			}
		}
		return toRet;
	}
	
	private Map getEndpointAsMap(String endpointName, String endpointDisplayName, int endpointId, String customerName, Long customerId) {
		return getEndpointAsMap(endpointName, endpointDisplayName, endpointId, customerName, customerId, new HashMap());
	}
	
	/**
	 * Every endpoint map has the same seven keys, so callers can read them without checking the
	 * type first.
	 */
	private Map getEndpointAsMap(String endpointName, String endpointDisplayName, int endpointId, String customerName, Long customerId, Map metaData) {
		Map toRet = new HashMap();
		toRet.put("endpoint", endpointName);
		toRet.put("endpointDisplayName", endpointDisplayName);
		// Null when endpointId is not one of the four constants or init has not run.
		toRet.put("endpointType", endpointIdToType.get(endpointId));
		toRet.put("endpointTypeId", endpointId);
		toRet.put("customerName",customerName);
		toRet.put("customerId", customerId);
		toRet.put("metaData", metaData);
		return toRet;
	}
	
	public List getManagedDevices(String endpointDisplayName, String customerIds) {
		// Selects managed objects plus unmanaged ones with STATE 5; the clauses below are appended
		// in the same order getDeviceList binds their parameters.
		String criteria = "(ManagedObject.MANAGED='true' OR( ManagedObject.MANAGED='false' AND ManagedObject.STATE=5)) ";
		String sep = "AND";
		if(util.getUserName() != null) {
			// When a user name exists this adds the first placeholder, which getDeviceList fills
			// with the user filter; sep then gains its leading space.
			criteria += sep+" ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject ?) ";
			sep = " AND ";
		}
		criteria += (sep+" ManagedObject.MOID not in (select MOID from ManagedObjectStateSync)");
		// Access points with advanced monitoring are excluded here and returned by
		// getManagedAccessPoints instead; the two lists differ only on this clause.
		criteria += (sep+" OpManagerObject.NAME not in (select NAME from APDetails where ADVANCEMONITORING='true')");
		if(endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
			// ilike gives a case-insensitive match on PostgreSQL; getDeviceList wraps the value in
			// % signs.
			String like = (isPgsql) ? "ilike" : "like";
			criteria += (sep+" ManagedObject.DISPLAYNAME "+like+" ?");
		}
		if(customerIds != null && !customerIds.isEmpty()) {
			criteria += (sep+" CustomerInfo.CUSTOMERID in (?)");
		}
		return getDeviceList(criteria, util.getUserName(), endpointDisplayName, customerIds);
	}
	
	public List getManagedAccessPoints(String endpointDisplayName, String customerIds) {
		//AccessPoints Enabled Devices
		String criteria = "(ManagedObject.MANAGED='true' OR( ManagedObject.MANAGED='false' AND ManagedObject.STATE=5)) ";
		String sep = "AND";
		if(util.getUserName() != null) {
			criteria += sep+" ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject ?) ";
			sep = " AND ";
		}
		criteria += (sep+" ManagedObject.MOID not in (select MOID from ManagedObjectStateSync)");
		// The opposite of the device clause: only names with ADVANCEMONITORING='true' in
		// APDetails.
		criteria += (sep+" OpManagerObject.NAME in (select NAME from APDetails where ADVANCEMONITORING='true')");
		if(endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
			String like = (isPgsql) ? "ilike" : "like";
			criteria += (sep+" ManagedObject.DISPLAYNAME "+like+" ?");
		}
		if(customerIds != null && !customerIds.isEmpty()) {
			criteria += (sep+" CustomerInfo.CUSTOMERID in (?)");
		}
		return getDeviceList(criteria, util.getUserName(), endpointDisplayName, customerIds);
	}
	
	/**
	 * Parameters are bound in the order user filter, display name, customer ids, and cnt advances
	 * only past bound ones, so the criteria string must add its placeholders in that same order.
	 */
	private List getDeviceList(String criteria, String userName, String endpointDisplayName, String customerIds){
		List<Map> toRet = new ArrayList<Map>();
		StringBuffer sb = new StringBuffer("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,CustomerInfo.CUSTOMERNAME,CustomerInfo.CUSTOMERID from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID inner join Node on Node.NAME=ManagedObject.NAME inner join CustomerInfo on ManagedObject.SITEID =CustomerInfo.CUSTOMERID");
		if(criteria!=null){
			sb.append(" where ").append(criteria);
		}
		// Rows come back sorted by display name.
		sb.append(" order by DISPLAYNAME");
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		int cnt = 1;
		try
		{	
			preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(sb.toString());
			if(criteria!=null){
				if(userName != null) {
					preparedStmt.setString(cnt, OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName));
					cnt++;
				}
				if(endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
					// Wrapping in % makes a substring search, e.g. "core" matches "Core-SW1" under
					// ilike.
					preparedStmt.setString(cnt, "%"+endpointDisplayName+"%");
					cnt++;
				}
				if(customerIds != null && !customerIds.isEmpty()) {
					preparedStmt.setString(cnt, customerIds);
				}
			}
			rs = preparedStmt.executeQuery();
			while (rs.next())
			{
				Map map = new HashMap();
				map.put("name", rs.getString(1));
				map.put("displayName", rs.getString(2));
				map.put("customerName", rs.getString(3));
				// getLong returns 0 for a null CUSTOMERID.
				map.put("customerId", rs.getLong(4));
				toRet.add(map);
				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try{
				if(rs != null) {
					rs.close();
				}
				if(preparedStmt != null) {
					preparedStmt.close();
				}
			}
			catch(SQLException se) {
				se.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 * Storage devices are RAID and TapeLibrary objects; their customer comes through
	 * CustomerToRegionalServerMap on the object's PROBEID rather than through SITEID.
	 */
	private List getStorageManagedDevice(String endpointDisplayName, String customerIds) {
		List<Map> list = new ArrayList<Map>();
		StringBuffer qry = new StringBuffer("select mo.name,mo.DISPLAYNAME,ci.customername,ci.CUSTOMERID from OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) inner join CustomerToRegionalServerMap crs on crs.REGIONALSERVERID = mo.PROBEID inner join customerinfo ci on ci.CUSTOMERID=crs.CUSTOMERID");
		// The user filter text is appended to the SQL itself, so it adds no placeholder to bind.
		qry.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME",APIUtil.getInstance().getUserName()));
		qry.append(" where oo.CATEGORY in ('RAID','TapeLibrary') ");
		if(endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
			String like = (isPgsql) ? "ilike" : "like";
			qry.append(" AND mo.DISPLAYNAME ").append(like).append(" ?");
		}
		if(customerIds != null && !customerIds.isEmpty()) {
			qry.append(" AND ci.CUSTOMERID in (?)");
		}
		// The pending clause goes last, keeping placeholder order display name then customer ids.
		qry.append(" AND mo.MOID not in (select MOID from ManagedObjectStateSync)");
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		try
		{	
			int cnt = 1;
			preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry.toString());
			if(endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
				preparedStmt.setString(cnt, "%"+endpointDisplayName+"%");
				cnt++;
			}
			if(customerIds != null && !customerIds.isEmpty()) {
				preparedStmt.setString(cnt, customerIds);
			}
			rs = preparedStmt.executeQuery();
			while (rs.next())
			{
				Map map = new HashMap();
				String name = rs.getString(1);
				map.put("name", name);
				map.put("displayName", rs.getString(2));
				map.put("customerName", rs.getString(3));
				map.put("customerId", rs.getLong(4));
				// Runs one more query per storage device to fill diskCount.
				map.put("diskCount", getDiskCount(name));
				list.add(map);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try{
				if(rs != null) {
					rs.close();
				}
				if(preparedStmt != null) {
					preparedStmt.close();
				}
			}
			catch(SQLException se) {
				se.printStackTrace();
			}
		}
		return list;
	}
	
	private int getDiskCount(String storageName) {
		// Counts disks under one parent name, managed or unmanaged with STATE 5, without the
		// pending-sync filter.
		String qry = "select count(mo.name) as rows from  ManagedObject mo  WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) and mo.PARENTKEY=? and mo.TYPE='DISK'";
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		int toRet = 0;
		try
		{		
			preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
			preparedStmt.setString(1, storageName);
			rs = preparedStmt.executeQuery();
			while (rs.next())
			{
				toRet = rs.getInt(1);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try{
				if(rs != null) {
					rs.close();
				}
				if(preparedStmt != null) {
					preparedStmt.close();
				}
			}
			catch(SQLException se) {
				se.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 * Each map holds probeId (Long), monitorName, customerName and customerId for managed IPSLA
	 * collectors.
	 */
	public List getAllActiveMonitorNames(String endpointDisplayName, String customerIds) {
		List list = new ArrayList();
		String concat = (isPgsql) ? 
				"CONCAT('IpSla_',pb.PROBE_ID)" :
				"'IpSla_'+cast(pb.PROBE_ID as varchar)";
		String qry = "select PROBE_ID, COLLECTORNAME, ci.customername, ci.customerid from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME="+concat+" and mo.MANAGED='true' inner join CustomerToRegionalServerMap crs on crs.REGIONALSERVERID = mo.PROBEID inner join customerinfo ci on ci.CUSTOMERID=crs.CUSTOMERID ";
		// term starts as " where " and becomes " AND " after the name clause, e.g. a name filter
		// alone gives "where COLLECTORNAME like ? AND mo.MOID not in ...".
		String term = " where ";
		if(endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
			String like = (isPgsql) ? "ilike" : "like";
			qry += (term +" COLLECTORNAME "+like+" ?");
			term = " AND ";
		}
		if(customerIds != null && !customerIds.isEmpty()) {
			qry += (term+" ci.customerid in (?)");
		}
		// Without filters this is the only condition, so the query still leaves out pending
		// objects.
		qry += (term+" mo.MOID not in (select MOID from ManagedObjectStateSync)");
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		try
		{	
			int cnt = 1;
			preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
			if(endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
				preparedStmt.setString(cnt, "%"+endpointDisplayName+"%");
				cnt++;
			}
			if(customerIds != null && !customerIds.isEmpty()) {
				preparedStmt.setString(cnt, customerIds);
			}
			rs = preparedStmt.executeQuery();
			while (rs.next())
			{
				Map map = new HashMap();
				map.put("probeId", rs.getLong(1));
				map.put("monitorName", rs.getString(2));
				map.put("customerName", rs.getString(3));
				map.put("customerId", rs.getLong(4));
				list.add(map);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try{
				if(rs != null) {
					rs.close();
				}
				if(preparedStmt != null) {
					preparedStmt.close();
				}
			}
			catch(SQLException se) {
				se.printStackTrace();
			}
		}
		return list;
	}

	public Long getSiteIdOfManagedDevice(String deviceName) {
		Long siteID = null;
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		// Matches the device name among managed objects only.
		Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, 0).and(new Column("ManagedObject", "MANAGED"), "true", 0);
		sq.setCriteria(crit);
		try{
			DataObject dataObject = DataAccess.get(sq);
			Iterator itr = dataObject.getRows("ManagedObject");
			// If several rows match, the SITEID of the last one is kept; null is returned when
			// none match or the lookup fails.
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				String val = String.valueOf(row.get("SITEID"));
				if(val != null) {
					siteID = Long.valueOf(val);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return siteID;
	}
	
	/**
	 * Asks the remote product whether the license limit is reached; a null, empty or non-JSON
	 * response and an empty object all mean false.
	 */
	public boolean isLicenseLimitReached() {
		
		String productName = "DC";
		try {
			Long productId = productTagNameToId.get(productName);
			RestAPI restAPI = new RestAPI();		
			Properties reqParams = new Properties();
			Long apiId = RestAPIUtil.getAPIId(productId,"GET_USAGE_STATUS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);		
			Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
			if(responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
				return false;
			}
			JSONObject jsonObject = (JSONObject)responseJSON;	
			if(jsonObject.length() == 0){
				return false;
			}
			// A missing key makes getBoolean throw, which falls through to the local check below.
			Boolean limitReached = jsonObject.getBoolean("isOPMEndpointsLicenseLimitReached");
			if(limitReached == null) {
				return false;
			}
			return limitReached;
		}
		catch(Exception e) {
			// Any failure of the remote call falls back to the local comparison of counts against
			// the license.
			return checkLicenseLimitReached();
		}
	}
	
	public void updateManagedEndpointsCount(int managedStatus, Long siteID) {
		// Reports a change of one endpoint with no MOID, so the pending-sync shortcut cannot
		// apply.
		updateManagedEndpointsCount(managedStatus, siteID, null);
	}
	
	public void updateManagedEndpointsCount(int managedStatus, Long siteID, Long moid) {
		// The default count of 1 covers a single device being managed or unmanaged.
		updateManagedEndpointsCount(1, managedStatus, siteID, moid);
	}
	
	public void updateManagedEndpointsCount(int count, int managedStatus, Long siteID, Long moid) {
		String productName = "DC";
		try {
			// An object still awaiting state sync and going to any status other than MANAGE is
			// only dropped from the in-memory map and nothing is sent; its table row is left as it
			// is.
			if(moid != null && managedStatus != MANAGE && moStateSync.containsKey(moid)) {
				moStateSync.remove(moid);
				return;
			}
			// A missing site id reloads the whole customer map once; if it is still absent,
			// customerName is null.
			if(customerIDvsName== null || !customerIDvsName.containsKey(siteID)) {
				initCustomerIDvsName();
			}
			String customerName = (String)customerIDvsName.get(siteID);
			Long productId = productTagNameToId.get(productName);
			
			RestAPI restAPI = new RestAPI();		
			Properties reqParams = new Properties();
			JSONArray countDetails = new JSONArray();
			JSONObject mJson = new JSONObject();
			// org.json drops a key put with a null value, so an unknown customer yields an object
			// without customerName.
			mJson.put("customerName", customerName);
			mJson.put("endpointsCount", count);
			// Each array entry is a JSON string, not an object, e.g.
			// ["{\"customerName\":\"A\",\"endpointsCount\":1}"].
			countDetails.put(mJson.toString());
			
			reqParams.put("productTag", "OpManager");
			reqParams.put("managedStatus", managedStatus);
			reqParams.put("countDetails", countDetails);
			
			Long apiId = RestAPIUtil.getAPIId(productId,"UPDATE_MANAGED_ENDPOINTS_COUNT");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			restAPI.execute(productId, apiId, reqParams, headerProps,true,false);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void updateEndpointCountOnBulkDeletion(String[] devices) {
		// Each name must be a managed device found by getDetailsOfManagedDevices; a missing one
		// gives null details, and the resulting exception ends the loop with earlier devices
		// already reported.
		try {
			Map<String, Map> details = getDetailsOfManagedDevices(devices);
			for(String device : devices) {
				Map<String,Long> deviceDetails = details.get(device);
				// Each device is reported as one UNMANAGE with its MOID, so devices still pending
				// sync are only removed from moStateSync.
				getInstance().updateManagedEndpointsCount(UNMANAGE, deviceDetails.get("SITEID"), deviceDetails.get("MOID"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private Map getDetailsOfManagedDevices(String[] devices) {
		// Null for no input; otherwise a map from device NAME to a map with Long MOID and SITEID.
		if(devices == null || devices.length == 0) {
			return null;
		}
		Map toRet = new HashMap();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
			sq.addSelectColumn(new Column("ManagedObject", "*"));
			// Matches NAME against every name in the array, restricted to MANAGED='true'.
			Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), devices, 8).and(new Column("ManagedObject", "MANAGED"), "true", 0);
			sq.setCriteria(crit);
			try{
				DataObject dataObject = DataAccess.get(sq);
				Iterator itr = dataObject.getRows("ManagedObject");
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					String name = String.valueOf(row.get("NAME"));
					String siteID = String.valueOf(row.get("SITEID"));
					String moid = String.valueOf(row.get("MOID"));
					if(siteID != null && moid != null) {
						Map details = new HashMap();
						details.put("MOID", Long.valueOf(moid));
						details.put("SITEID", Long.valueOf(siteID));
						toRet.put(name, details);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Runs on the fetch timer thread; dcEndpointsCount changes only when the response is a
	 * non-empty JSONObject containing managedDCEndpointsCount.
	 */
	public void persistDCEndpointsCount() {
		String productName = "DC";
		Long productId = productTagNameToId.get(productName);
		try {
			RestAPI restAPI = new RestAPI();		
			Properties reqParams = new Properties();
			Long apiId = RestAPIUtil.getAPIId(productId,"GET_USAGE_STATUS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);		
			Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
			if(responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject)responseJSON;	
				if(jsonObject.length() != 0){
					// getInt throws on a missing or non-numeric key, leaving the previous count in
					// place.
					Integer count = jsonObject.getInt("managedDCEndpointsCount");
					if(count != null) {
						dcEndpointsCount = count;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private boolean checkLicenseLimitReached() {
		// Local managed count plus the last remote count is compared with the license's
		// NumberOfEndpoint value.
		Integer opmEndpointsCount = getManagedEndpointsCount();
		Integer totalEndpoints = opmEndpointsCount + dcEndpointsCount;
		Properties props = LicenseUtil.getInstance().getModuleProperties("EndpointManagement");
		if(props != null) {
			String numOfEndpoints = props.getProperty("NumberOfEndpoint");
			// "unlimited" in any letter case means the limit is never reached; a value that is not
			// a number throws NumberFormatException to the caller.
			if(numOfEndpoints != null && !numOfEndpoints.equalsIgnoreCase("unlimited")) {
				Integer licensedCount = Integer.parseInt(numOfEndpoints);
				// Reached means at or over the limit, e.g. a license of 100 with 60 local and 40
				// remote endpoints returns true.
				if(totalEndpoints >= licensedCount) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean checkLicenseLimitExceeded() {
		Integer opmEndpointsCount = getManagedEndpointsCount();
		Integer totalEndpoints = opmEndpointsCount + dcEndpointsCount;
		Properties props = LicenseUtil.getInstance().getModuleProperties("EndpointManagement");
		if(props != null) {
			String numOfEndpoints = props.getProperty("NumberOfEndpoint");
			if(numOfEndpoints != null && !numOfEndpoints.equalsIgnoreCase("unlimited")) {
				Integer licensedCount = Integer.parseInt(numOfEndpoints);
				// Strictly greater: with a license of 100, a total of 100 returns false and 101
				// returns true.
				if(totalEndpoints > licensedCount) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the MARKED_STATE of the device's state-sync row, or 0 when there is none, it is
	 * null, or the lookup fails; only the first row is read.
	 */
	public int getDeviceMarkedState(String deviceName){
		Integer state = 0;
		
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedObjectStateSync"));
		sq.addSelectColumn(new Column("ManagedObjectStateSync", "*"));
		sq.addJoin(new Join("ManagedObjectStateSync", "ManagedObject",new String[] {"MOID"}, new String[] {"MOID"},2));
		Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, 0);
		sq.setCriteria(crit);
		
		try{
			DataObject dataObject = DataAccess.get(sq);
			Iterator itr = dataObject.getRows("ManagedObjectStateSync");
			if(itr.hasNext()) {
				Row row = (Row) itr.next();
				state = (Integer) row.get("MARKED_STATE");
				if(state == null) {
					return 0;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return state;
	}
	
	/**
	 * For each customer the probe name is resolved, the device and ipsla lists are put into the
	 * request as comma-separated parameters and the request is dispatched to that probe; only
	 * after every customer is handled are all collected endpoints marked for deletion.
	 */
	public void handleEndpointDeletion(Map<Long,HashMap> customerEndpoints, HttpServletRequest request, HttpServletResponse response) {
		List devices = new ArrayList();
		List ipslas = new ArrayList();
		// Refreshes the customer-to-probe cache before getProbeNameFromCache reads it in the loop.
		MSPUtil.getInstance().loadCustomerVsProbeName();
		for(Map.Entry<Long, HashMap> entry : customerEndpoints.entrySet()){
			Long id = entry.getKey();
			String probeName = MSPUtil.getInstance().getProbeNameFromCache(id);
			HashMap<String, List> endpoints = entry.getValue();
			// Both start as empty strings each pass, so a customer without an ipsla or device key
			// sends an empty parameter instead of the previous customer's list.
			String ipsla = new String();
			String device = new String();
			if(endpoints.containsKey("ipsla")){
				List ipslaMonitors = endpoints.get("ipsla");
				ipsla = listToCommaSepString(ipslaMonitors);
				ipslas.addAll(ipslaMonitors);
			}
			if(endpoints.containsKey("device")){
				List devicesList = endpoints.get("device");
				device = listToCommaSepString(devicesList);
				devices.addAll(devicesList);
			}
			request.getParameterMap().put("device",new String[]{device});
			request.getParameterMap().put("ipsla",new String[]{ipsla});
			MSPRequestDispatcher.getInstance().processRequest(request, response, probeName, false);
		}
		// Runs once after the loop with the lists gathered from every customer.
		markForDeletion(devices, ipslas);
	}
	
	/**
	 * Writes one ManagedObjectStateSync row with MARKED_STATE 2 per MOID in a single add and
	 * mirrors each in moStateSync, which makes the counting queries skip these objects.
	 */
	private void markForDeletion(List device, List ipsla){
		List moids = getMOIDs(device, ipsla);
		try{
			DataObject dataObject = new WritableDataObject();
			for(int i=0; i<moids.size(); i++) {
				Row row = new Row("ManagedObjectStateSync");
				row.set("MOID", moids.get(i));
				row.set("MARKED_STATE", 2);
				dataObject.addRow(row);
				// The map entry is written before DataAccess.add, so it stays even if the add
				// fails.
				moStateSync.put(moids.get(i), 2);
			}
			DataAccess.add(dataObject);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * device may be null or empty, but ipsla must be non-null because its size is read unguarded;
	 * MOIDs already marked with state 2 are left out so rows are not added twice.
	 */
	private List getMOIDs(List<String> device,List<String> ipsla){
		List moids = new ArrayList<>();
		if(device != null && device.size() > 0) {
			String qry = "SELECT mo.MOID from ManagedObject mo WHERE mo.NAME in (";
			for(int i=0; i<device.size(); i++) {
				qry += "?,"; 
			}
			// Drops the trailing comma, e.g. two devices give "?,?".
			qry = qry.substring(0, qry.length() - 1);
			qry += ") and mo.MOID not in (select moss.MOID from ManagedObjectStateSync moss where moss.MARKED_STATE=2);";
			ResultSet rs = null;
			PreparedStatement preparedStmt = null;
			try
			{		
				preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
				for (int i=0; i<device.size(); i++) {
					preparedStmt.setString(i+1, device.get(i));
				}
				rs = preparedStmt.executeQuery();
				while (rs.next())
				{
					moids.add(rs.getLong(1));
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally
			{
				try{
					if(rs != null) {
						rs.close();
					}
					if(preparedStmt != null) {
						preparedStmt.close();
					}
				}
				catch(SQLException se) {
					se.printStackTrace();
				}
			}
		}
		if(ipsla.size() > 0) {
			String concat = (isPgsql) ? 
					"CONCAT('IpSla_',pb.PROBE_ID)" :
					"'IpSla_'+cast(pb.PROBE_ID as varchar)";
			// Only managed IPSLA monitors are matched, with their PROBE_ID values bound as
			// strings.
			String qry = "select mo.MOID from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME="+concat+" and mo.MANAGED='true' WHERE pb.PROBE_ID in (";
			for(int i=0; i<ipsla.size(); i++) {
				qry += "?,";
			}
			qry = qry.substring(0, qry.length() - 1);
			qry += ") and mo.MOID not in (select moss.MOID from ManagedObjectStateSync moss where moss.MARKED_STATE=2);";
			ResultSet rs = null;
			PreparedStatement preparedStmt = null;
			try
			{		
				preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
				for (int i=0; i<ipsla.size(); i++) {
					preparedStmt.setString(i+1, ipsla.get(i));
				}
				rs = preparedStmt.executeQuery();
				while (rs.next())
				{
					moids.add(rs.getLong(1));
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally
			{
				try{
					if(rs != null) {
						rs.close();
					}
					if(preparedStmt != null) {
						preparedStmt.close();
					}
				}
				catch(SQLException se) {
					se.printStackTrace();
				}
			}
		}
		return moids;
	}
	
	/**
	 * Joins the elements with commas, e.g. [a, b, c] first becomes ",a,b,c" and then "a,b,c"; an
	 * empty list gives an empty string.
	 */
	private String listToCommaSepString(List mList) {
		String str = new String();
		int size = mList.size();
		for(int i=0; i<size; i++) {
			str += ","+mList.get(i);
		}
		if(str.length() > 0) {
			str = str.substring(1);
		}
		return str;
	}
	
	public List listElements(Properties filter) {
		// searchKey and searchValue are comma-separated lists paired by index, so searchValue must
		// be present and at least as long whenever searchKey is given.
		String searchKey = (String)filter.getProperty("searchKey");
		String searchValue = (String)filter.getProperty("searchValue");
		String filterParam = (String) filter.getProperty("customerID");
		String whereClause = "mo.SITEID in (?)";
		// A probeID filter replaces the customer filter and switches the condition from SITEID to
		// PROBEID.
		if(filter.getProperty("probeID")!=null){
			filterParam = (String) filter.getProperty("probeID");
			whereClause = "mo.PROBEID in (?)";
		}
		String type = null;
		String[] keys = null;
		String[] values = null;
		if(searchKey != null) {
			keys = searchKey.split(",");
			values = searchValue.split(",");
			for(int i=0; i<keys.length; i++) {
				if(keys[i].equals("endpointType")) {
					// Only the first endpointType key counts, and its value is lowercased for the
					// branch tests below.
					type = values[i].toLowerCase();
					break;
				}
			}
		}
		String query = new String();
		int count = 0;
		// Each branch is included when its type name contains the value, e.g. "sla" selects only
		// IPSLA, "i" selects all four and a missing type selects every branch.
		if(type == null || "disk".contains(type)) {
			// Region objects supply the probe name: each endpoint's PROBEID is matched to a Region
			// object's MOID.
			query +=  "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'Disk' as endpointType, mo.PARENTKEY from ManagedObject mo inner join (SELECT moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID and mo.TYPE='DISK' WHERE "+whereClause+" and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
			// count tracks the branches added, since each contributes one placeholder that later
			// receives filterParam.
			count++;
		}
		if(type == null || "accesspoint".contains(type)) {
			if(!query.isEmpty()) {
				query += " UNION ALL ";
			}
			query += "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'AccessPoint' as endpointType, mo.PARENTKEY from ManagedObject mo inner join (SELECT moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID INNER JOIN OpManagerObject op on mo.NAME = op.NAME and op.NAME in (select NAME from APDetails where ADVANCEMONITORING='true') WHERE "+whereClause+" and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
			count++;
		}
		if(type == null || "device".contains(type)) {
			if(!query.isEmpty()) {
				query += " UNION ALL ";
			}
			query += "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'Device' as endpointType, mo.PARENTKEY from  ManagedObject mo inner join (select moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID INNER JOIN OpManagerObject op on mo.NAME = op.NAME and op.NAME not in (select NAME from APDetails where ADVANCEMONITORING='true') WHERE "+whereClause+" and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
			count++;
		}
		if(type == null || "ipsla".contains(type)) {
			if(!query.isEmpty()) {
				query += " UNION ALL ";
			}
			String concat = (isPgsql) ? 
					"CONCAT('IpSla_',pb.PROBE_ID)" :
					"'IpSla_'+cast(pb.PROBE_ID as varchar)";
			// Unlike the other counting queries, this branch also lists unmanaged monitors with
			// STATE 5.
			query += "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'IPSLA' as endpointType, mo.PARENTKEY from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME="+concat+" inner join (select moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID WHERE "+whereClause+" and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
			count++;
		}
		return listElements(query, keys, values, count, filterParam);
	}
	
	/**
	 * Wraps the union so each row also carries its parent's display name, adds the non-type search
	 * clauses, then filters by status in Java; an empty query returns an empty list.
	 */
	private List listElements(String query, String[] keys, String[] values, int count, String filterParam) {
		List toRet = new ArrayList();
		Map<Integer, Map<String,String>> queryMap = new HashMap<>();
		int cnt = 0;
		if(!query.isEmpty()) {
			String status = null;
			// The subquery fetches the display name of the object named in PARENTKEY, used below
			// for disks.
			query = "SELECT temp.STATUS, temp.DISPLAYNAME, temp.ProbeName, temp.endpointType, (select mob.DISPLAYNAME from ManagedObject mob where mob.NAME=temp.PARENTKEY) as dispName from ("+query+") as temp";
			if(keys != null) {
				String condition = " WHERE ";
				String like = (isPgsql) ? " ilike " : " like ";
				String whereClause = new String();
				for(int i=0; i<keys.length; i++) {
					String key = keys[i];
					String value = values[i];
					switch(key) {
						case "status" :
							// Status is not put into SQL; it filters rows after the severity name
							// is resolved.
							status = value.toLowerCase();
							break;
						case "endpointType" :
							break;
						default :
							// Each remaining key adds one clause and stores its key and value
							// under a 1-based index that the binding loop reads in the same order.
							whereClause += (condition+"temp.?"+like+" '%?%'");
							cnt++;
							Map<String,String> temp = new HashMap<>();
							temp.put(key, value);
							queryMap.put(cnt, temp);
							condition = " AND ";
							break;
					}
				}
				query += (whereClause);
			}
			ResultSet rs = null;
			PreparedStatement preparedStmt = null;
			try
			{	
				preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
				int c = 1;
				// filterParam is bound once per union branch and must parse as a Long.
				for(int i=1; i<=count; i++) {
					preparedStmt.setLong(c, Long.valueOf(filterParam));
					c++;
				}
				for(int i=1; i<=cnt; i++) {
					Map<String,String> temp = queryMap.get(i);
					Map.Entry<String, String> entry = temp.entrySet().iterator().next();
					preparedStmt.setString(c, entry.getKey());
					c++;
					preparedStmt.setString(c, entry.getValue());
					c++;
				}
				rs = preparedStmt.executeQuery();
				while (rs.next())
				{
					String severity = SeverityInfo.getInstance().getName(rs.getInt(1));
					// The "Unknown" severity name is shown as "UnManaged", and the status filter
					// matches that label.
					if(severity.equals("Unknown")) {
						severity = "UnManaged";
					}
					// Case-insensitive substring match, e.g. status "un" keeps rows shown as
					// "UnManaged".
					if(status != null && !severity.toLowerCase().contains(status)) {
						continue;
					}
					HashMap map = new HashMap();
					String endpointType = rs.getString(4);
					String displayName = rs.getString(2);
					if(endpointType.equals("Disk")) {
						// Disks show their parent's display name in brackets, e.g. "Disk 0
						// (Array1)".
						displayName += " ("+rs.getString(5)+")";
					}
					map.put("displayName", displayName);
					map.put("probeName", rs.getString(3));
					map.put("status", severity);
					map.put("endpointType", endpointType);
					toRet.add(map);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			finally
			{
				try{
					if(rs != null) {
						rs.close();
					}
					if(preparedStmt != null) {
						preparedStmt.close();
					}
				}
				catch(SQLException se) {
					se.printStackTrace();
				}
			}
		}
		return toRet;
	}
	
	/**
	 * Reports all managed disks under one storage device as a single count change; nothing is sent
	 * when the device has no such disks.
	 */
	public void updateStorageCount(String moName, int state, Long siteID) {
		int count = getStorageDiskCount(new String[] {moName});
		if(count > 0) {
			updateManagedEndpointsCount(count, state, siteID, null);
		}
	}
	
	public Properties getDCServerPort() {
		// Returned as cached, even when an earlier build failed and left the properties empty.
		if(dcServerProps != null){
			return dcServerProps;
		}
		try {
			// Assigned before the query, so a failed query still caches the empty object.
			dcServerProps = new Properties();
			SelectQuery sq = new SelectQueryImpl(new Table("ADSProductDetails"));
			sq.addSelectColumn(new Column("ADSProductDetails","PRODUCT_ID"));
			sq.addSelectColumn(new Column("ADSProductDetails","PORT"));
			sq.addSelectColumn(new Column("ADSProductDetails","PROTOCOL"));
			sq.addJoin(new Join("ADSProductDetails","ADSProducts",new String[]{"PRODUCT_ID"}, new String []{"PRODUCT_ID"},2));
			Criteria tagNameCriteria = new Criteria(new Column("ADSProducts","TAG_NAME"),"DC",0);
			sq.setCriteria(tagNameCriteria);
			DataObject dataObject = DataAccess.get(sq);
			if (dataObject != null) {
				Iterator iterator = dataObject.getRows("ADSProductDetails");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					// If several detail rows exist for the DC tag, the last row's protocol and
					// port win.
					dcServerProps.setProperty("protocol", row.get("PROTOCOL").toString());
					dcServerProps.setProperty("port", row.get("PORT").toString());
				}	
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return dcServerProps;
	}
	
	/**
	 * Schedules a single run of addOrUpdateRMMParams 5 minutes later; the task cancels its own
	 * timer so that timer's thread ends, and each call creates a new timer.
	 */
	public void syncDBIfRequired(){
		try{
			Timer rmm_build_number_sync_scheduler = new Timer("RMM_DB_SYNC_SCHEDULER");
			rmm_build_number_sync_scheduler.schedule(new TimerTask() {
				@Override
				public void run() {
					addOrUpdateRMMParams();
					rmm_build_number_sync_scheduler.cancel();
				}
			}, 5*(60*1000));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void addOrUpdateRMMParams(){
	try{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmParams")); 
		selectQuery.addSelectColumn(new Column("RmmParams", "*"));
		// Selects the RmmParams row whose PARAM_NAME equals the single name in the array.
		Criteria criteria = new Criteria(new Column("RmmParams", "PARAM_NAME"), new String[] {"OpManager_RMM_FW_BUILDNUMBER"}, 8); 
		selectQuery.setCriteria(criteria);
		DataObject dObject = AdsCommonUtilExtn.getPersistence(new boolean[0]).get(selectQuery);
		String rmm_product = FileConstants.CONF_ACTUALDIR +"RMM"+ File.separator + "rmm-product.conf" ;
        Properties build_props =new Properties();
        // The build number and probe link are read from rmm-product.conf and stored in the fields
        // before the database is checked, so the getters work even if the write fails.
        build_props.load(new FileReader(rmm_product));
        String current_buildNumber = build_props.getProperty("rmm_fw_buildnumber");
		rmmProbeExeLink = build_props.getProperty("probe_exe_download_link");
		rmmBuildNumber = current_buildNumber;
		// No stored row yet, so one is inserted with the current build number and subscribers are
		// synchronised.
		if(dObject.isEmpty()){
			DataObject dataObject = AdsCommonUtilExtn.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("RmmParams");
			long currentTime=System.currentTimeMillis();
			row.set("PARAM_NAME","OpManager_RMM_FW_BUILDNUMBER");
			row.set("PARAM_VALUE",current_buildNumber);
			row.set("MODIFIED_TIME",currentTime);
			dataObject.addRow(row);
			AdsCommonUtilExtn.getPersistence(new boolean[0]).add(dataObject);
			DBSynchronizer.syncWithSubscribers();
		}else{
			Iterator itr = dObject.getRows("RmmParams");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				String buildNumber = String.valueOf(row.get("PARAM_VALUE"));
				// Written and synchronised only when the stored value differs, so an unchanged
				// build causes no update.
				if(!buildNumber.equals(current_buildNumber)){
					long currentTime=System.currentTimeMillis();
					row.set("PARAM_VALUE",current_buildNumber);
					row.set("MODIFIED_TIME",currentTime);
					dObject.updateRow(row);
					AdsCommonUtilExtn.getPersistence(new boolean[0]).update(dObject);
					DBSynchronizer.syncWithSubscribers();
				}
			}
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
	}

	public String getRMMBuildNumber() {
		return rmmBuildNumber;
	}
	
	public String getRMMProbeExeLink() {
		return rmmProbeExeLink;
	}	

	/**
	 * Asks the remote product for its add-on details; any failure, null or empty response returns
	 * false.
	 */
	public boolean isMultiLangEnabled() {
		String productName = "DC";
		Long productId = productTagNameToId.get(productName);
		try {
			RestAPI restAPI = new RestAPI();		
			Properties reqParams = new Properties();
			Long apiId = RestAPIUtil.getAPIId(productId,"GET_ADDON_DETAILS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);		
			Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
			if(responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
				return false;
			}
			JSONObject jsonObject = (JSONObject)responseJSON;	
			if(jsonObject.length() == 0){
				return false;
			}
			// A missing key makes getBoolean throw, which the catch turns into false.
			Boolean isMultiLangEnabled = jsonObject.getBoolean("isMultiLangEnabled");
			if(isMultiLangEnabled == null) {
				return false;
			}
			return isMultiLangEnabled;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the LANGUAGE stored for the user, or null when the lookup fails or finds no row.
	 */
	public String getUserLanguage(long userID){
		String lang = null;
		try{
			Criteria con = new Criteria(new Column("USERWEBCLIENTSTATEPROPS","USERID"),Long.valueOf(userID),0);
			DataObject obj = DataAccess.get("USERWEBCLIENTSTATEPROPS",con);
				if(obj != null){
					Row row = obj.getRow("USERWEBCLIENTSTATEPROPS");
					lang = (String)row.get("LANGUAGE");
				}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return lang;
	}
}
