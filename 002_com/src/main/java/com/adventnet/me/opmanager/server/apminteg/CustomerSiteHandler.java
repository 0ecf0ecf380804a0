/*
 * Works out customer and site scope for users, objects and groups, and keeps the chosen site in
 * the HTTP session. Most methods read the user-group, group, managed-object and object-site
 * mapping tables through pooled connections, and one fetches a single value from a remote servlet
 * over HTTP. Their results become quoted SQL "in" lists, so callers can append them to other
 * queries. Per-thread selection properties (custName, siteId) from CustomThreadLocal drive the
 * site-name filter and the object membership checks, while static fields hold values shared by
 * every thread. Database and remote failures are printed and swallowed, so callers get whatever
 * was gathered or the method's default.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.fe.topo.TopoFE;
import com.adventnet.nms.fe.topo.TopoSessionBean;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Handles some common operations associated with the Customer Site. Also manages the set as well
 * as get operations for a single unit of the customer-site hierarchy
 *
 */
public class CustomerSiteHandler {

    //Variable to store the customer name
    private static String customer_name = null;

    //Variables to store the customer,site details in the session
    public static String customerNameInSession = null;
    public static String siteNameInSession = null;
    public static String siteIdInStringSession = null;

    public static final String USER_KEY = "userName";

    public static Properties siteIdsVsSiteWithCustomerNamesProps = new Properties();

    /**
     * Sets the customer name
     *
     * @param custName name of the customer to set
     */
    public static void setCustomerName(String custName) {
        // The field is static, so this value is shared by every thread and session until the next
        // call replaces it.
        customer_name = custName;
    }

    /**
     * Returns the current customer name
     *
     * @return customer_name
     */
    public static String getCustomerName() {
        return customer_name;
    }

    /*
     * Identifies whether the user taking this login is having customer access or not
     * Returns true if the current user is having customer access, false otherwise
     */
    public static boolean isCustomerLogin(String userName) {
        try {
            String domainName = "NULL";
            if (userName.indexOf("\\") > 0) {
                // The regex "\\\\" matches a single backslash, and only the first two parts are
                // used.
                String[] uName = userName.split("\\\\");
                domainName = uName[0];
                userName = uName[1];
            }
            return UserUtil.getInstance().isCustomerLogin(userName, domainName);
        } catch (Exception e) {
            // Any failure, including a null user name, is reported as a non-customer login.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a comma-separated, single-quoted list of site names for a customer from group names
     * of the form "<site>-<customer>_bv". For customer "acme", the group "north-acme_bv"
     * contributes 'north'. It returns an empty string when nothing matches or the query fails.
     */
    public static String getSiteCondnForUser(String customerName, String userName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer condn = new StringBuffer();
        try {
            String groupNameFormatStr = "-"+customerName + "_bv";
            String query = "SELECT DISTINCT GROUPNAME FROM USERGROUPTABLE where USERNAME=? AND GROUPNAME LIKE ?";
            // Users outside the CUSTOMERS group see every matching group in GROUPTABLE, while
            // CUSTOMERS members see only the groups they belong to. The two queries take different
            // parameter counts, which is why paramIndex is tracked.
            boolean privilegedToAll = isPrivilegedToAllComponents(userName);
            if(privilegedToAll){
                query = "SELECT DISTINCT NAME FROM GROUPTABLE where NAME LIKE ?";
            }
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            int paramIndex = 1;
            if(!privilegedToAll){
                ps.setString(paramIndex++, userName);
            }
            // The leading "%" makes the LIKE pattern match names that end with "-<customer>_bv".
            ps.setString(paramIndex, "%"+groupNameFormatStr);
            rs = ps.executeQuery();
            while(rs.next()){
                String groupName = rs.getString(1);
                // Cutting at the first occurrence of the suffix leaves the site part. A group
                // named exactly "-<customer>_bv" gives an empty name, which is skipped.
                groupName = groupName.substring(0, groupName.indexOf(groupNameFormatStr));
                if(!groupName.equals(""))
                    condn.append("'").append(groupName).append("'").append(",");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        String tempStr = condn.toString();
        if(!tempStr.equals("")){
            // Removes the trailing comma left by the loop, so "'a','b'," becomes "'a','b'".
            tempStr = tempStr.substring(0, tempStr.length()-1);
        }
        return tempStr;
    }

    /**
     * Sends the query as a GET parameter to a servlet on the host configured for the plugin and
     * reads the reply as a properties stream. It returns one of the reply's values, or null if the
     * request or parsing fails.
     */
    public static String getSingleStringValueFromAPMDB(String query) {
        ResultSet rs = null;
        String toRet = null;
        try {
            Properties respProps = null;

            Properties apmProps = APIUtil.getInstance().getPluginProps("AppManager");

            String host = (String) apmProps.get("HOST");
            // A missing or non-numeric port throws here and is caught by the outer handler, so the
            // method returns null.
            int portString = Integer.parseInt(apmProps.get("port").toString());
            String protocol = (String) apmProps.get("PROTOCOL");
            String action = "getValueFromAPMDB";

            String urlString = protocol + "://" + host + ":" + portString;

            // The query is encoded so that spaces, quotes and '&' survive as one URL parameter.
            // The single-argument form uses the platform default charset.
            query = URLEncoder.encode(query);

            String urlString1 = urlString + "/servlets/IT360UtilitiesServlet";
            urlString1 = urlString1 + "?action=" + action + "&query=" + query;

            URL url = null;
            HttpURLConnection conn = null;

            try {
                url = new URL(urlString1);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                conn.connect();

                // Process response
                conn.getResponseCode();

                conn.getResponseCode();

                conn.getResponseMessage();

                respProps = new Properties();
                // A non-success HTTP status makes getInputStream throw, and the inner catch then
                // leaves the result null.
                respProps.load(conn.getInputStream());

                String key = null;

                // Properties is a hashtable, so if the reply holds several keys, the value kept is
                // whichever comes last in enumeration order. A single-key reply gives a
                // predictable result.
                Enumeration e = respProps.keys();

                while (e.hasMoreElements()) {
                    key = (String) e.nextElement();
                    toRet = respProps.getProperty(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    if (rs != null) {
                        rs.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        return toRet;
    }

    /**
     * Deletes, through the topology session, every managed object whose SITEID matches. A failed
     * lookup gives an empty list, so nothing is deleted.
     */
    public static void deleteSite(String siteId) {
        Vector objs = getAssociatedObjForSite(siteId);
        deleteObjects(objs);
    }

    /**
     * Returns null when the topology module is not initialized, after logging the failure, so
     * callers must check for null.
     */
    private static TopoSessionBean getTopoSession() {
        TopoSessionBean topoSession = null;
        try {
            topoSession = TopoFE.getTopoSession();
        } catch (ModuleNotInitializedException e) {
            NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("Exception while getting the reference to TopoSessionBean in TopoOperations"), e);
        }
        return topoSession;
    }

    public static void deleteObjects(Vector networkObjs) {
        // Copying into a String array means every element must be a String. Any other element type
        // throws ArrayStoreException.
        Object[] devices = networkObjs.toArray(new String[networkObjs.size()]);
        if (devices != null && devices.length > 0) {
            TopoSessionBean topoSession = null;
            topoSession = getTopoSession();
            if (topoSession != null) {
                for (int i = 0; i < devices.length; i++) {
                    String deviceName = (String) devices[i];
                    try {
                        // Deletion runs as the "admin" user and also removes sub-elements. A
                        // RemoteException on one device is printed, and the loop moves on to the
                        // next.
                        topoSession.deleteObjectAndSubElements("admin", deviceName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Collects the NAME of each managed object tied to the site id, returning an empty or partial
     * list on failure.
     */
    public static Vector<String> getAssociatedObjForSite(String siteID) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Vector<String> objList = new Vector<String>();
        try {
            String query = "SELECT NAME FROM  ManagedObject WHERE SITEID=?";
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            ps.setString(1, siteID);
            rs = ps.executeQuery();
            while (rs.next()) {
                String name = rs.getString("NAME");
                objList.add(name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        return objList;
    }

    /**
     * Identifies if the user is privileged to check all the components in site selection drop down.
     *
     * @param userName
     * @return
     */
    public static boolean isPrivilegedToAllComponents(String userName) {
        // The default is true, so a user with no group rows, or a failed query, counts as
        // privileged. Only a CUSTOMERS membership, matched without regard to case, turns it false.
        boolean toReturn = true;
        ResultSet rs = null;
        PreparedStatement ps = null;
        //users belonging to the CUSTOMERS group are not privileged to see all sites
        String query = "select GROUPNAME from UserGroupTable where USERNAME=?";
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            ps.setString(1, userName);
            rs = ps.executeQuery();
            while(rs.next()) {
                if("CUSTOMERS".equalsIgnoreCase(rs.getString(1))) {
                    toReturn = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(rs!=null) rs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(ps!=null) ps.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * Return the site names vector for user.
     *
     * @param userName
     * @return
     */
    public static Vector getFilteredSiteNamesForUser(String userName) {
        /*Getting the Selected Customer Name*/
        Properties csProps = CustomThreadLocal.customTLObj.get();
        // The thread-local properties must already be set for this thread. The lookup sits outside
        // the try block, so a missing value throws to the caller instead of being swallowed.
        String selectedCust = csProps.getProperty("custName");
        String selectedCustBV = selectedCust+"_bv";

        Vector filteredSitesVector = new Vector();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Returns the user's groups that exist in GroupTable and share a name with a managed
            // object, sorted by that object's display name. DISTINCT applies to the pair of group
            // name and display name.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT DISTINCT(UserGroupTable.GROUPNAME), ManagedObject.DISPLAYNAME FROM GroupTable,UserGroupTable, ManagedObject WHERE UserGroupTable.USERNAME=? AND GroupTable.NAME=UserGroupTable.GROUPNAME AND ManagedObject.NAME=GroupTable.NAME AND UserGroupTable.GROUPNAME like ? ORDER BY ManagedObject.DISPLAYNAME");
            ps.setString(1, userName);
            ps.setString(2, "%-"+selectedCustBV);
            rs = ps.executeQuery();
            while (rs.next()) {
                String siteBVName = rs.getString(1).trim();
                // Only the first "_bv" is removed and the customer part is kept, so
                // "north-acme_bv" becomes "north-acme".
                String siteName = siteBVName.replaceFirst("_bv", "");
                filteredSitesVector.add(siteName.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(rs!=null)
                try {
                    rs.close();
                } catch (Exception e) {
                    //do nothing
                }
            if(ps!=null)
                try {
                    ps.close();
                } catch (Exception e) {
                    //do nothing
                }
        }
        return filteredSitesVector;
    }

    /**
     * Return site based assignned resources Ids vector.
     *
     * @param siteId
     * @param  filteredResIdVector
     * @return filteredResId Vector
     */
    public static Vector filterSiteBasedResourceIds(int siteId,Vector filteredResIdVector) {
        // A null vector is replaced with a new one. Otherwise the object names are appended to the
        // caller's existing contents, and duplicates are kept.
        if (filteredResIdVector == null) {
            filteredResIdVector = new Vector();
        }
        ResultSet rs = null;
        try {
            // The int site id is placed directly into the statement text.
            rs = ConnectionPool.getInstance().executeQueryStmt("SELECT OBJNAME FROM OBJECT_SITE_MAPPING where SITEID=" + siteId);
            while (rs.next()) {
                String objName = rs.getString(1).trim();
                filteredResIdVector.add(objName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
        return filteredResIdVector;
    }

    /**
     * forms the resource id condition or returns an undefined condition
     *
     * @param column
     * @param v
     * @return
     */
    public static String getCondition(String column, Vector v) {
        // Joins the values into a quoted list, so column "ID" with [a, b] gives "ID in ('a','b')".
        // An empty vector gives "ID in ('')", which matches only an empty value. Each value is
        // inserted through its toString as is.
        StringBuffer sb = new StringBuffer(column + " in (");
        if (v.size() > 0) {
            for (int i = 0; i < v.size(); i++) {
                if ((i + 1) == v.size()) {
                    sb.append("\'" + v.get(i) + "\')");
                } else {
                    sb.append("\'" + v.get(i) + "\',");
                }
            }
        } else {
            sb.append("\'\')");
        }
        return sb.toString();
    }

    /**
     * Set the site info to the session
     *
     * @param request
     * @param siteId
     * @param siteName
     */
    public static void setSiteProp(HttpServletRequest request, String siteId, String siteName) {
        // Both values must be non-null, or the session is left unchanged.
        if (siteId != null && siteName != null) {
            request.getSession().setAttribute("siteId", siteId);
            request.getSession().setAttribute("siteName", siteName);
        }
    }

    /**
     * Clear the siteInfo from the session.
     *
     * @param request
     */
    public static void clearSiteProp(HttpServletRequest request) {
        // Under the servlet API, setting null already removes the attribute, so the
        // removeAttribute calls that follow do nothing more.
        request.getSession().setAttribute("siteId", null);
        request.getSession().removeAttribute("siteId");
        request.getSession().setAttribute("siteName", null);
        request.getSession().removeAttribute("siteName");
    }

    /**
     * The session rebrand id is replaced only when the request carries a rebrandId that differs
     * from the stored one. A request without the parameter keeps the current id.
     */
    public static void setRebrandIdInSession(HttpServletRequest request) {
        HttpSession currentSession = request.getSession();
        Object rebrandIdInSession = currentSession.getAttribute("rebrandId");
        String rebrandId = request.getParameter("rebrandId");
        if(rebrandId != null){
            if(rebrandIdInSession == null || !rebrandId.equals((String) rebrandIdInSession)) {
                currentSession.setAttribute("rebrandId", rebrandId);
            }
        }
    }

    /**
     * Filters on the static customerNameInSession, not on a session attribute, and returns an
     * empty vector when that field is null. It gathers the customer's "-<customer>_bv" groups that
     * are not listed as a BVNAME in OBJECT_SITE_MAPPING, skipping repeats with a linear contains
     * check.
     */
    public static Vector<String> getFilteredBVs(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Vector<String> bvVector = new Vector<String>();
        if (session != null) {
            if (customerNameInSession != null) {
                ResultSet rs = null;
                PreparedStatement ps = null;
                String bvCondition = "";
                try {
                    bvCondition = "-" + customerNameInSession + "_bv";
                    String query = "select NAME from GroupTable where Name like ? and NAME NOT IN(select BVNAME from OBJECT_SITE_MAPPING)";
                    ps = NmsUtil.relapi.getPreparedStatement(query);
                    ps.setString(1, "%" + bvCondition);
                    rs = NmsUtil.relapi.executeQuery(ps);
                    while (rs.next()) {
                        String bvName = rs.getString("NAME");
                        if (!bvVector.contains(bvName)) {
                            bvVector.add(bvName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                    try {
                        if (ps != null) {
                            ps.close();
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            }
        }
        return bvVector;
    }

    /**
     * Returns a single space when the isSPEdition flag is off or any argument is null. Otherwise
     * it wraps the filter in spaces, so condition "AND" with column "NAME" gives " AND NAME in
     * ('x-acme_bv') ".
     */
    public static String getFilteredBVCondition(String condition, String columName, HttpServletRequest request) {
        StringBuilder it360SPCondition = new StringBuilder(" ");
        if (IT360Util.isSPEdition) {
            try {
                if (columName != null && condition != null && request != null) {
                    it360SPCondition.append(condition).append(" ").append(getCondition(columName, CustomerSiteHandler.getFilteredBVs(request))).append(" ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return it360SPCondition.toString();
    }

    /**
     * <code>getCustomerNameAndSiteName</code> method is used to get Customer Name and Site Name for given object name.
     * @param objName - name of the object
     * @return String - customerName_siteName for given object name
     */
    public static String getCustomerNameAndSiteName(String objName) {
        // Builds the result from the first mapping row as "customer_site". With no row it becomes
        // "null_null", and on a query failure the method returns null.
        ResultSet rs = null;
        PreparedStatement st = null;
        String toRet = null;
        String query = "SELECT CUSTOMERNAME,SITENAME FROM OBJECT_SITE_MAPPING where OBJNAME=?";
        String customerName = null;
        String siteName = null;
        try {
            st = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            st.setString(1, objName);
            rs = st.executeQuery();
            if (rs.next()) {
                customerName = rs.getString("CUSTOMERNAME");
                siteName = rs.getString("SITENAME");
            }
            toRet = customerName + "_" + siteName;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }
        return toRet;
    }

    /**
     * <code>getCSProperties</code> method is used to get properties associated with CustomThreadLocal object.
     * @return Properties - customThreadLocal object properties.
     */
    public static Properties getCSProperties() {
        // May return null when nothing was stored for the current thread.
        return CustomThreadLocal.customTLObj.get();
    }

    /**
     * Return site based IpSla assignned resources Ids list.
     * @param siteId
     * @param filteredIpSlaIdsArrayList
     * @return filteredIpSlaIdsArrayList
     */
    public static ArrayList<String> filterSiteBasedIpSlaIds(int siteId, ArrayList<String> filteredIpSlaIdsArrayList){
        ResultSet rs = null;
        try {
            // Takes the one character at position 7 of each IpSla object name for the site. The
            // caller must pass a non-null list, which is appended to and returned.
            rs = ConnectionPool.getInstance().executeQueryStmt("select SUBSTRING(ObjName,7,1) from OBJECT_SITE_MAPPING where CATEGORY='IpSla' and SITEID="+siteId);
            while (rs.next()) {
                filteredIpSlaIdsArrayList.add(rs.getString(1).trim());
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(rs!=null)
                try {
                    rs.close();
                } catch (Exception e) {
                    //do nothing
                }
        }   
        return filteredIpSlaIdsArrayList;
    }

    /**
     * Forms an "in" condition on the given column for the values in the list.
     * 
     * @param column
     *            the column name on which the filtering is to be applied.
     * @param al
     *            the arraylist which contains the values.
     * @return StringBuffer sb
     */
    public static StringBuffer getFilterCondition( String column,
            ArrayList<String> al) {
        // Works like getCondition but returns the buffer for further appending. The empty case
        // ends with a trailing space, giving "col in ('') ".
        StringBuffer sb = new StringBuffer(column + " in (");
        int size = al.size();
        int sizeminusOne = size - 1;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                sb.append("'" + al.get(i) + "'");
                if (i == sizeminusOne) {
                    sb.append(")");
                } else {
                    sb.append(",");
                }
            }

        } else {
            sb.append("'') ");
        }
        return sb;
    }

    /**
     * Checks whether the members of the given BV object belong to the selected customer/site.
     *
     * @param objName
     * @return
     */
    public static boolean isBVObjectUnderSelectedCustomerSite(String objName) {
        // Here objName is a group name, and the check passes when any of its members is mapped to
        // the selected customer or site.
        return isObjectUnderSelectedCustomerSite(objName, true);
    }

    /**
     * Checks whether the given object belongs to the selected customer/site.
     *
     * @param objName
     * @return
     */
    public static boolean isObjectUnderSelectedCustomerSite(String objName) {
        return isObjectUnderSelectedCustomerSite(objName, false);
    }

    /**
     * internal method which checks whether the specified object or BVObject belongs to the selected customer/site or not
     * @param objName
     * @param isBVObject
     * @return
     */
    private static boolean isObjectUnderSelectedCustomerSite(String objName, boolean isBVObject) {
        // Prefers the thread's siteId over its custName as the filter. With siteId "5", the query
        // becomes "... where OBJNAME =? and  SITEID=? " with parameters objName and "5". It is
        // true only when at least one mapping row matches.
        ResultSet rs = null;
        PreparedStatement st = null;
        boolean isObjectUnderSelectedCustomerSite = false;
        Properties csProps = CustomThreadLocal.customTLObj.get();
        // With no selection stored for this thread, the answer is always false.
        if (csProps != null) {
            StringBuffer query = new StringBuffer("select OBJNAME from OBJECT_SITE_MAPPING");
            if (isBVObject) {
                query = query.append(" where OBJNAME in (select MEMBERNAME from GroupTable where NAME=?) and ");
            } else {
                query.append(" where OBJNAME =? and ");
            }
            String filterValue;
            if (csProps.getProperty("siteId") != null) {
                query = query.append(" SITEID=? ");
                filterValue = csProps.getProperty("siteId");
            } else {
                query = query.append(" CUSTOMERNAME=? ");
                filterValue = csProps.getProperty("custName");
            }

            try {
                st = ConnectionPool.getInstance().getConnection().prepareStatement(query.toString());
                st.setString(1, objName);
                st.setString(2, filterValue);
                rs = st.executeQuery();
                if (rs.next()) {
                    isObjectUnderSelectedCustomerSite = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return isObjectUnderSelectedCustomerSite;
    }

    /**
     * Checks whether the given BusinessView object is a site BusinessView present in the group table
     * @param bvName - Businessview object name
     * @return boolean true - if the BusinessView object is mapped to a site.
     *                 false - otherwise.
     */
    public static boolean isSiteExistsInGroupTable(String bvName) {
        // Returns true when a group with this name exists and is also listed as a BVNAME in
        // OBJECT_SITE_MAPPING. The loop compares the returned name without regard to case, and a
        // failed query gives false.
        ResultSet rs1 = null;
        PreparedStatement st1 = null;
        boolean isSite = false;
        String bvName1 = "";
        String query = "select DISTINCT(NAME) from GroupTable where "
                + "NAME=? and NAME in (select BVNAME from OBJECT_SITE_MAPPING)";
        try {
            st1 = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            st1.setString(1, bvName);
            rs1 = st1.executeQuery();
            while (rs1.next()) {
                bvName1 = rs1.getString(1);
                if (bvName.equalsIgnoreCase(bvName1)) {
                    isSite = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st1 != null) {
                    st1.close();
                }
            } catch (Exception e) {
            }
        }
        return isSite;
    }
}
