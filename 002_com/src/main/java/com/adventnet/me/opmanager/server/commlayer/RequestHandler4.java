/*
 * Answers numbered client requests and returns the result as Properties, often holding nested
 * maps. getResultForRequest branches on the request ID to change device categories, read or edit
 * custom poll definitions, save and load rack, floor and chassis builder views, and supply
 * map-maker filters. Request 453 lists the filter groups through getFilterDetails; a filter ID
 * picked from them comes back with request 454, and getFilterDevices turns it into an SQL query
 * over managed objects. The static topology handle that category changes depend on is set by the
 * constructor, which blocks until the platform provides it.
 */
package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.server.apminteg.IT360Exception;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.CategoryObject;
import com.adventnet.me.opmanager.server.discovery.APMDeviceDetails;
import com.adventnet.me.opmanager.server.map.ChassisUtil;
import com.adventnet.me.opmanager.server.util.CustomDataCollection;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RequestHandler4 implements OpManagerRequestIDs {

    /**
     * Static handles shared by every instance; each constructor call fetches them again.
     */
    private static TopoAPI topoAPI = null;
    private static EventAPI eventAPI = null;
    private static MapAPI mapAPI = null;

    /**
     * Polls NmsUtil every 100 ms until a TopoAPI handle is returned, so construction blocks for as
     * long as the API is unregistered; interrupts are swallowed and polling goes on. MapAPI is
     * fetched only once and may stay null.
     */
    RequestHandler4() {
        while (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try {
                Thread.sleep(100);
            } catch (java.lang.InterruptedException ie) {
            }
        }
        mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
    }

    /**
     * Returns resProps, which stays an empty Properties for an unmatched ID or when a branch fails
     * before assigning it. Several branches replace it outright with the helper's result. Branches
     * 401, 403, 452 and 454 read props without a null check, so props must be non-null for them.
     */
    Properties getResultForRequest(Properties props, int requestID) throws IT360Exception {
        Properties resProps = new Properties();
        if (requestID == 401) { // change device category
            // For 401 each property key is a device name and its value the requested category;
            // names are handled one at a time.
            Enumeration keys = props.propertyNames();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String newCategory = props.getProperty(name);
                try {

                    // Unknown names and objects that are not OpManagerObject are skipped without
                    // any response entry.
                    ManagedObject mo = topoAPI.getByName(name);
                    OpManagerObject originalObject = null;
                    if ((mo != null) && (mo instanceof OpManagerObject)) {
                        originalObject = (OpManagerObject) mo;
                        String objName = originalObject.getName();
                        String key = "stat\t" + objName.trim() + "\t" + "2.2.1.16";
                        String oldCategory = originalObject.getCategory();
                        // Nothing happens when the category is unchanged. A null current category
                        // throws NullPointerException here, which the generic catch below logs
                        // before moving to the next name.
                        if (!oldCategory.equals(newCategory)) {
                            WLCTopoUtil wlcTopoUtil = WLCTopoUtil.getInstance();
                            // Wireless access points, wireless LAN controllers and Meraki
                            // controllers keep their category whatever is requested.
                            if (!(wlcTopoUtil.isAccessPointObj(originalObject) || wlcTopoUtil.isWLCObj(originalObject) || originalObject instanceof MerakiController)) {
                                // The router flag follows the new category, e.g. moving from
                                // "Switch" to "Router" sets it and moving from "Router" to
                                // "Server" clears it.
                                if (newCategory.equals("Router")) {
                                    originalObject.setIsRouter(true);
                                } else {
                                    originalObject.setIsRouter(false);
                                }
                                // The category is set on the object before its properties are
                                // handed to the APM call below.
                                originalObject.setCategory(newCategory);
                                // The APM handoff runs only when the UI property _send_serv_to_apm
                                // is exactly "true" and the new category is Server or Desktop.
                                String sendServersToAPM = OpManagerUtil.getInstance().getUIProps().getProperty("_send_serv_to_apm");
                                if (sendServersToAPM != null && sendServersToAPM.equals("true")) {
                                    if ((newCategory.equals("Server")) || (newCategory.equals("Desktop"))) {
                                        APMDeviceDetails apmobj = new APMDeviceDetails();
                                        boolean response = apmobj.categoryChangeInfo(originalObject.getProperties());
                                        mo.getProperties();
                                        if (!response) {
                                            DiscoveryAPI.println("Unable to send the Details to APM");
                                            throw new IT360Exception("Unable to send the " + name + " Details to APM");
                                        } else {
                                            throw new IT360Exception("success to send the " + name + " Details to APM");
                                        }
                                    }
                                }
                                topoAPI.updateObject(originalObject, true, false);
                            }
                        }
                    }
                } catch (IT360Exception it) {
                    throw new IT360Exception(it.toString());
                } catch (Exception e) {
                    printLogMessage(2, "Exception while processing Category change " + e);
                }
            }
        } //Get all existing polls
        else if (requestID == 402) {
            // 402 returns the custom and default graph definitions as two nested Properties under
            // CUSTOMGRAPH and DEFAULTGRAPH.
            OpManagerLogger.printLog(4, "----------------GET_DATA_COLLECTION_PARAMETERS ------------" + props);
            Properties customGraphProp = CustomGraphInfoParser.getInstance().getAllCustomGraphInfo();
            Properties defaultGraphProp = CustomGraphInfoParser.getInstance().getAllDefaultGraphInfo();
            resProps.put("CUSTOMGRAPH", customGraphProp);
            resProps.put("DEFAULTGRAPH", defaultGraphProp);
            OpManagerLogger.printLog(4, "Response props for GET_DATA_COLLECTION_PARAMETERS---->" + resProps);
        } // Add / Edit / Delete polls
        else if (requestID == 403) {
            OpManagerLogger.printLog(4, "------------------ADD_EDIT_DELETE_POLLS-------------" + props);
            // 403 expects Vectors under ADD, EDIT and DELETE; a missing or empty one is skipped.
            // Deletions are applied first, then additions, then edits.
            Vector addVect = (Vector) props.get("ADD");
            Vector editVect = (Vector) props.get("EDIT");
            Vector deleteVect = (Vector) props.get("DELETE");
            if (deleteVect != null && deleteVect.size() > 0) {
                OpManagerLogger.printLog(4, "Delete Vector -->" + deleteVect);
                CustomDataCollection.getInstance().deleteDataToPolls(deleteVect);
            }
            if (addVect != null && addVect.size() > 0) {
                CustomDataCollection.getInstance().addDataToPolls(addVect);
            }
            if (editVect != null && editVect.size() > 0) {
                CustomDataCollection.getInstance().editDataToPolls(editVect);
            }
        } else if (requestID == 451) { // filtered categories
            // 451 returns its own Properties filled from the filtered-category map instead of
            // resProps.
            Properties props1 = new Properties();
            props1.putAll(OpmCommonUtil.getInstance().getFilteredCategories());
            return props1;
        } else if (requestID == 456) { // save rack builder
            // In the rack, floor and chassis branches a null props leaves the empty result. An
            // exception is printed or logged, and the caller still gets the empty result.
            try {
                if (props != null) {
                    resProps = RackViewUtil.saveRackBuilder(props);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestID == 457) { // update rack builder
            try {
                if (props != null) {
                    resProps = RackViewUtil.updateRackBuilder(props);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestID == 458) { // objects of a rack
            try {
                if (props != null) {
                    String rackName = props.getProperty("rackName");
                    resProps = RackViewUtil.getAllRackObjects(rackName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestID == 459) { // rack names
            try {
                resProps = RackViewUtil.getRackNames();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestID == 461) { // save floor builder
            try {
                if (props != null) {
                    resProps = RackViewUtil.saveFloorBuilder(props);
                }
            } catch (Exception ex) {
                printLogMessage(2, "Exception while adding floor view ", ex);
            }
        } else if (requestID == 462) { // update floor builder
            try {
                if (props != null) {
                    resProps = RackViewUtil.updateFloorBuilder(props);
                }
            } catch (Exception ex) {
                printLogMessage(2, "Exception while adding floor view ", ex);
            }
        } else if (requestID == 463) { // objects of a floor
            try {
                if (props != null) {
                    // A missing floorId gives NullPointerException and a non-numeric one
                    // NumberFormatException; both are caught, and the result stays empty.
                    long floorId = Long.parseLong(props.getProperty("floorId").toString());
                    resProps = RackViewUtil.getFloorAllObjects(floorId);
                }
            } catch (Exception ex) {
                printLogMessage(2, "Exception while getting floor view properties ", ex);
            }
        } else if (requestID == 465) { // save chassis builder
            try {
                if (props != null) {
                    resProps = ChassisUtil.saveChassisBuilder(props);
                }
            } catch (Exception e) {
                printLogMessage(2, "Exception while adding chassis builder view ", e);
            }

        } else if (requestID == 467) { // UCS details
            try {
                if (props != null) {
                    resProps = ChassisUtil.getUCSDetails(props);
                }
            } catch (Exception ex) {
                printLogMessage(2, "Exception while adding chassis view ", ex);
            }
        } else if (requestID == 466) { // chassis details
            try {
                if (props != null) {
                    resProps = ChassisUtil.getChassisDetails(props);
                }
            } catch (Exception ex) {
                printLogMessage(2, "Exception while getting chassis props ", ex);
            }
        } else if (requestID == 452) { // filtered devices
            // The device list is stored under the localized "Devices" key, the same key request
            // 454 uses.
            resProps.put(NmsUtil.GetString("Devices"), OpmCommonUtil.getInstance().getFilteredDevices(props.getProperty("filterID")));
        } else if (requestID == 453) { // map maker filter details
            // 453 builds three groups: the General and Infrastructure View filters from
            // getFilterDetails, the business views, and the site display names.
            getFilterDetails(resProps);
            Map<String, String> bViews = OpmCommonUtil.getInstance().getSortedBusinessViews(true);
            // The business views are copied into a LinkedHashMap so the sorted order from
            // getSortedBusinessViews is kept.
            LinkedHashMap filterMap3 = new LinkedHashMap();
            for (String bView : bViews.keySet()) {
                filterMap3.put(bView.toString(), bViews.get(bView));
            }
            resProps.put(NmsUtil.GetString("BusinessView"), filterMap3);
            resProps.put(NmsUtil.GetString("SiteNames"), OpManagerDBUtil.getInstance().getProbeDisplayNames());
        } else if (requestID == 454) { // map maker filtered devices
            // bvName is URL-decoded inside getFilterDevices, and URLDecoder.decode throws on null,
            // so a request without bvName ends in the swallowed exception and an empty result.
            String filterID = props.getProperty("filterID");
            String bvName = props.getProperty("bvName");
            String siteName = props.getProperty("siteName");
            try {
                getFilterDevices(resProps, filterID, bvName, siteName);
            } catch (Exception ex) {
                ;
            }
        } else {
            try {
                if (requestID == 466) {
                    if (props != null) {
                        resProps = ChassisUtil.getChassisDetails(props);
                    }
                }
            } catch (Exception ex) {
                printLogMessage(2, "Exception while getting chassis props ", ex);
            }
        }
        return resProps;
    }

    /**
     * Fills the General group with numeric filter IDs that getFilterDevices's switch handles (1,
     * 2, 3, 4, 7, 8). The Windows and Unix entries are left out when IT360Util.isIT360 is set.
     * Being a Hashtable, this group keeps no entry order.
     */
    private void getFilterDetails(Properties resProps) {
        Hashtable filterMap1 = new java.util.Hashtable();
        if (!IT360Util.isIT360) {
            filterMap1.put(Integer.toString(1), NmsUtil.GetString("webclient.general.allwindowsdevices"));
            filterMap1.put(Integer.toString(2), NmsUtil.GetString("webclient.general.allunixdevices"));
        }
        filterMap1.put(Integer.toString(3), NmsUtil.GetString("webclient.general.networkingdevices"));
        filterMap1.put(Integer.toString(4), NmsUtil.GetString("All Devices"));
        filterMap1.put(Integer.toString(7), NmsUtil.GetString("webclient.general.allracks"));
        filterMap1.put(Integer.toString(8), NmsUtil.GetString("webclient.general.allfloors"));
        resProps.put(NmsUtil.GetString("General"), filterMap1);
        List<CategoryObject> categories = CategoryHandler.getInstance().getAllCategoriesInfo();
        List catList = new ArrayList();
        // _exclude_categories is a comma-separated list split without trimming. For example
        // "Router, Switch" excludes "Router" and " Switch", so a category named "Switch" would
        // still be listed.
        String categoriesToExclude = OpManagerUtil.getInstance().getUIProps().getProperty("_exclude_categories");

        if (categoriesToExclude != null && !(categoriesToExclude.equals(""))) {
            String[] excludeArr = categoriesToExclude.split(",");
            catList = Arrays.asList(excludeArr);
        }
        LinkedHashMap filterMap2 = new LinkedHashMap();
        for (CategoryObject category : categories) {
            String catName = category.getName();
            if (catList.isEmpty() || (!catList.isEmpty() && !catList.contains(catName))) {
                // Keys take the form "iv_" plus the category ID, e.g. ID 12 gives "iv_12";
                // getFilterDevices strips the three-character prefix to get 12 back.
                filterMap2.put("iv_" + category.getCategoryID(), NmsUtil.GetString(category.getMapDisplay()));
            }
        }
        resProps.put(NmsUtil.GetString("Infrastructure View"), filterMap2);
    }

    /**
     * Builds the query in this order: columns, FROM with joins, the filter's joins or conditions,
     * an optional business-view join, a WHERE clause, then ORDER BY. The results go into resProps
     * under the localized "Devices" key as name-to-display-text pairs.
     */
    private void getFilterDevices(Properties resProps, String filterID, String bvName, String siteName) throws Exception {
        bvName = URLDecoder.decode(bvName, "UTF-8");
        StringBuffer query = new StringBuffer(" SELECT mo.NAME,mo.DISPLAYNAME ");
        String prejoin = " INNER JOIN OpManagerObject oo ON mo.name=oo.name ";
        // With server role 1 the OpManagerObject and CustomerInfo joins are already in FROM, so
        // prejoin holds only the optional site condition. It then extends the CustomerInfo join
        // when a filter appends it. Otherwise prejoin is the OpManagerObject join that the filter
        // conditions attach to.
        if (NmsUtil.getServerRole() == 1) {
            query.append(",ci.CustomerName FROM  ManagedObject mo INNER JOIN OpManagerObject oo ON mo.name=oo.name " + "INNER JOIN CustomerInfo ci ON " + " ci.CUSTOMERID=mo.SITEID ");
            prejoin = "";
            if (siteName != null && siteName.length() != 0) {
                prejoin += " and ci.CUSTOMERNAME='" + escapeLiteral(siteName) + "'";
            }
        } else {
            query.append(" FROM  ManagedObject mo ");
        }
        boolean whereApplied = false;

        // A null filterID adds no filter join or condition.
        if (filterID != null) {
            if (filterID.startsWith("iv_")) {
                // Category filters look up the name by ID. "VirtualDevice", matched
                // case-insensitively, joins the VIEntityMOMap table; any other category joins
                // CategoryDefinition on the object's category name and ID.
                long cateId = Long.parseLong(filterID.substring(3));
                String cateName =  CategoryHandler.getInstance().getCategoryName(cateId);
                if(cateName.equalsIgnoreCase("VirtualDevice")){
                    query.append(prejoin).append(" INNER JOIN VIEntityMOMap vm on vm.MO_ID = mo.MOID ");
                }else{
	                query.append(prejoin).append(" INNER JOIN CategoryDefinition cd " +
	                        "ON  oo.CATEGORY=cd.CATEGORYNAME and CATEGORYID=" + Long.parseLong(filterID.substring(3)));
	            }
            } else {
                // Numeric IDs pick a fixed condition; 4 and any ID with no case add nothing, so
                // every object passes the default WHERE. PostgreSQL gets ilike for
                // case-insensitive matching, other databases get like.
                int id = Integer.parseInt(filterID);
                String likeStr = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") ? "ilike" : "like";
                switch (id) {
                    case 4://all devices
                        break;
                    case 1://windows type
                        // Conditions that start with "and" extend the ON clause of the join just
                        // appended, not a WHERE clause.
                        query.append(prejoin).append(" and type ").append(likeStr).append(" '%windows%'");
                        break;

                    case 3: {//networking devices
                        // Matches the four networking categories directly or through a
                        // ParentCategory entry whose parent is one of them.
                        query.append(prejoin).append(" and (CATEGORY IN('Router','Firewall','Switch','Wireless') or CATEGORY IN (select CATEGORYNAME from CategoryDefinition cd, ParentCategory pd where cd.CATEGORYID=pd.CATEGORYID and PARENTNAME IN('Router','Firewall','Switch','Wireless')))");
                        break;
                    }
                    case 5: {//servers and desktops
                        // Case 5 is not among the IDs getFilterDetails offers; it also drops
                        // objects whose TYPE is 'unknown'.
                        query.append(prejoin).append(" and mo.TYPE!='unknown' and (CATEGORY IN('Desktop','DomainController','Server') or CATEGORY IN (select CATEGORYNAME from CategoryDefinition cd, ParentCategory pd where cd.CATEGORYID=pd.CATEGORYID and PARENTNAME IN('Desktop','DomainController','Server')))");
                        break;
                    }
                    case 2: {//unix type
                        query.append(prejoin).append(" and (type ").append(likeStr).append(" '%linux' or type in ('Solaris', 'HP-UX', 'HP-UX System', 'IBM AIX', 'IBM X'))");
                        break;
                    }
                    case 7://all racks
                        // Rack and floor filters open their own WHERE on classname, so the default
                        // WHERE further down is skipped.
                        whereApplied = true;
                        query.append(prejoin).append(" WHERE mo.classname='RackObject'");
                        break;
                    case 8://all floors
                        whereApplied = true;
                        query.append(prejoin).append(" WHERE mo.classname='FloorObject'");
                        break;
                }
            }
        }
        if (bvName != null && bvName.length() != 0) {
            // The business-view join comes after the filter, so only group members of that view
            // remain; the name goes through escapeLiteral first.
            query.append("  INNER JOIN GroupTable GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='" + escapeLiteral(bvName) + "'");
        }
        if (!whereApplied) {
            // The default WHERE keeps OpManagerObject rows plus rack and floor objects.
            query.append(" WHERE mo.NAME in(select NAME from OpManagerObject) OR mo.classname='RackObject' OR mo.classname='FloorObject'");
        }

        query.append(" order by DISPLAYNAME ");

        OpManagerLogger.printLog(4, "BusinessView : GET_MAPMAKER_FILTERED_DEVICES  Query : " + query.toString());

        ResultSet rs = null;
        // A LinkedHashMap keeps the DISPLAYNAME order from the query.
        LinkedHashMap map = new LinkedHashMap();
        try {
            rs = NmsUtil.relapi.query(query.toString());
            // Under server role 1 the customer name from the third column is added to the display
            // text, e.g. "Core-SW" with site "SiteA" becomes "Core-SW { SiteA }".
            if (NmsUtil.getServerRole() == 1) {
                while (rs.next()) {
                    map.put(rs.getString(1), (rs.getString(2) + " { " + rs.getString(3) + " }"));
                }
            } else {
                while (rs.next()) {
                    map.put(rs.getString(1), rs.getString(2));
                }
            }

        } catch (Exception ex) {
            // A failed query is only printed, and an empty or partial map is still stored in
            // resProps.
            ex.printStackTrace();
        } finally {
            // The ResultSet is closed in finally whether or not the loop completed; errors from
            // close are ignored.
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                }
            }
        }
        OpManagerLogger.printLog(4, "BusinessView : GET_MAPMAKER_FILTERED_DEVICES : " + map);
        resProps.put(NmsUtil.GetString("Devices"), map);
    }

    /**
     * Doubles single quotes so the value stays inside a quoted SQL literal, e.g. a'b becomes a''b.
     * On MySQL backslashes are doubled first, so a\'b becomes a\\''b and the backslash cannot
     * escape the added quote.
     */
    private static String escapeLiteral(String value) {
        String escaped = value;
        if ("MYSQL".equalsIgnoreCase(PureServerUtils.getDatabaseName())) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped.replace("'", "''");
    }

    /**
     * Posts a severity-5 event for the given source, with entity source + "_Poll" and fixed text.
     * EventAPI is fetched on first use and kept in the static field. Any failure is logged and
     * printed, not thrown.
     */
    private void generateEvent(String source, String categoryValue) {
        OpManagerLogger.printLog(4, "generateEvent method is called--->");

        try {
            if (eventAPI == null) {
                eventAPI = (EventAPI) NmsUtil.getAPI("EventAPI");
            }

            InputEvent evt = new InputEvent();

            // The event ID is the current total event count plus one, e.g. 41 existing events give
            // ID 42.
            int id = eventAPI.getTotalEventCount();
            id++;
            evt.setId(id);
            evt.setSource(source);
            evt.setEntity(source + "_Poll");
            evt.setCategory(categoryValue);
            evt.setTime(System.currentTimeMillis());
            evt.setText("Device Active and Responding");
            evt.setSeverity(5);
            eventAPI.addEvent(evt);
        } catch (Exception e) {
            printLogMessage(2, "Exception while getting event API handle ", e);
            e.printStackTrace();
        }

    }

    /**
     * Routes an error message and its throwable to OpManagerLogger's error log at the given level.
     */
    private static void printLogMessage(int level, Object message, Throwable e) {
        OpManagerLogger.printErr(level, message, e);
    }

    /**
     * Logs the message's toString at the given level, with no throwable.
     */
    private static void printLogMessage(int level, Object message) {
        OpManagerLogger.printLog(level, message.toString());
    }
}
