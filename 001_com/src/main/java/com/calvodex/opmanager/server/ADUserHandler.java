/*
 * Manages end-user accounts kept in the AccountDetails table and the wireless access points they
 * connect through. Accounts arrive from a native Windows import, from a background fetch over a
 * URL and token, or from a form, and are read back as lists of field maps. Read methods build
 * queries through the persistence API or raw SQL and return empty results, zero or partial maps
 * when anything fails, because exceptions are caught and printed. getAllEndUsers records the
 * account names it returns in shared state, which getEndUserList later checks against the licensed
 * end-user count.
 */
package com.calvodex.opmanager.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.wlan.APObject;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

/**
 * Single shared instance, created lazily through getInstance so the native library is loaded at
 * most once per JVM.
 */
public class ADUserHandler {

	private static ADUserHandler handler = null;
	/**
	 * Account names from the latest non-empty getAllEndUsers result, or null before any such call;
	 * replaced on each such call and shared by every caller of the singleton.
	 */
	private List endUserList = null;
	private LicenseUtil license = LicenseUtil.getInstance();

	/**
	 * The native library is only loaded on Windows; elsewhere only a log line is written, so
	 * importUser has no native code bound to it and would fail when called.
	 */
	private ADUserHandler() {
		if (System.getProperty("os.name").contains("Windows")) {
			System.loadLibrary("ADUserHandler");
		} else {
			OpManagerLogger.printLog(1, "DLL file can be instantiated in windows OS machine only");
		}
	}

	/**
	 * Synchronized so two threads calling at once cannot both see null and load the library twice.
	 */
	public synchronized static ADUserHandler getInstance() {
		if (handler == null) {
			handler = new ADUserHandler();
		}
		return handler;
	}

	public native ArrayList importUser(String domainControllerName, String userName, String password);

	/**
	 * Returns at once; the import runs on a separate named thread, so callers get no result or
	 * error from it.
	 */
	public void importADEndUserDetails(final String domainControllerName, final String userName, final String password) {
		Thread importADUser_th = new Thread(new ADEndUser(domainControllerName, userName, password), "importADUser_Thread");
		importADUser_th.start();
	}

	/**
	 * Returns accounts sorted by display name, optionally limited by TYPE and, when date is given,
	 * joined to MAC and access-point history rows. Only the value "today" sets the calendar used
	 * for the start-time filter.
	 */
	public List<Map> getAllEndUsers(final String type, String date) {
		List adList = new ArrayList();
		ResultSet rs = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AccountDetails"));
			sq.addSelectColumn(new Column("AccountDetails", "*"));
			sq.addSortColumn(new SortColumn("AccountDetails", "DISPLAYNAME", true));
			if (type != null && !"".equals(type)) {
				sq.setCriteria(new Criteria(new Column("AccountDetails", "TYPE"), type, 0));
			}
			if (date != null && !"".equals(date)) {
				sq.addSelectColumn(new Column("UserMACAssociation", "*"));
				sq.addSelectColumn(new Column("UserToAPAssociationHistory", "*"));
				Calendar cal = null;
				if (date.equals("today")) {
					cal = getTodayCal();
				}
				sq.addJoin(new Join("AccountDetails", "UserMACAssociation", new String[] { "ACCOUNTNAME" }, new String[] { "USERNAME" }, 2));
				sq.addJoin(new Join("UserMACAssociation", "UserToAPAssociationHistory", new String[] { "ID" }, new String[] { "USERID" }, 2));
				sq.setCriteria(new Criteria(new Column("UserToAPAssociationHistory", "STARTTIME"), new Long(cal.getTimeInMillis()), 4));
			}
			DataObject selDO = DataAccess.get(sq);
			if (!selDO.isEmpty()) {
				// The recorded name list is only replaced when the query returns rows; an empty
				// result leaves the previous list in place.
				this.endUserList = new ArrayList();
				Iterator<Row> itr = selDO.getRows("AccountDetails");
				List noImgList = new ArrayList();
				while (itr.hasNext()) {
					Row row = itr.next();
					String img = (String) row.get("IMAGE");
					Map acMap = new HashMap();
					acMap.put("ACCOUNTID", row.get("ACCOUNTID"));
					acMap.put("ACCOUNTNAME", row.get("ACCOUNTNAME"));
					acMap.put("DISPLAYNAME", row.get("DISPLAYNAME"));
					acMap.put("EMPLOYEEID", row.get("EMPLOYEEID"));
					acMap.put("MAILID", row.get("MAILID"));
					acMap.put("MOBILE", row.get("MOBILE"));
					acMap.put("TELEPHONE", row.get("TELEPHONE"));
					acMap.put("DEPARTMENT", row.get("DEPARTMENT"));
					acMap.put("DESIGNATION", row.get("DESIGNATION"));
					acMap.put("GENDER", row.get("GENDER"));
					// Accounts with an image go straight into the result and the rest are held
					// back, so imaged users come first; with display names B (image), A (none), C
					// (image) the result is B, C, A.
					if (img != null && !img.equals("NONE")) {
						acMap.put("IMAGE", img);
						adList.add(acMap);
					} else {
						noImgList.add(acMap);
					}
					this.endUserList.add(row.get("ACCOUNTNAME"));
				}
				if (!noImgList.isEmpty())
					adList.addAll(noImgList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
			}
		}
		return adList;
	}

	public List getEndUserList() {
		// Gives the list only outside evaluation mode and when it fits the licence; with a
		// licensed count of "50", a list of 51 names yields null, as does a list never filled.
		if (!LicenseUtil.isEvaluationUserNew() && this.endUserList != null && this.endUserList.size() <= Integer.parseInt(this.license.getEndUserCount())) {
			return this.endUserList;
		}
		return null;
	}

	/**
	 * Builds one account's field map and adds a "userMacList" of its MAC addresses with their
	 * current IP and IP start time, taken from history rows whose endtime is -1.
	 */
	public Map<String, Object> getEndUserDetails(Long accountID) {
		Map acMap = new HashMap();
		ResultSet rs = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AccountDetails"));
			sq.addSelectColumn(new Column("AccountDetails", "*"));
			sq.setCriteria(new Criteria(new Column("AccountDetails", "ACCOUNTID"), accountID, 0));
			DataObject selDO = DataAccess.get(sq);
			if (!selDO.isEmpty()) {
				Row acRow = selDO.getRow("AccountDetails");
				acMap.put("ACCOUNTID", acRow.get("ACCOUNTID"));
				acMap.put("ACCOUNTNAME", acRow.get("ACCOUNTNAME"));
				acMap.put("DISPLAYNAME", acRow.get("DISPLAYNAME"));
				acMap.put("EMPLOYEEID", acRow.get("EMPLOYEEID"));
				acMap.put("MAILID", acRow.get("MAILID"));
				acMap.put("MOBILE", acRow.get("MOBILE"));
				acMap.put("DESIGNATION", acRow.get("DESIGNATION"));
				acMap.put("TELEPHONE", acRow.get("TELEPHONE"));
				acMap.put("DEPARTMENT", acRow.get("DEPARTMENT"));
				acMap.put("COMPANY", acRow.get("COMPANY"));
				acMap.put("STREET", acRow.get("STREET"));
				acMap.put("LOCATION", acRow.get("LOCATION"));
				acMap.put("STATE", acRow.get("STATE"));
				acMap.put("COUNTRY", acRow.get("COUNTRY"));
				acMap.put("POSTALCODE", acRow.get("POSTALCODE"));
				acMap.put("GENDER", acRow.get("GENDER"));
				String img = (String)acRow.get("IMAGE");
				// The IMAGE key is left out when no image is stored or the value is "NONE", so
				// callers must treat a missing key as no picture.
				if (img != null && !img.equals("NONE"))
					acMap.put("IMAGE", acRow.get("IMAGE"));
			}
			// The account id is appended into the SQL text, so the query joins account name to MAC
			// rows and MAC id to IP history for that one account.
			String ipQry = "select usermac.macaddress,userip.ipaddress,userip.starttime from AccountDetails acc join UserMacAssociation usermac on acc.accountname=usermac.username " + " join UserToIPAssociationHistory userip on usermac.id=userip.userid where acc.accountid=" + accountID + " and userip.endtime=-1";
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(ipQry));
			List<Map> macList = new ArrayList<>();
			while (rs.next()) {
				Map macMap = new HashMap();
				macMap.put("macAddress", rs.getString(1));
				macMap.put("ipAddress", rs.getString(2));
				macMap.put("ipStartTime", rs.getLong(3));
				macList.add(macMap);
			}
			acMap.put("userMacList", macList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
			}
		}
		return acMap;
	}

	/**
	 * Matches the text anywhere within account name, display name or employee id, each wrapped in
	 * "*" wildcards; "ann" becomes "*ann*".
	 */
	public List<Map> searchEndUser(String searchString) {
		DataObject searchDO;
		List<Map> adList = new ArrayList<>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AccountDetails"));
			sq.addSelectColumn(new Column("AccountDetails", "*"));
			sq.setCriteria(new Criteria(new Column("AccountDetails", "ACCOUNTNAME"), "*" + searchString + "*", 2, false).or(new Criteria(new Column("AccountDetails", "DISPLAYNAME"), "*" + searchString + "*", 2, false)).or(new Criteria(new Column("AccountDetails", "EMPLOYEEID"), "*" + searchString + "*", 2)));
			// Sorting by employee id then display name only fixes order within each group, since
			// getUserList moves accounts without an image after those with one.
			sq.addSortColumn(new SortColumn("AccountDetails", "EMPLOYEEID", true));
			sq.addSortColumn(new SortColumn("AccountDetails", "DISPLAYNAME", true));
			searchDO = DataAccess.get(sq);
			if (!searchDO.isEmpty())
				adList = getUserList(searchDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adList;
	}

	/**
	 * Turns each AccountDetails row into a map of summary fields, keeping the imaged-first
	 * ordering used by getAllEndUsers, but does not touch the shared name list.
	 */
	public List<Map> getUserList(DataObject adDO) throws Exception {
		List<Map> adList = new ArrayList<>();
		Iterator<Row> itr = adDO.getRows("AccountDetails");
		List noImgList = new ArrayList();
		while (itr.hasNext()) {
			Row row = itr.next();
			String img = (String) row.get("IMAGE");
			Map acMap = new HashMap();
			acMap.put("ACCOUNTID", row.get("ACCOUNTID"));
			acMap.put("ACCOUNTNAME", row.get("ACCOUNTNAME"));
			acMap.put("DISPLAYNAME", row.get("DISPLAYNAME"));
			acMap.put("EMPLOYEEID", row.get("EMPLOYEEID"));
			acMap.put("MAILID", row.get("MAILID"));
			acMap.put("MOBILE", row.get("MOBILE"));
			acMap.put("TELEPHONE", row.get("TELEPHONE"));
			acMap.put("DEPARTMENT", row.get("DEPARTMENT"));
			acMap.put("DESIGNATION", row.get("DESIGNATION"));
			acMap.put("GENDER", row.get("GENDER"));
			if (img != null && !img.equals("NONE")) {
				acMap.put("IMAGE", img);
				adList.add(acMap);
			} else {
				noImgList.add(acMap);
			}
		}
		if (!noImgList.isEmpty())
			adList.addAll(noImgList);
		return adList;
	}

	/**
	 * Counts accounts of TYPE "AD"; returns 0 when the query fails or yields no row.
	 */
	public int getADEndUserCount() {
		int count = 0;
		Connection conn = null;
		DataSet ds = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AccountDetails"));
			sq.addSelectColumn(new Column("AccountDetails", "*").count());
			sq.setCriteria(new Criteria(new Column("AccountDetails", "TYPE"), "AD", 0));
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			if (ds.next())
				count = ((Integer)ds.getValue(1)).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the dataset before its connection and ignores errors while closing, so a
			// close failure never replaces the count.
			try {
				if (ds != null)
					ds.close();
				if (conn != null)
					conn.close();
			} catch (Exception exception) {}
		}
		return count;
	}

	/**
	 * Same counting as getADEndUserCount but for accounts of TYPE "people".
	 */
	public int getPeopleUserCount() {
		int count = 0;
		Connection conn = null;
		DataSet ds = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AccountDetails"));
			sq.addSelectColumn(new Column("AccountDetails", "*").count());
			sq.setCriteria(new Criteria(new Column("AccountDetails", "TYPE"), "people", 0));
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			if (ds.next())
				count = ((Integer)ds.getValue(1)).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ds != null)
					ds.close();
				if (conn != null)
					conn.close();
			} catch (Exception exception) {}
		}
		return count;
	}

	/**
	 * Starts the fetch on a new thread and returns at once, like importADEndUserDetails.
	 */
	public void addUserFromPeople(final String url, final String authtoken) {
		(new Thread(new PeopleEndUser(url, authtoken))).start();
	}

	/**
	 * Writes every uploaded file part of the multipart request to users/EndUsers/<imgName>.jpeg
	 * under the root directory; if several parts are files, each overwrites the same path and the
	 * last one stays.
	 */
	public void addEndUserImg(String imgName, HttpServletRequest request) {
		try {
			DiskFileUpload upload = new DiskFileUpload();
			List fileItems = upload.parseRequest(request);
			Iterator itr = fileItems.iterator();
			while (itr.hasNext()) {
				FileItem item = (FileItem)itr.next();
				if (!item.isFormField()) {
					String folderStoragePath = PureUtils.rootDir + "users" + File.separator + "EndUsers";
					File fileStorPath = new File(folderStoragePath);
					if (!fileStorPath.exists())
						fileStorPath.mkdirs();
					File uploadedFile = new File(folderStoragePath + File.separator + imgName + ".jpeg");
					// Comparing canonical paths skips any name that would resolve outside the
					// EndUsers folder, such as one containing "../"; the part is logged and the
					// loop moves on.
					if (!uploadedFile.getCanonicalPath().startsWith(fileStorPath.getCanonicalPath() + File.separator)) {
						OpManagerLogger.printLog(1, "End user image name does not resolve inside the EndUsers folder: " + imgName);
						continue;
					}
					uploadedFile.setReadable(true);
					uploadedFile.setWritable(true);
					// An existing image is deleted and the File rebuilt before writing, so the
					// upload replaces the old picture rather than failing on it.
					if (uploadedFile.exists())
						if (uploadedFile.delete())
							uploadedFile = new File(folderStoragePath + File.separator + imgName + ".jpeg");
					item.write(uploadedFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one account of TYPE "manual" from request parameters; errors, such as a rejected
	 * insert, are logged and not passed to the caller.
	 */
	public void addAccountDetailsManual(HttpServletRequest request) {
		try {
			DataObject accountDO = (DataObject)new WritableDataObject();
			Row row = new Row("AccountDetails");
			row.set("ACCOUNTNAME", request.getParameter("ACCOUNTNAME"));
			row.set("DISPLAYNAME", request.getParameter("DISPLAYNAME"));
			row.set("EMPLOYEEID", request.getParameter("EMPLOYEEID"));
			row.set("MAILID", request.getParameter("MAILID"));
			row.set("MOBILE", request.getParameter("MOBILE"));
			row.set("TELEPHONE", request.getParameter("TELEPHONE"));
			row.set("DESIGNATION", request.getParameter("DESIGNATION"));
			row.set("DEPARTMENT", request.getParameter("DEPARTMENT"));
			row.set("STREET", request.getParameter("STREET"));
			row.set("LOCATION", request.getParameter("LOCATION"));
			row.set("STATE", request.getParameter("STATE"));
			row.set("COUNTRY", request.getParameter("COUNTRY"));
			// The stored image path is built from account name and employee id, e.g. "jdoe" and
			// "42" give "/users/EndUsers/jdoe-42.jpeg"; an upload through addEndUserImg must use
			// imgName "jdoe-42" for this path to point at it.
			row.set("IMAGE", "/users/EndUsers/" + request.getParameter("ACCOUNTNAME") + "-" + request.getParameter("EMPLOYEEID") + ".jpeg");
			row.set("TYPE", "manual");
			accountDO.addRow(row);
			DataAccess.add(accountDO);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occurred while adding End user details manually..", e);
		}
	}

	/**
	 * Collects dashboard counts since local midnight: connections, distinct devices, distinct
	 * users, total accounts and total access points. A key is absent when its query returns no row
	 * or an earlier query throws.
	 */
	public Map<String, Object> getLatestActivity() {
		String totalDeviceQry;
		String totalUserQry;
		String todayConnectionQry;
		String apQry;
		Map userMap = new HashMap();
		Calendar cal = getTodayCal();
		totalDeviceQry = "select count(distinct mac.id) as TodayTotalDevice from usertoapassociationhistory ap  inner join usermacassociation mac  on ap.userid=mac.id where starttime>" + cal.getTimeInMillis();
		// AccountDetails is cross-joined with a one-row subquery of today's distinct user names
		// and grouped by that count, giving one row of today's users and all accounts; with no
		// accounts no row comes back and both keys stay unset.
		totalUserQry = "select TodayTotalUser, count(AccountDetails.AccountID) TotalEndUser from AccountDetails, (select count(distinct mac.username) as TodayTotalUser from usertoapassociationhistory ap  inner join usermacassociation mac  on ap.userid=mac.id where starttime>" + cal.getTimeInMillis() + ") as temp  group by TodayTotalUser";
		todayConnectionQry = "select count(*) from UserToAPAssociationHistory where starttime>" + cal.getTimeInMillis();
		apQry = "select count(*) from APObject";

		ResultSet rs1 = null, rs2 = null, rs3 = null, rs5 = null;
		try {
			rs1 = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(todayConnectionQry));
			while (rs1.next()) {
				userMap.put("todayTotalConnections", Integer.valueOf(rs1.getInt(1)));
			}
			rs2 = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(totalDeviceQry));
			while (rs2.next()) {

				userMap.put("todayConnectedDeviceCount", Integer.valueOf(rs2.getInt(1)));
			}
			rs3 = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(totalUserQry));
			while (rs3.next()) {
				userMap.put("todayConnectedUserCount", Integer.valueOf(rs3.getInt(1)));
				userMap.put("totalEndUser", Integer.valueOf(rs3.getInt(2)));
			}
			rs5 = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(apQry));
			while (rs5.next()) {
				userMap.put("totalAccessPoints", Integer.valueOf(rs5.getInt(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs1 != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs1, null);
			}

			if (rs2 != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs2, null);
			}

			if (rs3 != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs3, null);
			}

			if (rs5 != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs5, null);
			}
		}
		return userMap;
	}

	// Start of the current day (hour, minute, second and millisecond cleared)
	private Calendar getTodayCal() {
		Calendar cal = Calendar.getInstance();
		cal.set(11, 0);
		cal.set(12, 0);
		cal.set(13, 0);
		cal.set(14, 0);
		return cal;
	}

	/**
	 * Lists every access point joined to its managed object by MOID, one map per point with name,
	 * address, placement and coordinates.
	 */
	public List<Map<String, Object>> getAllAccessPoints() {
		List<Map<String, Object>> apList = new ArrayList<>();
		ResultSet rs = null;

		try {
			String qry = "select mo.NAME,DISPLAYNAME,IPADDRESS,LOCATION,BUILDING,FLOOR,LONGITUDE,LATITUDE,ALTITUDE from APObject apobj inner join ManagedObject mo on apobj.MOID=mo.MOID";

			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
			while (rs.next()) {
				Map<String, Object> apMap = new HashMap<>();

				apMap.put("name", rs.getString(1));
				apMap.put("displayName", rs.getString(2));
				apMap.put("ipAddress", rs.getString(3));
				apMap.put("location", rs.getObject(4));
				// getInt returns 0 for a NULL building or floor, so 0 cannot be told apart from an
				// unset value here.
				apMap.put("building", Integer.valueOf(rs.getInt(5)));
				apMap.put("floor", Integer.valueOf(rs.getInt(6)));
				apMap.put("longitude", rs.getString(7));
				apMap.put("latitude", rs.getString(8));

				apMap.put("altitude", rs.getString(9));
				apList.add(apMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (rs != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
			}
		}

		return apList;
	}

	/**
	 * Changes only the display name, longitude and latitude present in the map; keys that are
	 * absent or null keep the stored values.
	 */
	public void updateAccessPoint(Map<String, String> paramMap) {
		APObject apObj = null;
		String apName = (String)paramMap.get("apName");
		TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		try {
			// checkOut hands back the object that unlock releases in the finally block, which runs
			// whether or not the update succeeded; if checkOut throws, apObj stays null and no
			// unlock is tried.
			apObj = (APObject)topoApi.checkOut(apName, 5);
			if (paramMap.get("displayName") != null) {
				apObj.setDisplayName(paramMap.get("displayName"));
			}

			if (paramMap.get("longitude") != null) {
				apObj.setLongitude(paramMap.get("longitude"));
			}

			if (paramMap.get("latitude") != null) {
				apObj.setLatitude(paramMap.get("latitude"));
			}

			topoApi.updateObject(apObj, true, true);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occurred while updating Access Point details:: ", e);
		} finally {

			if (apObj != null) try {
				topoApi.unlock(apObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A first id of "-1" deletes every AccountDetails row; otherwise only rows whose ACCOUNTID
	 * matches one of the given ids are deleted. An empty array fails on the index and is only
	 * logged.
	 */
	public void deleteEndUser(String[] endUserIds) {
		try {
			if ("-1".equals(endUserIds[0])) {
				DataAccess.delete("AccountDetails", (Criteria)null);
			} else {
				DataAccess.delete(new Criteria(new Column("AccountDetails", "ACCOUNTID"), endUserIds, 8));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occurred while deleting End user." + Arrays.toString((Object[])endUserIds), e);
		}
	}
}
