/*
 * Builds and dispatches requests that add, update and delete business views, nest them through
 * shortcuts and set their user owners. Each operation fills a Properties object and passes it to
 * RequestDispatcher with a numeric request code. It reports back through a Properties object with
 * Action, ViewName and Result keys. One naming rule links the methods: a view X is the group
 * "X_bv" and the map "X_bview.netmap". Nesting is read from GroupTable rows whose member is a
 * ManagedObject of type MOGroup, and deletion follows it down to child views and up to parents
 * left empty.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.security.authorization.AuthorizationAdmin;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Only static methods and no fields, so no state is kept between calls; every lookup asks the
 * topology API or the database again.
 */
public class APMOPMIntegUtil {

    /**
     * Gathers mapName and, when chkShortcut is true, every view reachable through its shortcuts,
     * and sends each netmap name with request code 235. It then adds the emptied parent views
     * found by deleteParentViews. ViewName is reported as a comma-joined list such as "A,B,P". Any
     * exception returns Result Failure with no ViewName.
     */
    public static Properties deleteBusinessView(String mapName, boolean chkShortcut) {
        Properties resultProps = new Properties();
        resultProps.setProperty("Action", "BV_DELETED");
        String viewList = "";
        try {
            Vector viewsToBeDeleted = new Vector();
            getViewsToBeDeleted(mapName, chkShortcut, viewsToBeDeleted);
            String eachView = null;
            Enumeration en = viewsToBeDeleted.elements();
            while(en.hasMoreElements()) {
                eachView = (String)en.nextElement();
                Properties reqProps = new Properties();
                reqProps.setProperty("nodeName", eachView+"_bview.netmap");
                RequestDispatcher.getInstance().getResultForRequest(reqProps, 235, 0);
                // Every name gets a trailing comma; the last one is cut off after both loops.
                viewList = viewList + eachView + ",";
            }

            Vector parentViews = new Vector();
            // deleteParentViews sends its own requests; parentViews only gathers their names for
            // the report.
            deleteParentViews(mapName, parentViews);
                if(parentViews != null && !parentViews.isEmpty()) {
                    Enumeration en1 = parentViews.elements();
                    while(en1.hasMoreElements()) {
                        viewList = viewList + (String)en1.nextElement() + ",";
                    }
                }
                // Cuts only the final comma, e.g. "A,B,P," becomes "A,B,P".
                if (viewList.indexOf(",") != -1) {
                viewList = viewList.substring(0, viewList.lastIndexOf(","));
                }
            resultProps.put("ViewName", viewList);
            } catch (Exception e) {
                e.printStackTrace();
                resultProps.setProperty("Result", "Failure");
                return resultProps;
            }
        resultProps.setProperty("Result", "Success");
        return resultProps;
    }

    /**
     * Depth-first walk that adds mapName before its children. For mapName "A" whose group holds
     * the shortcut "B_bv", the vector becomes [A, B, then B's children]. With chkShortcut false
     * only mapName is added. Recursive calls always pass true, so every nested level is followed.
     */
    public static void getViewsToBeDeleted(String mapName, boolean chkShortcut, Vector viewsToBeDeleted) {
        viewsToBeDeleted.addElement(mapName);
        Vector shortcutList = null;
        if(chkShortcut) {
            shortcutList = getShortcutsInBusinessView(mapName+"_bv");
        }
        if(shortcutList != null && !shortcutList.isEmpty()) {
            Enumeration en = shortcutList.elements();
            while(en.hasMoreElements()) {
                String eachMap = (String)en.nextElement();
                // Drops the last three characters, i.e. the "_bv" suffix, to get the plain view
                // name.
                String viewNameStr = eachMap.substring(0, eachMap.length()-3);
                getViewsToBeDeleted(viewNameStr, true, viewsToBeDeleted);
            }
        }
    }

    /**
     * For each MOGroup that holds mapName_bv as a member, fetches that group's members other than
     * entries equal to mapName. A parent whose filtered list is empty is added without its "_bv"
     * suffix, and its own parents are checked the same way. Afterwards every name in the vector is
     * sent with request code 235.
     */
    public static void deleteParentViews(String mapName, Vector viewsToBeDeleted) {
        Vector parentList = getParentForShortcut(mapName+"_bv");
        if(parentList != null && !parentList.isEmpty()) {
            Enumeration en = parentList.elements();
            while(en.hasMoreElements()) {
                String eachMap = (String)en.nextElement();
                Vector memberList = getMembersInView(eachMap, mapName);
                if(memberList.isEmpty()) {
                    String viewNameStr = eachMap.substring(0, eachMap.length()-3);
                    viewsToBeDeleted.addElement(viewNameStr);
                    deleteParentViews(viewNameStr, viewsToBeDeleted);
                }
            }
        }
        // Runs after the recursive calls, over everything in the vector at this point, including
        // names added by deeper calls.
        String eachView = null;
        Enumeration en = viewsToBeDeleted.elements();
        while(en.hasMoreElements()) {
            eachView = ((String)en.nextElement())+"_bview.netmap";
            Properties reqProps = new Properties();
            reqProps.setProperty("nodeName", eachView);
            try {
                RequestDispatcher.getInstance().getResultForRequest(reqProps, 235, 0);
            }
            catch (Exception e) {
                // A failed request is only printed, so the loop goes on with the remaining views.
                e.printStackTrace();
            }
        }
    }


    public static void assignUsersToView(String bvName, String owners) {
        try {
            UserConfigAPI userConfig = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
            AuthorizationAdmin authAdmin = (AuthorizationAdmin) NmsUtil.getAPI("NmsAuthAdminAPI");
            Vector existingUsers = authAdmin.getUsers(bvName);
            Properties tempProps = null;

            if(existingUsers.size()>0) {
                Enumeration en = existingUsers.elements();

                while(en.hasMoreElements()) {
                    tempProps = (Properties)en.nextElement();
                    // USERID is parsed as a long; a value that isn't a number throws, and the
                    // outer catch ends the whole method.
                    authAdmin.removeUserFromGroup(Long.parseLong(tempProps.getProperty("USERID")),bvName);
                }
            }
            if(owners != null) {
                String[] userNames = owners.split(",");
                String domainName = "";
                for(int i=0; i<userNames.length; i++) {
                    // Reset for every user so a domain from an earlier name does not carry over.
                    domainName="NULL";
                    Vector addedVec = new Vector();
                    addedVec.addElement(bvName);
                    String eachUser = userNames[i];
                    if(eachUser.indexOf("\\") != -1) {
                        // The regex "\\\\" matches one literal backslash, and only the first two
                        // parts are used.
                        String[] tempArray = eachUser.split("\\\\");
                        domainName = tempArray[0];
                        eachUser = tempArray[1];
                    }
                    // Names not found in the "Customers" user set are skipped without notice.
                    if(userConfig.isUserNamePresent("Customers", eachUser, domainName)) {
                        authAdmin.assignUserToGroup(eachUser, domainName, addedVec);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads its inputs from the request, or from opmBVProps only when request is null. DELETE_SC
     * is handled first and returns at once. Otherwise devices are resolved, then the view is
     * updated or added, owners are assigned, and shortcuts are created for new views or for
     * ADD_SC_ALONE. The returned Properties comes from the last step that ran.
     */
    public static Properties addModifyBusinessView(String mapName, boolean viewExists, HttpServletRequest request, Properties opmBVProps) {
        Properties resultProps = new Properties();
        String bvName = mapName+"_bv";
        String userName="", opmDevices="", displayName="", shortcutPath="",operationType = "";
        String owners = "";
        if(request != null){
            userName = request.getParameter("userName");
            opmDevices = request.getParameter("DEVICES_LIST");
            displayName = request.getParameter("DISPLAYNAME");
            owners = request.getParameter("BV_OWNERS");
            shortcutPath = request.getParameter("PATH");
            operationType = request.getParameter("OPERATION_TYPE");
        }
        // owners is not read from opmBVProps, so it stays "" and owner assignment is skipped on
        // this path.
        if(request == null && opmBVProps != null && !opmBVProps.isEmpty()){
                userName = opmBVProps.getProperty("userName");
                opmDevices = opmBVProps.getProperty("DEVICES_LIST");
                displayName = opmBVProps.getProperty("DISPLAYNAME");
                shortcutPath = opmBVProps.getProperty("PATH");
                operationType = opmBVProps.getProperty("OPERATION_TYPE");
        }
        // Removes the shortcut group bvName from its parent, which is named by the request
        // parameter PARENTMG.
        if("DELETE_SC".equalsIgnoreCase(operationType)){
            resultProps.setProperty("Action", "DELETE_SC");
            String parentBV = request.getParameter("PARENTMG");
            Properties bvProps = new Properties();
        bvProps.setProperty("objName", bvName);
       
            // When PARENTMG isn't an existing group, it is resolved. Outside the SP edition, the
            // text before the first "-" is kept and the first group starting with that text plus
            // "-" is taken, e.g. "Web-7" becomes "Web-3" if "Web-3_bv" exists. In the SP edition
            // the first and last dash parts are kept, e.g. "Web-x-5" becomes "Web-5".
            if(!getAllBusinessViews().contains(parentBV+"_bv")){
                        if(!IT360Util.isSPEdition){
                        parentBV = parentBV.substring(0, parentBV.indexOf("-"));
                        Vector allBVs = getAllBusinessViews();
                        for(Object bv : allBVs){
                            if(bv.toString().startsWith(parentBV+"-")){
                                parentBV = bv.toString();
                                parentBV = parentBV.replaceFirst("_bv","");
                                        break;
                            }
                        }
            }
            else{
                String[] parentsplit = parentBV.split("-");
                parentBV = parentsplit[0]+"-"+parentsplit[parentsplit.length-1];
            }
            }
        
         // Request code 243 takes the shortcut group as objName and the parent's netmap as
         // mapName.
         bvProps.setProperty("mapName", parentBV+"_bview.netmap");
            try {
                RequestDispatcher.getInstance().getResultForRequest(bvProps, 243, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            resultProps.setProperty("ViewName", mapName);
            resultProps.setProperty("Result", "SUCCESS");
        resultProps.setProperty("Action", "DELETE_SC");
        return resultProps;
        }
        // Each entry is trimmed and resolved by DNS, then replaced by its lower-cased canonical
        // host name. If the lookup throws, the raw untrimmed entry is kept.
        String[] opmDevicesArray = opmDevices.split(",");
        Vector newDeviceVec = new Vector();
        for(int i=0; i<opmDevicesArray.length; i++){
            String singleDev = opmDevicesArray[i];
            try{
                InetAddress inetAddress = InetAddress.getByName(singleDev.trim());
                singleDev = (inetAddress.getCanonicalHostName()).toLowerCase();//to get specific deviceName
            }catch(Exception e){
                e.printStackTrace();
            }
            newDeviceVec.add(singleDev);
        }
        // For site groups, devices missing from the new list are kept; for other groups they are
        // removed.
        boolean isSite = CustomerSiteHandler.isSiteExistsInGroupTable(bvName);
        // Takes the update path when the view exists and either no props map was given or a
        // non-empty one was given for a site group. An existing non-site view called with props
        // goes to addBusinessView, if displayName is set.
        if((viewExists && opmBVProps == null) || (viewExists && opmBVProps != null && !opmBVProps.isEmpty() && isSite)){
            resultProps.setProperty("Action", "BV_UPDATED");
            resultProps.setProperty("ViewName", mapName);
            try{
                Properties bvProps = new Properties();
                bvProps.setProperty("userName", userName);
                Vector oldDeviceVec = DeviceDetailsUtil.getDevicesInBusinessView(bvName);
                Vector addedDevices = new Vector();
                Vector removedDevices = new Vector();
                String eachName = null;
                Enumeration en = newDeviceVec.elements();
                while(en.hasMoreElements()){
                    eachName = (String)en.nextElement();
                    // addedDevices holds the new names not already in the view.
                    if(!oldDeviceVec.contains(eachName)){
                        addedDevices.add(eachName);
                    }
                }
                if(!isSite){
                Enumeration en1 = oldDeviceVec.elements();
                while(en1.hasMoreElements()){
                    eachName = (String)en1.nextElement();
                    if(!newDeviceVec.contains(eachName)){
                        removedDevices.add(eachName);
                    }
                }
                }
                else{
                    // For a site group nothing is removed; old devices are appended to
                    // newDeviceVec so groupMembers still holds them.
                    Enumeration en1 = oldDeviceVec.elements();
                    while(en1.hasMoreElements()){
                        eachName = (String)en1.nextElement();
                        if(!newDeviceVec.contains(eachName)){
                            newDeviceVec.add(eachName);
                        }
                    }
                }
                // groupMembers carries the full set and selectedDevices only the additions;
                // everything is sent with request code 234.
                bvProps.put("groupMembers", newDeviceVec);
                Properties mapProps = new Properties();
                // updateLabel asks for the map's label to be set to displayName.
                mapProps.setProperty("updateLabel", "true");
                mapProps.setProperty("name", mapName+"_bview.netmap");
                mapProps.setProperty("label", displayName);
                bvProps.put("mapProperties", mapProps);
                bvProps.put("selectedDevices", addedDevices);
                bvProps.put("removedDevices", removedDevices);
            
                RequestDispatcher.getInstance().getResultForRequest(bvProps, 234, 0);
            }catch(Exception e){
                e.printStackTrace();
                resultProps.setProperty("Result", "Failure");
                return resultProps;
            }
            resultProps.setProperty("Result", "SUCCESS");
        }else if(mapName != null && displayName != null){
            // Its result stands unless the shortcut step below replaces it.
            resultProps = addBusinessView(userName, mapName, displayName, newDeviceVec);
        }
        // Existing owners are cleared and reassigned only when a non-empty owner list was given.
        if(owners != null && !"".equals(owners)){
            assignUsersToView(bvName, owners);
        }
        // Shortcuts are added only for a view that did not exist before or for ADD_SC_ALONE;
        // shortcutPath may still be null, in which case nothing is done.
        if(!viewExists || "ADD_SC_ALONE".equalsIgnoreCase(operationType)){
            if(shortcutPath != null){
                boolean isSCAdd=false;
                if("ADD_SC_ALONE".equalsIgnoreCase(operationType)){
                    isSCAdd =true;
                }
                // Overwrites the add or update result with the shortcut result.
                resultProps = associateShortcut(userName, mapName, shortcutPath,isSCAdd);

                if("ADD_SC_ALONE".equalsIgnoreCase(operationType)){
                    resultProps.put("Action", "SC_ADDED");
                }
            }
        }

        return resultProps;
    }

    /**
     * A null device vector becomes an empty one. The same vector serves as both groupMembers and
     * selectedDevices, and the map gets a fixed grid layout under the node BusinessView.netmap.
     * The request goes out with code 233, and any exception gives Result Failure.
     */
    public static Properties addBusinessView(String userName, String mapName, String displayName, Vector newDeviceVec){
        Properties resultProps = new Properties();
        resultProps.setProperty("Action", "BV_ADDED");
        resultProps.setProperty("ViewName", mapName);
        Properties bvProps = new Properties();
        bvProps.setProperty("userName", userName);
        try{
        if(newDeviceVec == null) {
            newDeviceVec = new Vector();
        }
            bvProps.put("groupMembers", newDeviceVec);
        bvProps.put("selectedDevices", newDeviceVec);
            Properties mapProps = new Properties();
            mapProps.setProperty("name", mapName);
            mapProps.setProperty("mapLinkRenderer", "com.adventnet.me.opmanager.client.custommaps.CustomMapLinkRendererImpl");
            mapProps.setProperty("menuName", "businessview_mapmenu");
            mapProps.setProperty("treeIconFileName", "/images/treeIcons/tree_business_view.png");
            mapProps.setProperty("autoPlacement", "true");
            mapProps.setProperty("parentNode", "BusinessView.netmap");
            mapProps.setProperty("currentTopology", "grid");
            mapProps.setProperty("label", displayName);
            mapProps.setProperty("backgroundColor", "255,255,255");
            mapProps.setProperty("mapSymbolRenderer","com.adventnet.me.opmanager.client.util.ImageSymbolRendererImpl");
            mapProps.setProperty("anchored", "false");
            mapProps.setProperty("topology", "grid(width=48;height=48;gapX=100;gapY=100;scroll=vertical;isPercentage=false),star,ring,"+"flow");
            bvProps.put("mapProperties", mapProps);
            RequestDispatcher.getInstance().getResultForRequest(bvProps, 233, 0);
        }catch(Exception e){
            e.printStackTrace();
                resultProps.setProperty("Result", "Failure");
            return resultProps;
        }
        resultProps.setProperty("Result", "Success");
            return resultProps;
    }

    /**
     * Same as the four-argument form with isSCAdd false.
     */
    public static Properties associateShortcut(String userName, String mapName, String shortcutPath) {
        return associateShortcut(userName, mapName, shortcutPath, false);
    }

    /**
     * shortcutPath lists ancestors nearest first. For "P1,P2", P1 gets a shortcut to mapName and
     * P2 gets one to P1. Display names are the text before the first "-". Pairs that are already
     * linked are skipped. A missing parent is created, and with isSCAdd an existing group that
     * matches by prefix is looked for first. Result is always Success, since failed requests are
     * only printed.
     */
    public static Properties associateShortcut(String userName, String mapName, String shortcutPath, boolean isSCAdd) {
        Properties resultProps = new Properties();
        String parentView;
        String[] pathArr = shortcutPath.split(",");
        int len = pathArr.length;
        for (int i = 0; i < len; i++) {
            parentView = pathArr[i];
            String targetView = null;
            if (i == 0) {
                targetView = mapName;
            } else {
                // Uses the previous path entry as written, not the parentView that may have been
                // resolved in the last pass.
                targetView = pathArr[i - 1];
            }
            String dispName = parentView;
            if (parentView.indexOf("-") != -1) {
                dispName = parentView.substring(0, parentView.indexOf("-"));
            }
            String shortcutDispName = targetView;
            if (targetView.indexOf("-") != -1) {
                shortcutDispName = targetView.substring(0, targetView.indexOf("-"));
            }
            // The shortcut check runs only when the parent group exists; otherwise the parent is
            // created or resolved before the link is made.
            if (getAllBusinessViews().contains(parentView + "_bv")) {
                if (getShortcutsInBusinessView(parentView + "_bv").contains(targetView + "_bv")) {
                    continue;
                }
            } else if(isSCAdd) {
                if (IT360Util.isSPEdition) {
                    // SP edition form: prefix "Web" with last path entry "7" gives "Web-7".
                    parentView = dispName + "-" + pathArr[pathArr.length - 1];
                } else {
                    parentView = dispName;
                }
                Vector allBVs = getAllBusinessViews();
                for (Object bvName : allBVs) {
                    if (bvName.toString().startsWith(parentView + "-")) {
                        parentView = bvName.toString();
                        parentView = parentView.replaceFirst("_bv", "");
                        break;
                    }
                }
                // A parent is created only when no existing group matched.
                if (!getAllBusinessViews().contains(parentView + "_bv")) {
                    addBusinessView(userName, parentView, dispName, null);
                }
            } else {
                addBusinessView(userName, parentView, dispName, null);
            }

            Properties bvProps = new Properties();
            bvProps.setProperty("mapName", parentView + "_bview.netmap");
            bvProps.setProperty("selectedTarget", targetView + "_bview.netmap");
            bvProps.setProperty("displayName", shortcutDispName);
            // Each shortcut is sent with request code 240 and objType "11".
            bvProps.setProperty("objType", "11");
            try {
                RequestDispatcher.getInstance().getResultForRequest(bvProps, 240, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        resultProps.put("ViewName", mapName);
        resultProps.put("Result", "Success");
        resultProps.put("Action", "BV_ADDED");
        return resultProps;
    }

    /**
     * Returns the group names from TopoAPI, or null if the call throws.
     */
    public static Vector getAllBusinessViews(){
        try{
            return ((TopoAPI)NmsUtil.getAPI("TopoAPI")).getGroupNames();
        } catch (Exception e){
                e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the members of group name that are themselves MOGroup objects, i.e. its shortcut
     * groups. On error the list is empty or partial.
     */
    public static Vector getShortcutsInBusinessView(String name){
        String qry = new String("select MEMBERNAME,TYPE from GroupTable, ManagedObject where "+
                                                        " GroupTable.MEMBERNAME=ManagedObject.NAME and ManagedObject.TYPE = 'MOGroup' and GroupTable.NAME=?");
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Vector list = new Vector();
        try{
            stmt =  DBConnection.getInstance().getDatabaseConnection().prepareStatement(qry);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            while(rs.next()){
                list.add(rs.getString(1));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Runs in finally, so the result set and statement are closed on success and on error;
            // failures while closing are ignored.
            try{
                if(rs != null)
                    rs.close();
                if(stmt != null)
                    stmt.close();
            }catch(Exception e){
            }
        }
        return list;
    }

    /**
     * Reverse of getShortcutsInBusinessView: returns the MOGroup groups that list name as a
     * member.
     */
    public static Vector getParentForShortcut(String name){
        String qry = new String("select GroupTable.NAME,TYPE from GroupTable, ManagedObject where "+
                                                        " GroupTable.NAME=ManagedObject.NAME and ManagedObject.TYPE = 'MOGroup' and GroupTable.MEMBERNAME=?");
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Vector list = new Vector();
        try{
            stmt =  DBConnection.getInstance().getDatabaseConnection().prepareStatement(qry);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            while(rs.next()){
                list.add(rs.getString(1));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs != null)
                    rs.close();
                if(stmt != null)
                    stmt.close();
            }catch(Exception e){
            }
        }
        return list;
    }

    /**
     * Returns every member of viewName, of any type, except entries exactly equal to checkMapName.
     */
    public static Vector getMembersInView(String viewName, String checkMapName) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String qry = new String("select MEMBERNAME from GroupTable where NAME=?");
        Vector list = new Vector();
        try {
            stmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(qry);
            stmt.setString(1, viewName);
            rs = stmt.executeQuery();
        while(rs.next()) {
                String name = rs.getString(1);
                // Entries equal to checkMapName are left out, so an empty result means the view
                // holds nothing else.
                if(!name.equals(checkMapName)) {
            list.add(rs.getString(1));
        }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(rs != null)
                    rs.close();
                if(stmt != null)
                    stmt.close();
            }catch(Exception e) {
            }
        }
        return list;
    }
}
