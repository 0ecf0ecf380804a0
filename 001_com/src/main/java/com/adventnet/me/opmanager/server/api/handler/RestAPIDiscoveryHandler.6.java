package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.DiscoveryApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.MapObjectsFetcher;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.widgets.InfrastructureView;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.netflow.api.handler.SearchApiHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

        private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");

        private int addDeviceToNProfile(APIRequestParams params, HttpServletRequest request) throws Exception {
                String deviceName = request.getParameter("deviceName");
                String profileName = request.getParameter("profileName");
                String criteria = request.getParameter("criteria");
                String severity = request.getParameter("selectedseverities");
                Vector errList = new Vector();
                if (deviceName == null) {
                        errList.add("deviceName");
                }
                if (profileName == null) {
                        errList.add("profileName");
                }
                if (criteria == null) {
                        errList.add("criteria");
                }
                // Every missing required parameter is reported together instead of stopping at the
                // first one.
                if (!errList.isEmpty()) {
                        params.resp.prop.put("params", util.getListAsString(errList));
                        return 5003;
                }
                DataObject dataObj = dbUtil.opmObjectDO(new String[]{deviceName},request.getParameter("probeName"));
                if (dataObj.isEmpty()) {
                        params.resp.prop.put("deviceName", deviceName);
                        return 5051;
                }
                // A device name that matches more than one managed object is refused, since the
                // association needs one exact device name.
                if (dataObj.size("ManagedObject") > 1) {
                        params.resp.prop.put("deviceName", deviceName);
                        return 5052;
                }
                String dName = dataObj.getRow("ManagedObject").get("NAME").toString();
                DataObject profileDO = dbUtil.getProfileDO(profileName);
                if (profileDO.isEmpty()) {
                        params.resp.prop.put("profileName", profileName);
                        return 5151;
                }
                // criteria is a 32-character flag string: status poll level first, one flag per criterion, clear flag last
                if (!(criteria.matches("[0135a][01]{31}")) || criteria.matches("00000000000000000000000000000001")) {
                        params.resp.prop.put("criteria", criteria);
                        return 5152;
                }
                if (criteria.matches("0{32}")) {
                        params.resp.prop.put("criteria", criteria);
                        return 5153;
                }
                char[] critArr = criteria.toCharArray();
                String[] criterias = {"STATUSPOLL", "TRAP", "INTF", "SERVICE", "WINSERVICE", "EVENTLOG", "SYSLOG", "ADMONITOR", "EXCHANGEMONITOR", "MSSQLMONITOR", "ADSERVICE", "EXCHANGESERVICE", "MSSQLSERVICE", "THRESHOLD", "PROCESSMONITOR", "IPSLAMONITOR", "FILEMONITOR", "FOLDERMONITOR", "PRINTERMONITOR", "UPSMONITOR", "URL", "VIRTUALDEVICEMONITOR", "SCRIPTMONITOR", "PROBEDOWN", "AGENTDOWN", "HARDWAREMONITOR", "NCMBACKUP", "NCMCONFIGCHANGES", "NFAALARM", "UCSFAULT" , "STORAGEALARM"};
                // Without selectedseverities, all four severities 1 to 4 are used; values other
                // than 1, 2, 3 or 4 are skipped silently in the loop below.
                String[] selectedSeverities = severity != null ? severity.split(",") : new String[]{"1", "2", "3", "4"};
                Iterator<Row> ite = null;
                // A profile with no ProfileCriteria rows at all gets its first criterion named
                // GLOBAL instead of a per-device name.
                Boolean isEmptyCriteriaProfile = profileDO.getRow("ProfileCriteria") == null;
                Criteria crit = new Criteria(new Column("ProfileAssociation", "AGENT"), dName, 0);
                Row critRow = profileDO.getRow("ProfileCriteria", crit);
                HashMap<String, String> map = new HashMap<String, String>();
                Long profileID = (Long) profileDO.getFirstValue("NotificationProfile", "PROFILEID");
                // 0 marks that no criterion exists yet for this device in the profile; the
                // threshold lookup further down is skipped when criteriaID is 0.
                Long criteriaID = (critRow == null) ? 0L : (Long) critRow.get("CRITERIAID");
                map.put("CRITERIANAME", dName + "_" + profileID.toString());
                // The status poll character maps as '0' to "no", 'a' to "1,2,3", '1' to "1", '3'
                // to "2", and any other allowed character, which by the regex is '5', to "3".
                char stausPolls = critArr[0];
                map.put("STATUSPOLL", (stausPolls == '0') ? "no" : (stausPolls == 'a') ? "1,2,3" : (stausPolls == '1') ? "1" : (stausPolls == '3') ? "2" : "3");
                map.put("CLEAR", (critArr[31] == '1') ? "yes" : "no");
                // Starts at 1 because index 0 is the status poll level handled above; criterias
                // has 31 names, so flags 1 through 30 map here and flag 31 is only read as CLEAR.
                for (int i = 1; i < criterias.length; i++) {
                        map.put(criterias[i], ((critArr[i] == '1') ? "all" : "no"));
                }
                // Overrides the generic "all" for these two criteria, which store "true" instead;
                // index 25 is HARDWAREMONITOR and index 29 is UCSFAULT in the criterias array.
                map.put("HARDWAREMONITOR", ((critArr[25] == '1') ? "true" : "no"));
                map.put("UCSFAULT", ((critArr[29] == '1') ? "true" : "no"));
                Boolean isUpdateCriteria = false;

                try {
                        if (isEmptyCriteriaProfile) {
                                map.put("CRITERIANAME", "GLOBAL");
                                critRow = new Row("ProfileCriteria");
                        } else if (critRow == null || critRow.get("CRITERIANAME").toString().equals("GLOBAL")) {
                                String newProfName = new NotificationUtil().getNewProfileName(profileName + "_" + dName);
                                Properties profileDetails = NotificationHandler.getInstance().getProfile(profileID);
                                profileDetails.setProperty("profileType", profileDetails.getProperty("type"));
                                profileDetails.setProperty("name", newProfName);
                                NotificationHandler.getInstance().addProfile(profileDetails);
                                // From here on profileID refers to the newly added copy, so the
                                // association rows below point at the copy rather than the profile
                                // the caller named.
                                profileID = Long.parseLong(profileDetails.getProperty("profileID"));
                                map.put("CRITERIANAME", deviceName + "_" + profileID + "");
                                critRow = new Row("ProfileCriteria");
                        } else {
                                // Existing severities are removed before the selected ones are
                                // re-added, so an update replaces the severity set instead of
                                // merging with it.
                                DataAccess.delete(new Criteria(new Column("NotificationSeverity", "CRITERIAID"), criteriaID, 0));
                                isUpdateCriteria = true;
                                notificationLog.log("addDeviceToNProfile API ::updating give criteria :" + map + " to device :" + dName + " for profile :" + profileName, 1);
                        }
                        // critRow must hold the full map before the severity rows read its
                        // CRITERIAID, so this step stays ahead of the loop.
                        critRow.setAll(map);
                        for (int i = 0; i < selectedSeverities.length; i++) {
                                String sev = selectedSeverities[i];
                                if (sev.matches("1|2|3|4")) {
                                        Row sevrow = new Row("NotificationSeverity");
                                        sevrow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                        sevrow.set("SEVERITY", sev);
                                        profileDO.addRow(sevrow);
                                }
                        }
                        Map auditOperations = OpManagerServerUtil.auditOperations;
                        // Only a new criterion needs an association row and an audit entry; an
                        // update keeps the existing association and just rewrites the row.
                        if (!isUpdateCriteria) {
                                profileDO.addRow(critRow);
                                Row assorow = new Row("ProfileAssociation");
                                assorow.set("PROFILEID", new Long(profileID));
                                assorow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                assorow.set("AGENT", dName);
                                profileDO.addRow(assorow);
                                AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.associatenotification")).longValue()), profileName + " - " + NmsUtil.GetString("webclient.admin.notifprofiles.add.success"), 3, MODBUtil.getInstance().getMoID(dName) + "");
                                notificationLog.log("addDeviceToNProfile API :: Associating the given criteria :" + map + " to :" + deviceName + " for profile :" + profileName, 1);
                        } else {
                                profileDO.updateRow(critRow);
                        }
                        // With the probe-down flag set, the same criterion is associated with
                        // every known probe in addition to the device.
                        boolean probeDownCheck = !map.get("PROBEDOWN").equals("no");
                        if (probeDownCheck) {
                                List<String> probeList = new ArrayList<>();
                                probeList.addAll(OpmeeHandler.getInstance().getAllProbeNames());
                        for (String probe : probeList) {
                                        Row assocrow = new Row("ProfileAssociation");
                                        assocrow.set("PROFILEID", new Long(profileID));
                                        assocrow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                        assocrow.set("AGENT", probe);
                                        profileDO.addRow(assocrow);
                                        AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.associatenotification")).longValue()), profileName + " - " + NmsUtil.GetString("webclient.admin.notifprofiles.add.success"), 3, MODBUtil.getInstance().getMoID(probe) + "");
                                        notificationLog.log("addDeviceToNProfile API :: probeDownCheck is selected : Associating the given criteria :" + map + " to probe :" + probe + " for profile :" + profileName, 1);
                                }
                        }
                        String performanceMonitors = request.getParameter("performanceMonitors");
                        // Threshold monitors are only attached when the THRESHOLD flag at index 13
                        // is set.
                        if ((performanceMonitors != null) && critArr[13] == '1') {
                                String[] monitorArr = util.trimArray(performanceMonitors.split(","));
                                Properties props = CriteriaDBUtil.getInstance().getAssociatedMonitor(dName);
                                List<String> monitors = new ArrayList<String>();
                                List<String> notAdded = new ArrayList<String>();
                                for (String monitor : monitorArr) {
                                        // A requested monitor is checked against each associated
                                        // monitor name ignoring case; the stored spelling is what
                                        // gets saved.
                                        for (Enumeration enu = props.keys(); enu.hasMoreElements();) {
                                                String monitorName = enu.nextElement().toString();
                                                if (monitorName.equalsIgnoreCase(monitor)) {
                                                        monitors.add(monitorName);
                                                } else {
                                                       notAdded.add(monitor);
                                               }
                                        }
                                }

                                if (!monitors.isEmpty()) {
                                        List<String> monitorsInDB = new ArrayList<String>();
                                        // When updating, monitors already listed for this
                                        // criterion are collected so they are not added a second
                                        // time.
                                        if (isUpdateCriteria && criteriaID != 0) {
                                                crit = new Criteria(new Column("ThresholdRuleList", "CRITERIAID"), criteriaID, 0);
                                                DataObject thrshDO = DataAccess.get("ThresholdRuleList", crit);
                                                if (!thrshDO.isEmpty()) {
                                                        Iterator<Row> ite1 = thrshDO.getRows("ThresholdRuleList");
                                                        while (ite1.hasNext()) {
                                                               monitorsInDB.add(ite1.next().get("POLLEDDATA").toString());
                                                        }
                                                }
                                        }
                                   for (String monitorName : monitors) {
                                                if (!monitorsInDB.contains(monitorName)) {
                                                        Row threshRuleListRow = new Row("ThresholdRuleList");
                                                        threshRuleListRow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                                        threshRuleListRow.set("POLLEDDATA", monitorName);
                                                        profileDO.addRow(threshRuleListRow);
                                               }
                                        }
                                        // Any matched monitor forces THRESHOLD to "yes" on the
                                        // criterion row.
                                        critRow.set("THRESHOLD", "yes");
                                        profileDO.updateRow(critRow);
                                }
                                if(props.isEmpty()){
                                notificationLog.log("addDeviceToNProfile API ::Threshold not enabled for the monitors: " + Arrays.toString(monitorArr) + " of " + deviceName, 1);
                                }
                                if(!notAdded.isEmpty()){
                                 notificationLog.log("addDeviceToNProfile API ::Threshold not enabled for the monitors: " + notAdded + " of " + deviceName, 1);
                                }
                        }
                        // All rows staged on profileDO are written in this single update; an
                        // exception anywhere above returns 5193 before this point.
                        DataAccess.update(profileDO);
                } catch (Exception e) {
                        notificationLog.log("addDeviceToNProfile API :: Exception while associating criteria to profile :" + profileName + " for device : " + deviceName + "  : " + e, 1);
                        e.printStackTrace();
                        return 5193;
                }
                return 3005;

        }

     public static String[] searchTypes = {"DEVICE", "INTERFACE", "ALERT", "URL", "NOTE"};

        public void doSearch(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String searchString = request.getParameter("searchString");
                String customerID = request.getParameter("selCustomerID");
                if (searchString == null) {
                        params.resp.prop.put("params", "searchString");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                if ("".equals(searchString.trim())) {
                        params.resp.prop.put("params", "searchString");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                String type = request.getParameter("type");
                if (type == null) {
                        type = "DEVICE";
                }
                boolean hasValidSearchType = false;
                // A type passes when it contains any known search type as a substring, so a
                // combined value such as "DEVICE,ALERT" is accepted.
                for(String searchType: searchTypes){
                  if(!hasValidSearchType){
                     hasValidSearchType = type.contains(searchType);
                   }
                }
                if (hasValidSearchType) {
                        List result = dbUtil.getDevicesForSearchString(searchString, type, customerID);
                        // When NetFlow is on, the response comes only from the NetFlow search and
                        // the database result fetched above is not sent.
                        if(NmsUtil.isNetFlow){
                            HashMap resultMap = SearchApiHandler.getInstance().doNFASearch(searchString, type, request.getParameter("apiKey"));
                            if (resultMap.size() != 0) {
                                params.resp.prop.put("data", resultMap);
                                params.resp.getMapResponse(params, request, response);
                            } else {
                                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.searchdevices.notfound")));
                            }
                        }
                        else if (result.size() != 0) {
                         // Fluidic clients get the results grouped by type; results of an unknown
                         // type are dropped, and notes are further grouped by their subType.
                         if (request.getParameter("isFluidic")!=null) {
                           Map resultMap = new LinkedHashMap();
                            Iterator<Properties> itr = result.iterator();
                           List<String> searchTypesList = Arrays.asList(searchTypes);
                            HashMap allNotes = new HashMap();
                            while(itr.hasNext()){
                                ArrayList<Properties> typeList = new ArrayList<Properties>();
                                Properties prop = itr.next();
                               String searchType = prop.getProperty("type");
                                if(!searchTypesList.contains(searchType)){
                                    continue;
                                }
                                if(resultMap.containsKey(searchType)){
                                  typeList = (ArrayList)resultMap.get(searchType);
                               }
                               if (searchType.equals("NOTE")) {
                                    String subType = prop.getProperty("subType");
                                    if (allNotes.get(subType) == null) {
                                        allNotes.put(subType, new ArrayList());
                                    }
                                    ((ArrayList)allNotes.get(subType)).add(prop);
                                } else{
                                  typeList.add(prop);
                                  resultMap.put(searchType, typeList);
                             }
                            }
                            if(!allNotes.isEmpty()){
                               resultMap.put("NOTE", allNotes);
                            }
                            params.resp.sendResponse(response, new JSONObject(resultMap).toString());
                        } else {
                           params.resp.sendResponse(response, util.listToJSON(result));
                        }
                        } else {
                                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.searchdevices.notfound")));
                        }
                } else {
                        params.resp.prop.put("params", "type");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                }
        }

        public void getDownDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
                List<Properties> viewList = OpManagerDBUtil.getInstance().getDownDeviceList(userName, "false");
                for (Properties prop : viewList) {
                        prop.setProperty("type", prop.getProperty("iphoneSmallIconName"));
                        prop.remove("iphoneSmallIconName");
                }
                params.resp.prop.put("getDownDevices", viewList);
                params.resp.getDownDevicesResponse(params, request, response);
        }

        public void getInfrastructureDetailsView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                int respCode = listInfraDetailsView(params, request, response);
                if (respCode != 0) {
                        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
                }
        }

        private int listInfraDetailsView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String categoryName = request.getParameter("categoryName");
                String viewSize = request.getParameter("viewLength");
                String startLen = request.getParameter("startPoint");
                if (categoryName == null) {
                        params.resp.prop.put("params", "categoryName");
                        return 5003;
                }
                if ((startLen != null) && (!OpmCommonUtil.getInstance().isInteger(startLen))) {
                        params.resp.prop.put("param", "startPoint");
                        return 5009;
                }
                if ((viewSize != null) && (!OpmCommonUtil.getInstance().isInteger(viewSize))) {
                        params.resp.prop.put("param", "viewLength");
                        return 5009;
                }
                List<String> list = CategoryHandler.getInstance().getAllCategories();
                boolean isExists = false;
                for (String category : list) {
                        if (category.equalsIgnoreCase(categoryName)) {
                                categoryName = category;
                                isExists = true;
                                break;
                        }
                }
                if (!isExists) {
                        params.resp.prop.put("categoryName", categoryName);
                        return 5011;
                }
                // Paging defaults to starting at record 1 with 250 records per page.
                startLen = (startLen != null) ? startLen : "1";
                viewSize = (viewSize != null) ? viewSize : "250";
                Map deviceProps = null;
                int totRecords = 0;
                if (request.getParameter("isIphoneRequest") != null) {
                        categoryName = new DiscoveryApiUtil().getMapName(categoryName);
                        // This first call fetches a page only to read TotalRecords, which the
                        // second call needs to clamp the start point.
                        deviceProps = (Hashtable) OpManagerDBUtil.getInstance().getDeviceListForView(categoryName, "1", "250");
                        totRecords = ((Long) deviceProps.get("TotalRecords")).intValue();
                        // A start point past the total record count falls back to 1, so an
                        // out-of-range page returns the first page instead of nothing.
                        deviceProps = (Hashtable) OpManagerDBUtil.getInstance().getDeviceListForView(categoryName, (Integer.parseInt(startLen) > totRecords) ? "1" : startLen, viewSize);
                } else {
                         Properties inputs = new Properties();
                        MapObjectsFetcher mapObjectsFetcher = MapObjectsFetcher.getInstance();
                        inputs.setProperty("category", categoryName);
                        totRecords = mapObjectsFetcher.getDevicesCountForListView(inputs);
                        inputs.setProperty("startIndex", (Integer.parseInt(startLen) > totRecords) ? "1" : startLen);
                        inputs.setProperty("viewLength", viewSize);
                        deviceProps = mapObjectsFetcher.getListViewDevices(inputs);
                }
                // Icon and image fields are removed from each device before the list is returned.
                List<Properties> viewList = (List) deviceProps.get("DeviceVector");
                for (Properties prop : viewList) {
                        prop.remove("iphoneSmallIconName");
                        prop.remove("severityimgsrc");
                        prop.remove("smallIconName");
                }
                params.resp.prop.put("getInfraDetailsView", viewList);
                params.resp.prop.put("totalRecords", String.valueOf(totRecords));
                params.resp.getInfraDetailsResponse(params, request, response);
                return 0;
        }

        public void getInfrastructureView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                List<Properties> viewList = OpManagerDBUtil.getInstance().getViewList("infraView", "mobile");
                updateOtherCatergory(viewList);
                for (Properties prop : viewList) {
                        prop.remove("alarmUrl");
                        prop.remove("url");
                        prop.remove("tipDisplay");
                }
                params.resp.prop.put("getInfraView", viewList);
                params.resp.getInfraResponse(params, request, response);
        }

        /**
         * Adds the URL, WAN RTT and VoIP monitor summaries to the infrastructure list as extra
         * categories.
         */
        private void updateOtherCatergory(List viewList) {
        InfrastructureView ifview = new InfrastructureView();
        viewList.add(ifview.fetchURLMonitorData(new WidgetParams()));
        viewList.add(ifview.fetchIPSLAMonitorData("WAN RTT Monitor", new WidgetParams())); 
        viewList.add(ifview.fetchIPSLAMonitorData("VoIP Monitor", new WidgetParams()));       
        }
}
