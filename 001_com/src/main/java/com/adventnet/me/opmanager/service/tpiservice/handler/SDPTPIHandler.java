/*
 * Connects the monitoring server to an SDP help desk through one shared SDPService: it tests
 * connections and records which REST API flavour works, pushes managed objects to SDP as CI
 * assets, and raises, annotates, reopens and closes tickets for alarms. setService must run first,
 * since nearly every method reads the server URL, key, product name and props from that service's
 * settings. Connection probes create and then delete a test request, leaving the detected version,
 * the open and closed status ids and the creator name in static fields that later ticket and
 * delete calls rely on. Ticket handling branches on the product name (servlet, REST, MSP) and, for
 * REST, on the stored API version. A second group maps MSP customers and probes to SDP accounts
 * and sites and routes alarms through those mappings.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPMSPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPV3APIHandler;
import com.adventnet.me.opmanager.service.tpiservice.constants.SDPConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPAccount;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPSite;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPNotes;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Notes;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Request;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.assetcategory.SDPAddCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.assetcategory.SDPCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetAttribute;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetAttributes;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPRecordParameter;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPMSPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPCustomer;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPProbe;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPSDPMSPMapping;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.SDPAssetSync;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.SDPAssetSyncScheduler;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.TicketFieldsRefresher;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.service.SDPServletService;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.SDPAPIUtil;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.SDPAssetUtil;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIAlertUtil;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every field that carries connection or ticket state is static, so instances from getInstance and
 * any created directly share the same service, version strings, status ids and field cache.
 */
public class SDPTPIHandler implements TPIHandlerInterface {


    /**
     * Logger for progress messages; both loggers start as the same class-named logger until
     * setLogger replaces them.
     */
    private static Logger tpilogout = Logger.getLogger(SDPTPIHandler.class.getName());

    /**
     * Logger for failure messages; being static, a setLogger call on any instance changes it for
     * all callers.
     */
    private static Logger tpilogerr = Logger.getLogger(SDPTPIHandler.class.getName());


    public boolean callbackFlag = true;

    /**
     * REST API flavour used for test-request deletion and technician lookups. canConnectSDPfromOPM
     * sets it to "v3" or "v1/v2", and getTechnician may switch it to "V3" or "v1/v2", so
     * comparisons against it are case-insensitive. It is separate from the stored
     * "SDPRestApiVersion" prop that ticket routing reads.
     */
    public static String sdpRestAPIVersion = "v3";

    /**
     * Version string returned by the server during the connection probe or by getSdpMspVersion. An
     * empty value makes the probe skip the V3 test request, and setSDPRestApiVersion persists it
     * as the "SDPVersion" prop that processV3Ticket parses as a long.
     */
    public static String sdpVersion = "";

    /**
     * Id of the status whose internal name is "Closed", filled by getAllStatus and passed to the
     * V3 closed-request check; it stays empty until a status list containing it has been read.
     */
    public static String closedStatusid = "";

    /**
     * Id of the status whose internal name is "Open", filled by getAllStatus and set as the status
     * of the V3 requests built and reopened in this class.
     */
    public static String openStatusid = "";

    /**
     * Creator name read from the test request during a successful connection probe.
     */
    public static String sdpUserName = "";

    private static SDPTPIHandler handle = null;

    /**
     * Cleared by sendSDPUIAlert when a ticket call fails with code 5404 and set again after any
     * ticket call that completes; getHelpDeskServerSettings reports it as "isConnected".
     */
    public static boolean isSDPConnected = true;

    /**
     * Shared service holding the current TPISettings; it stays null until setService runs, and
     * nearly every method here reads settings through it.
     */
    private static SDPService service;

    /**
     * Ticket field cache keyed "CATEGORY", "PRIORITY" and "GROUP", then "SUBCATEGORY_<id>",
     * "ITEM_<id>" and "TECHNICIAN_<groupid>" for the nested lists. It is a plain static HashMap
     * rebuilt by refreshTicketFields.
     */
    public static Map<String, JSONArray> cacheMap = new HashMap<>();

    /**
     * Set here just before an asset sync thread starts; while it is true, startAssetSync launches
     * nothing and returns at once.
     */
    public static boolean isAssetSyncInprocess = false;

    /**
     * Lazily creates the shared instance; the second null check inside the class lock makes two
     * racing first callers both end with the same object.
     */
    public static SDPTPIHandler getInstance() {
        if (handle == null) {
            synchronized (SDPTPIHandler.class) {
                handle = handle == null ? new SDPTPIHandler() : handle;
            }
        }
        return handle;
    }

    public SDPService getService() {
        return service;
    }

    @Override
    public void setService(TPIService service) {
        // The cast means any TPIService other than an SDPService fails here with a
        // ClassCastException before anything else is set.
        SDPTPIHandler.service = (SDPService) service;
        // With no saved settings only the service reference is kept; the schedulers, the probe and
        // version detection all need a server URL and key.
        if (service.getTpiSettings() != null) {
            if (service.getTpiSettings().getProductName().equals("SDPRESTAPI")) {
                // Asset sync scheduling applies only to the plain REST product, not to the servlet
                // or MSP variants.
                SDPAssetSyncScheduler.startUpdateScheduler(true);
            }
            if (!NmsUtil.isMSPCentral) {
                TicketFieldsRefresher.startRefresh();

            }

            // The connection probe runs before version detection; setSDPRestApiVersion probes
            // again only when no "SDPRestApiVersion" prop is stored yet.
            checkConnection();    
            setSDPRestApiVersion();

        }

    }

    @Override
    public void setLogger(Logger tpilogout, Logger tpilogerr) {
        // These assignments go to static fields, so the supplied loggers replace the ones used by
        // every caller of this class.
        this.tpilogout = tpilogout;
        this.tpilogerr = tpilogerr;
    }

    /**
     * Raises a UI alert made of the connection_err text plus the configured server URL; the ticket
     * processors call it for error code 5404 instead of throwing.
     */
    public void sendSDPUIAlert() {
        isSDPConnected = false;
        new TPIAlertUtil((String)TPIConstants.SDP_ERROR_CODES.get("connection_err") + "\n ServiceDesk Plus : " + service.getTpiSettings().getServerURL(), "sendTPIAlert", false).sendAlertToUI();
    }

    /**
     * Turns the settings form into TPIProps: each map entry pairs a stored property key with the
     * request parameter that supplies its value, so a parameter missing from the request yields a
     * prop with a null value.
     */
    public List<TPIProps> setDetailsInPropsList(final HttpServletRequest request, final String productName) {
        final List<TPIProps> propsList = new ArrayList<>();
        Map<String, String> propsMap = SDPConstants.SDP_PROPS_MAP;

        // On an MSP central server the SDPMSPRESTAPI product uses its own key map in place of the
        // default one.
        if (NmsUtil.isMSPCentral && productName.equals("SDPMSPRESTAPI")) {
            propsMap = SDPConstants.SDP_MSP_OPM_MSP_PROPS;
        }

        for (final Map.Entry<String, String> iterator : propsMap.entrySet()) {
            // NetFlow and FWA editions store "AutoSync" as "false" whatever the form sent.
            if (iterator.getValue().equals("AutoSync") && (NmsUtil.isNetFlow || NmsUtil.isFWA)) {
                propsList.add(new TPIProps(iterator.getKey(), "false"));
            } else if (iterator.getValue().equals("futureSync") || iterator.getValue().equals("deleteCIAuto") ) {
                if (NmsUtil.isOPMPLUS || NmsUtil.isOPM) {
                    propsList.add(new TPIProps(iterator.getKey(), request.getParameter(iterator.getValue())));
                }
            } else {
                propsList.add(new TPIProps(iterator.getKey(), request.getParameter(iterator.getValue())));
            }
        }

        // Outside MSP central, the MSP product adds its account and site parameters from a second
        // key map.
        if (productName.equals("SDPMSPRESTAPI") && !NmsUtil.isMSPCentral) {
            for (final Map.Entry<String, String> iterator : SDPConstants.MSP_PROPS_MAP.entrySet()) {
                propsList.add(new TPIProps(iterator.getKey(), request.getParameter(iterator.getValue())));
            }
        }

        // The two rename flags are not read from the form; they are copied from the current
        // settings, and only when stored as "true". updateAsset renames a CI only while a flag is
        // missing. Settings may be null on first configuration, and the MSP product skips this
        // step.
        if(service.getTpiSettings() != null &&  !service.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")){
            TPIProps moNameProp =  service.getTpiSettings().getTPIPropWithKey("isMoNameUpdated");
            TPIProps displayNameProp =  service.getTpiSettings().getTPIPropWithKey("isMoNameUpdatedAsDisplayName");
            if(moNameProp != null && moNameProp.getValue() != null && moNameProp.getValue().equals("true")){
                propsList.add(new TPIProps("isMoNameUpdated", "true"));
            }

            if(displayNameProp != null && displayNameProp.getValue() !=null && displayNameProp.getValue().equals("true")){
                propsList.add(new TPIProps("isMoNameUpdatedAsDisplayName", "true"));
            }
        }
        return propsList;
    }

    /**
     * Appends a prop to the live settings, persists the whole model, then makes the returned model
     * current. No check for an existing key is made, so repeated calls leave duplicates, of which
     * getTpiProp returns the last. Persistence failures are only printed.
     */
    public void addNewPropsValue(final String key , final String value) {
        try{
            final TPIProps props = new TPIProps(key, value);
            final TPISettings model = service.getTpiSettings();
            model.getTpiProps().add(props);
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(model));    
        }
        catch(TPIException ex){
            ex.printStackTrace();
        }

    }


    /**
     * Reads the stored "SDPRestApiVersion" prop, not the static sdpRestAPIVersion field, and gives
     * "" when the prop is absent; sendRequest treats anything other than "v1/v2", including "", as
     * the V3 path.
     */
    public String getSdpRestAPIVersion() {
        String version = getTpiProp("SDPRestApiVersion");
        if(version != null){
            return version;
        }
        return "";        
    }

    /**
     * Runs only for the plain REST product with no stored version: a successful probe fills the
     * static version fields, which are then saved as the "SDPRestApiVersion" and "SDPVersion"
     * props. A failed probe saves nothing, so the check runs again on the next setService.
     */
    private void setSDPRestApiVersion() {
        try {
            if (service.getTpiSettings() != null && service.getTpiSettings().getProductName().equalsIgnoreCase("SDPRESTAPI")) {
                if (getSdpRestAPIVersion().isEmpty() || getSdpRestAPIVersion() == null) {
                    final TPISettings settings = service.getTpiSettings();
                    if(canConnectSDPfromOPM(settings.getServerURL(), settings.getApikey(), settings.getProductName(),settings.getTPIPropValueWithKey("mspAccountName"), settings.getTPIPropValueWithKey("mspSiteName"))){
                        getInstance().addNewPropsValue("SDPRestApiVersion", sdpRestAPIVersion);
                        getInstance().addNewPropsValue("SDPVersion", sdpVersion);
                    }
                }
            }
        }
        catch (TPIException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Any lookup failure is printed and reported as not mapped.
     */
    public boolean isDeviceAlreadyMapped(final String moID) {
        boolean isMapped = false ;
        try {

            isMapped  = SDPDao.getInstance().isDeviceAlreadyMapped(moID);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isMapped ;

    }

    /**
     * Intersects SDP asset categories with the local category map, adds missing attributes to each
     * match, then makes sure an "Unknown" category exists. SDP's "Workstation" always matches and
     * is recorded as "Desktop"; any other name matches only while it is still in the local list,
     * so a repeated SDP name is taken once. For example SDP names [Server, Workstation, Printer]
     * with local keys [Server] give [Server, Desktop]. TPIException is printed, not thrown.
     */
    public void addCITypeandFields(){
        try{
            final Map<String, String> opmCategoryMap = SDPConstants.CATEGORY_CLASS_MAP;
            final List<String> categoriesInOPM = new ArrayList<>(opmCategoryMap.keySet()) ;
            final List<String> categoriesFromSDP = getAssetCategoriesFromSDP();
            final List<String> matchingCategories = new ArrayList<>();
            for (final String iter : categoriesFromSDP) {
                if(categoriesInOPM.contains(iter) || iter.equals("Workstation") ){
                    final String category = (iter.equals("Workstation")) ? "Desktop": iter;
                    matchingCategories.add(category);
                    categoriesInOPM.remove(iter);
                }

            }


            addAttributesForCommonTypes( matchingCategories);

            addUnknownAssetCategory(categoriesFromSDP);

        }
        catch(TPIException e){
            e.printStackTrace();
        }
    }

    /**
     * The "Unknown" category gets attributes only when SDP already lists it or the add call
     * reports it added; a failed add leaves it without attributes. All errors are printed rather
     * than thrown.
     */
    public void addUnknownAssetCategory(final List<String> categoryList) throws TPIException{
        boolean isUnknownAdded = false;
        try {
            if (categoryList.contains("Unknown")) {
                isUnknownAdded = true;
            } else {
                final SDPAddCategory addCategory = new SDPAddCategory("Unknown", false, false, "");
                final SDPAddCategory responseObject = addSDPCategory(addCategory);
                if (responseObject.isAdded()) {
                    isUnknownAdded = true;
                }
            }

            if (isUnknownAdded) {
                final List<String> list = new ArrayList<String>();
                list.add("Unknown");
                addAttributesForCommonTypes(list);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the category to SDP and logs the outcome through the common configuration loggers. Any
     * exception is printed and the object passed in is returned unchanged, so callers must check
     * isAdded rather than wait for an exception.
     */
    public SDPAddCategory addSDPCategory(SDPAddCategory addCategory) throws TPIException {
        try {
            final TPISettings settings = service.getTpiSettings();

            addCategory = service.addSDPCategory(addCategory , settings.getServerURL(),settings.getApikey());

            if (addCategory.isAdded()) {
                Logger.getLogger(TPIConstants.getCommonConfHandler().getInfoLogger()).info("Category "+addCategory.getName()+" has been added");

            }else {
                Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger()).severe("Category "+addCategory.getName()+" has failed to add");

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return addCategory;
    }

    /**
     * Reads category names from the nested API.response.operation reply: the list comes from
     * Details.field-values.record.sub-record, one "value" per entry. A status other than "Success"
     * yields an empty list; TPIException passes through, while other errors such as a missing key
     * are printed and the names gathered so far are returned.
     */
    private List<String> getAssetCategoriesFromSDP() throws TPIException {
        final List<String> returnList = new ArrayList<>();

        try {
            final TPISettings settings = service.getTpiSettings();
            final JSONObject jsonResponse = service.getAllCategories(settings.getServerURL() , settings.getApikey() );

            final String status = (String) jsonResponse.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("status");

            if(status.equalsIgnoreCase("Success")) {
                final JSONArray array = jsonResponse.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("Details").getJSONObject("field-values").getJSONObject("record").getJSONArray("sub-record");


                for (int i = 0; i < array.length() ; i++) {
                    final JSONObject innerObject = array.getJSONObject(i);
                    returnList.add((String) innerObject.get("value"));

                }
            }
        }
        catch(TPIException ex) {
            throw ex ;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnList;

    }

    /**
     * For each category, asks which fields SDP lacks and sends them in one attribute batch, every
     * attribute typed "single-line". "Desktop" is translated back to SDP's "Workstation" both for
     * the lookup and for the CI type. A category with no missing fields makes no call, and the add
     * response is not checked here.
     */
    public void addAttributesForCommonTypes(final List<String> commonCategories) throws TPIException {
        try {
            for (final String iter : commonCategories) {
                SDPAssetAttributes assetAttributes = null;
                final List<String> missingFields = getMissingFieldsForthisType(iter.equalsIgnoreCase("Desktop") ? "Workstation" : iter);
                if ((missingFields != null) && (!missingFields.isEmpty())) {
                    assetAttributes = new SDPAssetAttributes();
                    final List<SDPAssetAttribute> list = new ArrayList<>();
                    assetAttributes.setCiType(iter.equalsIgnoreCase("Desktop") ? "Workstation" : iter);
                    for (final String innerIter : missingFields) {
                        final SDPAssetAttribute attr = new SDPAssetAttribute();
                        attr.setNameRecord(new SDPRecordParameter("Attribute Name", innerIter));
                        attr.setTypeRecord(new SDPRecordParameter("Type", "single-line"));
                        list.add(attr);
                    }
                    assetAttributes.setAttributeList(list);
                    service.addAttributesCI(assetAttributes , service.getTpiSettings().getServerURL(),service.getTpiSettings().getApikey());
                }
            }
        }
        catch(TPIException ex) {
            throw ex ;
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Instantiates the class named in CATEGORY_CLASS_MAP for the SDP-side category through its
     * public no-argument constructor and takes its field list, then drops every field SDP already
     * has. For example local fields [A, B, C] and SDP fields [B, X] leave [A, C]. TPIException is
     * rethrown; other failures are printed and return null, or the list as far as it was reduced;
     * addAttributesForCommonTypes treats null as nothing to add.
     */
    private List<String> getMissingFieldsForthisType(final String category) throws TPIException {
        List<String> fieldsInOpm = null;
        try {
            final Class<?> c = Class.forName(SDPConstants.CATEGORY_CLASS_MAP.get(category));
            final Constructor<?> cons = c.getConstructor();
            final SDPCategory categoryObject = (SDPCategory) cons.newInstance();
            fieldsInOpm = categoryObject.getFields();
            final List<String> fieldsInSDP = getFeildsForthisTypeinSDP(category);
            for (final String iter : fieldsInSDP) {
                if (fieldsInOpm.contains(iter)) {
                    fieldsInOpm.remove(iter);
                }

            }
        }
        catch(TPIException ex) {
            throw ex ;
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        return fieldsInOpm;
    }


    /**
     * Lists the attribute names SDP holds for a CI type, taking the first element of each record's
     * "value" array. A result statuscode other than 200 becomes a TPIException carrying SDP's
     * message and code; any other failure, such as a missing key or a non-integer code, is wrapped
     * with code 7020.
     */
    private List<String> getFeildsForthisTypeinSDP(final String category) throws TPIException {
        final List<String> returnList = new ArrayList<>();

        try{
            final TPISettings settings = service.getTpiSettings();
            final JSONObject object = service.getCITypeFields(category,settings.getServerURL(),settings.getApikey());

            final int statuscode = (int) object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("statuscode");
            final String message = (String) object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("message");
            if (!(statuscode == 200)) {
                throw new TPIException(message, statuscode);
            }
            final JSONArray details = object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("Details").getJSONObject("field-values").getJSONArray("record");

            for (int i = 0; i < details.length() ; i++) {
                final JSONArray array = details.getJSONObject(i).getJSONArray("value");
                returnList.add((String) array.get(0));

            }
        }
        catch(TPIException ex) {
            throw ex ;
        }

        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException(e.getMessage(), 7020);
        }

        return returnList;
    }


    /**
     * Runs one SDPAssetSync thread and blocks the caller until it finishes. When a sync is already
     * marked in process, syncInstance stays null, so the call returns at once instead of waiting
     * on the running thread.
     */
    public void startAssetSync() throws InterruptedException {

        SDPAssetSync syncInstance = null;

        if (!isAssetSyncInprocess) {

            syncInstance = new SDPAssetSync();

            isAssetSyncInprocess = true;

            syncInstance.start();
        }

        if (syncInstance != null) {
            syncInstance.join();
        }
    }

    /**
     * Builds an asset from the managed object and sends it by product: the servlet product saves
     * or merges, while the plain REST product, and the MSP product on MSP central, add a CI. A
     * non-empty CI id on the result is stored as the device mapping.
     */
    public void addAsset(final ManagedObject obj) throws TPIException, IOException, SAXException, ParserConfigurationException {

        boolean isMerge = false;
        SDPAssetRecord asset = null;

        // Only the servlet product reads "MergeAsset"; when the prop repeats, the last value wins.
        if (service.getTpiSettings().getProductName().equals("SDPSERVLETAPI")) {
            for (final TPIProps iter : service.getTpiSettings().getTpiProps()) {
                if (iter.getProperty().equals("MergeAsset")) {
                    isMerge = Boolean.parseBoolean(iter.getValue());

                }
            }
        }
        try {
            final Properties prop = obj.getProperties();

        
            final Map<String, String> additionalProps = new HashMap<>();

            // The probe id is passed only to the servlet call.
            additionalProps.put("probeID", prop.getProperty("probeID"));

            asset = SDPAssetUtil.getAssetModelFrommoobj(obj);


            if(asset != null){
                if (service.getTpiSettings().getProductName().equals("SDPSERVLETAPI")) {
                    // Merge turns the operation into "AddAsset"; otherwise "SaveAsset" is used.
                    final String operationName = (isMerge) ? "AddAsset" : "SaveAsset";
                    SDPServletService.addAsset(asset, operationName,additionalProps);
                }
                else if (service.getTpiSettings().getProductName().equals("SDPRESTAPI") || (NmsUtil.isMSPCentral && service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI"))) {
                    final TPISettings settings = service.getTpiSettings();
                    asset = service.addCI(asset, settings.getServerURL(), settings.getApikey());
                }


                // A null or empty CI id means SDP gave none back, so no mapping row is written.
                if((asset.getCiId() != null) && (!asset.getCiId().equals(""))) {
                    SDPDao.addAssetDetailinDB(asset);
                }

            }

        }

        catch(final TPIException ex) {
            // Code 3016 with an invalid-column message means SDP lacks attributes the asset sends;
            // they are added and the whole add runs again. The retry happens only while attribute
            // adds succeed, and other TPIException codes end the call without output.
            if (ex.getErrorCode() == 3016) {
                if((ex.getMessage() != null) && (ex.getMessage().contains("Invalid column(s) specified"))) {
                    if(addMissingfieldsinthisXML(asset)) {
                        addAsset(obj);
                    }
                }
            }
        }

        catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException
                | ClassNotFoundException e) {
            e.printStackTrace();
        }


        catch (final Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Looks up the managed object by name and sends it through updateAsset, where the missing
     * rename flags decide which names are used. TPIException is logged at info level and rethrown;
     * other errors are printed.
     */
    public void updateMoNameasDisplayName(String devName) throws TPIException {
        try {
            ManagedObject mObj = getManagedObject(devName);
            updateAsset(mObj);
        }
        catch(TPIException ex) {
            tpilogout.log(Level.INFO, "Exception while updating MO Name ad display name " + ex);
            throw ex ;

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as updateMoNameasDisplayName: the rename actually applied is chosen inside
     * updateAsset, not by this method.
     */
    public void updateDnsNameasMoName(String deviceName) throws TPIException {
        try {
            ManagedObject obj = getManagedObject(deviceName);
            updateAsset(obj);
        }
        catch(TPIException ex) {
            tpilogout.log(Level.INFO, "Exception while updating DNS Name ad MO Name " + ex);
            throw ex ;

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends a refreshed asset for the managed object, renaming the CI when a rename flag is
     * missing. With "isMoNameUpdated" absent, the current CI name is the DNS name of the object's
     * name; otherwise, with "isMoNameUpdatedAsDisplayName" absent, it is the object's name; in
     * both cases the new name is its display name. On MSP central, or with both flags present, no
     * rename is asked for.
     */
    public void updateAsset(final ManagedObject obj) throws TPIException, IOException, SAXException, ParserConfigurationException {    
        final TPISettings settings  = service.getTpiSettings();
        SDPAssetRecord asset = null;
        try {
            
            asset = SDPAssetUtil.getAssetModelFrommoobj(obj);
            
            if(asset != null){
                final Properties moProps = obj.getProperties();
                TPIProps props = service.getTpiSettings().getTPIPropWithKey("isMoNameUpdated");
                TPIProps props1 = service.getTpiSettings().getTPIPropWithKey("isMoNameUpdatedAsDisplayName");
                if (!NmsUtil.isMSPCentral && props  == null ) {
                    asset.setCiName(OpManagerDBUtil.getInstance().getDNSName(moProps.getProperty("name")));
                    asset.setUpdateCiName(true);
                    asset.setNewCiName(moProps.getProperty("displayName"));

                }
                else if(!NmsUtil.isMSPCentral && props1 == null) {
                    asset.setCiName(moProps.getProperty("name"));
                    asset.setUpdateCiName(true);
                    asset.setNewCiName(moProps.getProperty("displayName"));
                }
                // The servlet product uses its "UpdateAsset" operation; the plain REST product,
                // and the MSP product on MSP central, call updateCI. Other products send nothing.
                if (settings.getProductName().equals("SDPSERVLETAPI")) {

                    SDPServletService.addAsset(asset, "UpdateAsset", new HashMap<>());
                }
                else if (service.getTpiSettings().getProductName().equals("SDPRESTAPI") || (NmsUtil.isMSPCentral && service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI"))) {
                    asset = service.updateCI(asset,settings.getServerURL(), settings.getApikey());
                }            

            }
        }
        catch(final TPIException ex){
            // Code 3025 triggers adding the attributes SDP lacks, then a full retry of the update;
            // any other TPIException is rethrown to the caller.
            if(ex.getErrorCode() == 3025) {
                if(addMissingfieldsinthisXML(asset)) {
                    updateAsset(obj);
                }
            }
            else {
                throw ex ;

            }


        }
        catch (final Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Collects every name element in the asset's XML, removes the names SDP already holds for its
     * CI type and posts the rest as single-line attributes. For example XML names [Name, Serial,
     * ProbeId] against SDP [Name, Serial] adds [ProbeId]. The call is made even when nothing is
     * left. Returns false on a non-200 statuscode or any exception; true tells the caller to
     * retry.
     */
    private boolean addMissingfieldsinthisXML(final SDPAssetRecord asset) throws IOException, SAXException {
        boolean isAdded = true;
        try {
            final List<String> nameParamList = getAllNameParametersinthisXML(asset.toXMLString());
            final List<String> fieldsInSDPForthisType =  getInstance().getFeildsForthisTypeinSDP(asset.getCiType());
            for (final String iter : fieldsInSDPForthisType) {
                if (nameParamList.contains(iter)) {
                    nameParamList.remove(iter);
                }

            }
            final SDPAssetAttributes assetAttributes = new SDPAssetAttributes();
            final List<SDPAssetAttribute> list = new ArrayList<>();
            assetAttributes.setCiType(asset.getCiType());
            for (final String iter : nameParamList) {
                final SDPAssetAttribute attr = new SDPAssetAttribute();
                attr.setNameRecord(new SDPRecordParameter("Attribute Name", iter));
                attr.setTypeRecord(new SDPRecordParameter("Type", "single-line"));
                list.add(attr);
            }
            assetAttributes.setAttributeList(list);
            final JSONObject addAttributeResponse = service.addAttributesCI(assetAttributes , service.getTpiSettings().getServerURL(),service.getTpiSettings().getApikey());
            final int statuscode = (int) addAttributeResponse.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("statuscode");
			if (statuscode != 200) {
                isAdded = false;
            }

        }
        catch(Exception e) {
            isAdded = false;
            e.printStackTrace();
        }


        return isAdded ;

    }

    /**
     * Returns the text of every "name" element at any depth, in document order and with duplicates
     * kept, using the shared document builder from TPIConstants. Parse errors propagate to the
     * caller.
     */
    private List<String> getAllNameParametersinthisXML(final String xmlContent) throws IOException, SAXException {
        final List<String> retList = new ArrayList<>();
        final DocumentBuilder db = TPIConstants.getXmlDocumentBuilder();
        final Document doc = db.parse(new InputSource(new StringReader(xmlContent)));
        final NodeList nodeList = doc.getElementsByTagName("name");
        for (int i = 0; i < nodeList.getLength() ; i++) {
            final Node node = nodeList.item(i);
            retList.add(node.getTextContent());
        }
        return retList;


    }

    /**
     * Inserts the settings when addService is true and updates them otherwise; either way the
     * model returned by the DAO becomes the current settings.
     */
    public void updateHelpDeskServerSettings(final TPISettings model, final boolean addService) throws TPIException {
        if (addService) {
            service.setTpiSettings(TPIDao.getInstance().addTPIService(model));
        }else {
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(model));
        }
    }

    /**
     * Deletes the mapped ticket rows before removing the stored service, then clears the in-memory
     * settings, so new settings must be stored before methods that read them are used. Returns
     * false on any failure, which can come after the ticket rows are already gone.
     */
    public boolean removeSdpService(final String prodName) {
        boolean retFlag = false;
        try {
            SDPDao.getInstance().deleteMappedTickets();
            TPIDao.getInstance().removeTPIService(prodName);
            service.setTpiSettings(null);
            retFlag = true;
        }
        catch (final Exception e) {
            retFlag = false;
            e.printStackTrace();
        }
        return retFlag;
    }

    /**
     * Removes only the stored configuration for the product; the in-memory settings and mapped
     * tickets are left alone, and failures are printed instead of thrown.
     */
    public static void deleteExistingSDPconfig(final String proName) throws TPIException {
        try {
            TPIDao.getInstance().removeTPIService(proName);
        }
        catch (final Exception ex) {
            ex.printStackTrace();

        }


    }

    /**
     * Sends each object in turn through addAsset, which handles most of its own errors; any
     * exception that still escapes stops the remaining objects.
     */
    public void addAssets(final List<ManagedObject> list) throws TPIException, ParserConfigurationException, SAXException, IOException {
        for (final ManagedObject managedObject : list) {
            addAsset(managedObject);
        }

    }

    /**
     * Finds the device's category from the event log, maps "Desktop" to "Workstation" and builds a
     * deletion record. The servlet product deletes and removes the mapping unconditionally; the
     * plain REST product removes the mapping only when SDP reports the CI deleted. Any other
     * product stops after building the record.
     */
    public void deleteAsset(final String source, final String moid) throws TPIException {
        final String category = EventLogDBUtil.getInstance().getCategoryForDevice(source);
        SDPAssetRecord asset = null;
        final String categorytosearch = (category.equals("Desktop"))? "Workstation": category;
        asset = SDPAssetUtil.getAssetObjectForDeletion(categorytosearch , source);
        final TPISettings settings = service.getTpiSettings();
        if (settings.getProductName().equals("SDPSERVLETAPI")) {
            SDPServletService.deleteAsset(asset.getCiName(), asset.getMoID());
            SDPDao.removeEntryfrommaptable(Long.valueOf(asset.getMoID()));
        }
        else if (service.getTpiSettings().getProductName().equals("SDPRESTAPI")) {
            asset = service.deleteCI(asset,settings.getServerURL(), settings.getApikey());
            if (asset.isDeleted()) {
                SDPDao.removeEntryfrommaptable(Long.valueOf(asset.getMoID()));
            }
        }


    }

    /**
     * Tests a server by creating a request and deleting it again. Products other than MSP first
     * try the V3 API, which needs a non-empty server version and a status list; success sets the
     * version to "v3" and returns at once. Every other outcome falls back to the legacy API, whose
     * success sets "v1/v2". Both paths record the creator as sdpUserName.
     */
    public boolean canConnectSDPfromOPM(final String serverUrl, final String technicianKey, final String productName , final String accountName, final String siteName) throws TPIException {
        boolean canConnect = false;
        OpManagerResponse response = null;
        try {
            // The MSP product goes straight to the legacy API, sending its account and site in the
            // default payload.
            if(productName.equals("SDPMSPRESTAPI")) {
                response = SDPAPIHandler.canConnect(service.getHttpClient(), getDefaultJsonObject(productName, accountName , siteName), serverUrl, technicianKey, productName); 
            }
            else { 
                // The V3 test request is raised with the requester "administrator".
                final SDPV3Request request = new SDPV3Request("OPM Test Request", "administrator");
                sdpVersion = this.getService().getSDPVersion(serverUrl, technicianKey);
                // Fetching statuses also fills openStatusid and closedStatusid, which the test
                // request uses a few steps later.
                final JSONArray statuses = getAllStatus( serverUrl,technicianKey);
                if (!sdpVersion.isEmpty()) {
                    if ((statuses != null) && (!statuses.isEmpty())) {
                        final Properties props = new Properties();
                        // Entity and source are empty, so the callback URL carries blank values
                        // for the test request.
                        props.setProperty("entity","");
                        props.setProperty("source","");
                        request.setCallback_url(getRequestCallBackURL(props));
                        request.setStatus(openStatusid);
                        response = SDPV3APIHandler.canConnect(service.getHttpClient(), request, serverUrl, technicianKey);

                        final String responseString = response.getContent();

                        // A reply that is not a JSON object, such as an HTML page, drops to the
                        // legacy API.
                        if(responseString.startsWith("{")){

                            final JSONObject object = new JSONObject(responseString);
                            if(object.has("request") && object.getJSONObject("response_status").getString("status").equalsIgnoreCase("success")){
                                canConnect = true;
                                // Set before deleteTestRequest runs, because that method reads it
                                // to choose the V3 delete call.
                                sdpRestAPIVersion = "v3";
                                deleteTestRequest(responseString,serverUrl, technicianKey, productName);
                                sdpUserName = object.getJSONObject("request").getJSONObject("created_by").getString("name");
                                return canConnect;
                            }
                            this.getService().getTpilogerr().log(Level.INFO,"SDP V3 Add request failed : "+responseString);
                            response = SDPAPIHandler.canConnect(service.getHttpClient(), getDefaultJsonObject(productName, accountName , siteName), serverUrl, technicianKey, productName);
                        }
                        else {
                            response = SDPAPIHandler.canConnect(service.getHttpClient(), getDefaultJsonObject(productName, accountName , siteName), serverUrl, technicianKey, productName);
                        }
                    }

                    else {
                        response = SDPAPIHandler.canConnect(service.getHttpClient(), getDefaultJsonObject(productName, accountName , siteName), serverUrl, technicianKey, productName);
                    }
                }
                else {
                    response = SDPAPIHandler.canConnect(service.getHttpClient(), getDefaultJsonObject(productName, accountName , siteName), serverUrl, technicianKey, productName);

                }
            }

            // The legacy reply succeeds only with an operation whose result status is "success".
            // Otherwise the message comes from operation.result or from the first response_status
            // message, with the field list appended for a mandatory-fields failure, and an empty
            // message falls back to update_failure.
            final JSONObject object = new JSONObject(response.getContent());
            if(!object.has("operation") || (!object.getJSONObject("operation").getJSONObject("result").get("status").toString().equalsIgnoreCase("success"))) {
                String failureMessage = "";
                if(object.has("operation")) {
                    failureMessage = object.getJSONObject("operation").getJSONObject("result").get("message").toString();
                }
                else if(object.has("response_status")) {
                    failureMessage = object.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
                    if(failureMessage.equalsIgnoreCase("Please fill the mandatory fields")) {
                        failureMessage += " " + object.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONArray("fields");
                    }
                    

                }
                if(failureMessage.isEmpty()) {
                    throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                }
                else {
                    throw new TPIException(failureMessage, 7020);
                }

            }
            canConnect = true;
            // Set before the delete, since deleteTestRequest reads it to choose the legacy delete
            // call.
            sdpRestAPIVersion = "v1/v2";
            deleteTestRequest(response.getContent(), serverUrl , technicianKey, productName);
            // The creator is read from lowercase details.createdby when present, otherwise from
            // Details.CREATEDBY.
            sdpUserName = object.getJSONObject("operation").has("details") ? object.getJSONObject("operation").getJSONObject("details").getString("createdby") : object.getJSONObject("operation").getJSONObject("Details").getString("CREATEDBY");
        }
        catch (JSONException jsonex) {
            jsonex.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
        catch(final TPIException e){
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("unexpected_error") + " " + e.getMessage(), 6001);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return canConnect;


    }

    /**
     * Deletes the request created by the probe. The work-order id comes from
     * operation.details.workorderid for the MSP product, from request.id when the static version
     * is "v3", and from operation.Details.WORKORDERID otherwise. Any failure in the delete step
     * reads a top-level result.message to build an update_failure error with code 7020; if that
     * key is missing, the lookup error reaches the outer catch and is only printed.
     */
    private void deleteTestRequest(final String responseString,final String serverUrl, final String technicianKey,final String productName) throws TPIException {
        String woID = "";
        try{
            final JSONObject object = new JSONObject(responseString);

            if(productName.equals("SDPMSPRESTAPI")) {
                try {
                    if(object.has("operation")) {
                        woID = object.getJSONObject("operation").getJSONObject("details").get("workorderid").toString();
                    }
                    SDPMSPAPIHandler.deleteMSPRequest(service.getHttpClient(),Long.parseLong(woID), serverUrl, technicianKey);
                }
                catch(Exception e) {
                    final String failureMessage = object.getJSONObject("result").get("message").toString();
                    if(failureMessage.isEmpty()) {
                        throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                    }
                    else {
                        throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("update_failure") + " " +failureMessage, 7020);
                    }
                }

            }
            else {
                try{
                    if(sdpRestAPIVersion.equalsIgnoreCase("v3")){
                        if(object.has("request")){
                            woID =  object.getJSONObject("request").getString("id");
                        }
                        SDPV3APIHandler.deleteRequest(woID,service.getHttpClient(), technicianKey, serverUrl);
                    }
                    else {
                        if(object.has("operation")) {
                            woID = object.getJSONObject("operation").getJSONObject("Details").get("WORKORDERID").toString();
                        }
                        SDPAPIHandler.deleteRequest(service.getHttpClient(),Long.parseLong(woID), serverUrl, technicianKey);
                    }
                }
                catch(Exception e) {
                    final String failureMessage = object.getJSONObject("result").get("message").toString();
                    if(failureMessage.isEmpty()) {
                        throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                    }
                    else {
                        throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("update_failure") + " " +failureMessage, 7020);
                    }
                }

            }


        }
        catch(final TPIException ex) {
            throw ex ;

        }
        catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pages through statuses, 100 per call from start_index 1, for at most 10 pages, recording the
     * ids of the "Closed" and "Open" statuses under either internalname or internal_name. It stops
     * on an empty page, on a short page, or once both ids are known, and returns only the last
     * page read. Any failure is wrapped with code 7020.
     */
    private JSONArray getAllStatus(final String serverUrl, final String apikey) throws TPIException {
        JSONArray statuses = new JSONArray();
        try {
            int statusCount = 100;
            int startindex = 1;

            JSONObject input = new JSONObject();
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 100);
            listInfo.put("start_index", startindex);
            input.put("list_info", listInfo);

            // The loop needs a full page of 100 to go on; for example a first page of 100 moves
            // start_index to 101, while a page of 60 sets it to 0 and ends the loop after that
            // page.
            for (int i= 0 ; i < 10 && statusCount >= 100; i++) {
                statuses = service.getAllStatus(input, serverUrl, apikey);
                if ((statuses != null) && statuses.isEmpty()) {
                    return statuses;

                }

                statusCount = statuses.length();
                startindex = (statusCount == 100) ? startindex+100 : 0;
                for (int j = 0; j < statuses.length(); j++) {
                    final JSONObject statusObj = statuses.getJSONObject(j);
                    if (statusObj.has("internalname")) {
                        if (statusObj.getString("internalname").equalsIgnoreCase("Closed")) {
                            closedStatusid = statusObj.getString("id");
                        }
                        if (statusObj.getString("internalname").equalsIgnoreCase("Open")) {
                            openStatusid = statusObj.getString("id");
                        }
                    }
                    else if (statusObj.has("internal_name")) {
                        if (statusObj.getString("internal_name").equalsIgnoreCase("Closed")) {
                            closedStatusid = statusObj.getString("id");
                        }
                        if (statusObj.getString("internal_name").equalsIgnoreCase("Open")) {
                            openStatusid = statusObj.getString("id");
                        }
                    }

                    // The ids are static and not cleared first, so ids kept from an earlier call
                    // also satisfy this test.
                    if (!closedStatusid.isEmpty() && !openStatusid.isEmpty()) {
                        break;

                    }
                }
                if (!closedStatusid.isEmpty() && !openStatusid.isEmpty()) {
                    return statuses;
                }
                // start_index is replaced in the shared input object before the next page is
                // requested.
                input.getJSONObject("list_info").remove("start_index");
                input.getJSONObject("list_info").put("start_index", startindex);
            }
        }

        catch (final Exception e) {
            e.printStackTrace();
            throw new TPIException(e.getMessage(), 7020);
        }
        return statuses;  
    }

    /**
     * Builds the minimal legacy payload with an empty operation.details object; org.json accepts
     * the single-quoted text. Only the MSP product adds site and account, and a failure returns an
     * empty object.
     */
    private JSONObject getDefaultJsonObject(final String productName , final String accountName, final String siteName){
        try{
            final JSONObject object = new JSONObject("{'operation': {'details': {}}}");

            if(productName.equals("SDPMSPRESTAPI")) {
                final JSONObject toPut = object.getJSONObject("operation").getJSONObject("details");
                toPut.put("site",siteName);
                toPut.put("account",accountName);
            }
            return object;
        }
        catch(final Exception ex){
            ex.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Builds the CI view link under the server URL; an empty id, or any failure such as absent
     * settings, gives "".
     */
    public String getAssetLinkForDevice(final String assetid){
        String url = "";
        try{
            final TPISettings settings = service.getTpiSettings();
            if((assetid == null) || assetid.equals("")){
                return "";
            }
            url = settings.getServerURL()+"/ViewCIDetails.do?ciId="+assetid; 
        }
        catch(final Exception ex){
            ex.printStackTrace();
        }
        return url;
    }

    /**
     * The flag does not change the source: both branches take the URL, key and product from the
     * current settings before SDPAPIUtil performs the delete.
     */
    public void deleteSDPRequest(final Long woID, final boolean flag) throws TPIException {
        String serverUrl = "";
        String key = "";
        String proName = "";

        if(flag){
            serverUrl = service.getTpiSettings().getServerURL();
            key = service.getTpiSettings().getApikey();
            proName = service.getTpiSettings().getProductName();
        }
        else{
            serverUrl = service.getTpiSettings().getServerURL();
            key = service.getTpiSettings().getApikey();
            proName = service.getTpiSettings().getProductName();

        }
        SDPAPIUtil.deleteSDPRequest(service,woID, serverUrl, key,proName);


    }

    /**
     * Returns null when TopoAPI is unavailable, the name is unknown or the lookup throws.
     */
    public static ManagedObject getManagedObject(final String objName){
        ManagedObject obj=null;
        final TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        try{
            if(tApi != null){
                obj = tApi.getByName(objName);

                if(obj != null){
                    return obj;
                }
            }
        }
        catch(final Exception ex){
            ex.printStackTrace();
        }

        return null;

    }

    /**
     * Asks SDP for the named CI and treats only a result statuscode of 200 as present.
     * TPIException is rethrown; a reply that is not valid JSON is logged with its raw content and,
     * like any other failure, gives false.
     */
    public boolean isDevicePresent(final String deviceName) throws TPIException{
        boolean isPresent = false;
        String response ="";
        try{


            response = service.isCIPresent(deviceName,service.getTpiSettings().getServerURL() , service.getTpiSettings().getApikey());
            final JSONObject object = new JSONObject(response);
            final JSONObject newObject = object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result");
            final int status = (int) newObject.get("statuscode");
            if (status == 200) {
                isPresent = true;
            }
        }
        catch(TPIException ex){
            throw ex;           
        }
        catch(final JSONException jsonex){
            service.getTpilogerr().log(Level.INFO,"Exception while parsing response for the device :" + deviceName + " Content " + response);
        }
        catch(final Exception e){
            service.getTpilogerr().log(Level.INFO,"Exception occurred while checking the device : " + deviceName);
        }

        return isPresent;       


    }


    /**
     * Matches the key case-insensitively and does not stop at the first hit, so with duplicate
     * props the last value wins; null when absent. Settings must be non-null.
     */
    public String  getTpiProp(String propName) {
        String propValue = null;

        for (TPIProps prop : service.getTpiSettings().getTpiProps()) {
            if(prop.getProperty().equalsIgnoreCase(propName)){
               propValue = prop.getValue();
           }
        }
        return propValue;
    }

    /**
     * Probes only the plain REST product, without account or site. A success refreshes the static
     * version, status ids and user name; a failure is logged and isSDPConnected is left as it was.
     */
    public void checkConnection() {
        try{     
            if(service.getTpiSettings().getProductName().equalsIgnoreCase("SDPRESTAPI")) {

                final TPISettings settings = service.getTpiSettings();
                final boolean canConnect = canConnectSDPfromOPM(settings.getServerURL(), settings.getApikey(), settings.getProductName(),"","");
                if (canConnect) {
                    getService().getTpilogout().log(Level.INFO, "SDP Connection Successful ");
               }
            }      
        }
        catch (TPIException e) {
           getService().getTpilogerr().log(Level.INFO, (String)TPIConstants.SDP_ERROR_CODES.get("connection_err") );
        }
    }
    

 
    /**
     * Routes an alarm to SDP. A "Clear" severity closes the linked request, passing the
     * ReopenTicket prop, and does nothing without a request id. Otherwise the MSP product, the
     * servlet product, a stored "v1/v2" version and finally V3 are tried in that order, V3 also
     * covering an unset version. Exceptions are printed rather than thrown.
     */
    public void sendRequest(final String sev,final Properties postProps ,final Long woID , final String bvName) throws Exception{

        String source = "";
        try{
             
            // When the alarm's source names a known managed object, its mapped asset id is
            // attached to the request; otherwise the source stays empty.
            if((postProps.getProperty("source") != null) && (!postProps.getProperty("source").isEmpty()) && APIUtil.getInstance().getMO(postProps.getProperty("source")) != null ){
                source = SDPDao.getAssetIDForDevice(String.valueOf(APIUtil.getInstance().getMO(postProps.getProperty("source")).getMoID()));
            }
         
            // The "SDPUserName" server parameter, when set, replaces the settings user name as
            // requester.
            final SDPRequest reqModel = new SDPRequest(woID,postProps.getProperty("title"),postProps.getProperty("ticketCategory")
                    ,postProps.getProperty("ticketSubcategory"),postProps.getProperty("ticketItem")
                    ,postProps.getProperty("ticketTechnician"),postProps.getProperty("ticketGroup")
                    ,postProps.getProperty("ticketPriority"),postProps.getProperty("ticketDescription")
                    ,(NmsUtil.getParameter("SDPUserName") == null ) ? service.getTpiSettings().getUserName() : NmsUtil.getParameter("SDPUserName"),postProps.getProperty("entity")
                    ,postProps.getProperty("createTime"),source,bvName);

            if (sev.equals("Clear")) {
            	if(woID != null){
					String reopenFlag = (String)getTpiProp("ReopenTicket");
	                SDPAPIUtil.docloseRequest(reqModel,woID,reopenFlag);
            	}
            }
            else {           
                if (service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI")) {
                	reqModel.setSiteName(getTpiProp("mspSiteName"));
                	reqModel.setAccountName(getTpiProp("mspAccountName"));
                    SDPRequest retObj = processMSPTicket(reqModel);
                    if(retObj.getwoId() != null){
                        getService().getTpilogout().log(Level.INFO, "SDP-MSP::  Ticket raised in SDP-MSP "+retObj.getwoId());
                    }
                    else{
                        getService().getTpilogerr().log(Level.INFO, "SDP-MSP :: Request failed to log !"); 
                    }           
                }
                else if (service.getTpiSettings().getProductName().equalsIgnoreCase("SDPSERVLETAPI")) {
                                    
                	SDPAPIUtil.processTicket(reqModel);
                }

                else  if(getSdpRestAPIVersion().equalsIgnoreCase("v1/v2")) {
                    sendV1Request(reqModel);
                }
                else {
                    // A null request id becomes 0, which processV3Ticket reads as no existing
                    // request; the callback URL carries entity and source with action=clear.
                    final SDPV3Request req = new SDPV3Request(((woID == null) ? 0l : woID),postProps.getProperty("title"),postProps.getProperty("ticketCategory")
                            ,postProps.getProperty("ticketSubcategory"),postProps.getProperty("ticketItem")
                            ,postProps.getProperty("ticketTechnician"),postProps.getProperty("ticketGroup")
                            ,postProps.getProperty("ticketPriority"),postProps.getProperty("ticketDescription")
                            ,(NmsUtil.getParameter("SDPUserName") == null ) ? service.getTpiSettings().getUserName() : NmsUtil.getParameter("SDPUserName"),postProps.getProperty("entity")
                            ,postProps.getProperty("createTime"),source,bvName, getRequestCallBackURL(postProps));

                    // openStatusid comes from the last connection probe; it is empty if no probe
                    // has read the status list.
                    req.setStatus(openStatusid);
                    sendV3Request(req);
                }      
            }

        }
        catch (final Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Logs the new id when it is non-zero; any TPIException is logged with the request JSON and
     * replaced by the generic gen_err error with code 7020.
     */
    public void sendV3Request(final SDPV3Request req) throws TPIException{
        SDPV3Request retObj = null;
        try{
            retObj = processV3Ticket(req);
            if(retObj.getWoId() != 0){
                getService().getTpilogout().log(Level.INFO, "SDP ::  Ticket raised using RestAPI(V3):  "+retObj.getWoId()); 
            }
            return;
        }
        catch(TPIException e){
            getService().getTpilogerr().log(Level.INFO, "SDP :: Request failed to log in RestAPI(V3) ! INPUT "+ req.toJSONObject());
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("gen_err"), 7020);
        }
         
    }
    
    /**
     * V1 counterpart of sendV3Request: logs a non-zero id from a non-null result and turns any
     * TPIException into gen_err with code 7020.
     */
    public void sendV1Request(final SDPRequest req) throws TPIException{
        SDPRequest retObj = null;
        try{   
            retObj = processTicket(req);
            if(retObj != null && (retObj.getwoId() != 0)){
                getService().getTpilogout().log(Level.INFO, "SDP :: Ticket raised using RestAPI(V1):  "+retObj.getwoId()); 
            }
            return;
        }
        catch(TPIException ee){
            getService().getTpilogerr().log(Level.INFO, "SDP :: Request failed to log in RestAPI(V1) ! "+ req.toJSONObject());
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("gen_err"), 7020);
        }

    }


    /**
     * Chooses between a new request, a note and a reopen. With an id SDP still knows, a closed
     * request is reopened with the alarm text as a note when ReopenTicket is "true", else a new
     * request is raised; an open one just gets the note. Without an id, or when SDP lacks it, a
     * new request is raised. New requests with entity and time are recorded in the DB. Only new
     * requests fill the returned object.
     */
    public SDPRequest processTicket(final SDPRequest reqModel) throws TPIException {

        SDPRequest retObj = new SDPRequest();;
        try {
            final Long woID = reqModel.getwoId();

            if((woID != null) && service.isrequestPresent(woID)) {
                if (service.checkrequestClosed(reqModel).getisClosed()) {
                    // A missing ReopenTicket prop reads as false, so the closed request is
                    // replaced by a new one.
                    if (Boolean.valueOf((String)getTpiProp("ReopenTicket")).booleanValue()) {
                        service.reopenTicket(reqModel, reqModel.getwoId());
                        final SDPNotes notes = new SDPNotes();
                        notes.setWoID(Long.toString(reqModel.getwoId()));
                        notes.setNotesText(reqModel.getDescription());
                        service.updateRequest(notes);
                    }
                    else {
                            retObj = service.addRequest(reqModel);
                            if ((reqModel.getEntity() != null) && (reqModel.getTime() != null)) {
                                SDPDao.addReqDetailstoDB(retObj.getwoId(), reqModel.getEntity(), reqModel.getTime());

                            }
                        }
                }
                else {
                        final SDPNotes notes = new SDPNotes();
                        notes.setWoID(Long.toString(reqModel.getwoId()));
                        notes.setNotesText(reqModel.getDescription());
                        service.updateRequest(notes);
                    }
            }
            else {
                    retObj = service.addRequest(reqModel);
                    if ((reqModel.getEntity() != null) && (reqModel.getTime() != null)) {
                        SDPDao.addReqDetailstoDB(retObj.getwoId(), reqModel.getEntity(), reqModel.getTime());
                    }
                }
            isSDPConnected = true;
            }
        catch(final TPIException ex) {
            // Code 5404 raises the UI alert and returns the empty result instead of throwing;
            // other TPIExceptions pass on, and remaining errors become connection_err with code
            // 7020.
            if (ex.getErrorCode() == 5404) {
                sendSDPUIAlert();
            } else {
                throw ex;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
        }

        return retObj;

    }
    /**
     * MSP counterpart of processTicket with the same decision table, using the MSP calls and
     * reading ReopenTicket through the settings' own lookup.
     */
    public SDPRequest processMSPTicket(final SDPRequest reqModel) throws Exception {

        SDPRequest retObj = new SDPRequest();;

        {
            try {
                final Long woID = reqModel.getwoId();

                if((woID != null) && service.isMSPRequestPresent(reqModel)) {
                    if (service.checkMSPrequestClosed(reqModel).getisClosed()) {
                    	if (Boolean.parseBoolean(service.getTpiSettings().getTPIPropValueWithKey("ReopenTicket"))) {
                            service.reopenMSPTicket(reqModel, reqModel.getwoId());
                            final SDPNotes notes = new SDPNotes();
                            notes.setWoID(Long.toString(reqModel.getwoId()));
                            notes.setNotesText(reqModel.getDescription());
                            service.updateMSPRequest(notes);
                        }
                        else {
                                retObj = service.addMSPRequest(reqModel);
                                if ((reqModel.getEntity() != null) && (reqModel.getTime() != null)) {
                                    SDPDao.addReqDetailstoDB(retObj.getwoId(), reqModel.getEntity(), reqModel.getTime());

                                }
                            }
                    }
                    else {
                    	final SDPNotes notes = new SDPNotes();
                        notes.setWoID(Long.toString(reqModel.getwoId()));
                        notes.setNotesText(reqModel.getDescription());
                        service.updateMSPRequest(notes);
                        }
                }
                else {
                        retObj = service.addMSPRequest(reqModel);
                        if ((reqModel.getEntity() != null) && (reqModel.getTime() != null)) {
                            SDPDao.addReqDetailstoDB(retObj.getwoId(), reqModel.getEntity(), reqModel.getTime());
                        }
                    }
                isSDPConnected = true;
            }
            catch(final TPIException ex) {
                if (ex.getErrorCode() == 5404) {
                    sendSDPUIAlert();
                } else {
                    throw ex;
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
                throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
            }

        }
        return retObj;

    }

	/**
	 * V3 counterpart of processTicket: an id of 0 means no existing request, the closed check uses
	 * closedStatusid, and a reopen sends a minimal request with requester, subject and
	 * openStatusid. Notes carry the stored "SDPVersion" as a number, 0 when the prop is absent.
	 */
	public SDPV3Request processV3Ticket(final SDPV3Request reqModel) throws TPIException{
        SDPV3Request retObj = new SDPV3Request();
    
        try {
            final Long woID = reqModel.getWoId();
            long sdpversion=0;
            if((String)getTpiProp("SDPVersion")!=null){
                // A non-numeric "SDPVersion" prop throws here and ends as connection_err with code
                // 7020.
                sdpversion = Long.valueOf((String)getTpiProp("SDPVersion")).longValue();
            }
            if((woID != 0l) && service.isV3requestPresent(woID)) {
                if (service.checkV3requestClosed(reqModel,closedStatusid).getisClosed()) {
                    if (Boolean.valueOf((String)getTpiProp("ReopenTicket")).booleanValue()) {
                    	final SDPV3Request request = new SDPV3Request();
                        request.setRequester((NmsUtil.getParameter("SDPUserName") == null ) ? service.getTpiSettings().getUserName() : NmsUtil.getParameter("SDPUserName"));
                        request.setSubject(reqModel.getSubject());
                        request.setStatus(openStatusid);
                        service.reopenV3Ticket(request, reqModel.getWoId());
                        final SDPV3Notes notes = new SDPV3Notes(reqModel.getDescription());
                        service.updateV3Request(notes, woID, sdpversion);
                    }
                    else {
                        retObj = service.addV3Request(reqModel);
                        if ((reqModel.getEntity() != null) && (reqModel.getTime() != null)) {
                            SDPDao.addReqDetailstoDB(retObj.getWoId(), reqModel.getEntity(), reqModel.getTime());

                        }
                    }
                }
                else {
                    final SDPV3Notes notes = new SDPV3Notes(reqModel.getDescription());
                    service.updateV3Request(notes, woID, sdpversion);
                }
            }
            else {
                retObj = service.addV3Request(reqModel);
                if ((reqModel.getEntity() != null) && (reqModel.getTime() != null)) {
                    SDPDao.addReqDetailstoDB(retObj.getWoId(), reqModel.getEntity(), reqModel.getTime());
                }
            }
            isSDPConnected = true;
        }
        catch(final TPIException ex){
            if (ex.getErrorCode() == 5404) {
                sendSDPUIAlert();
            } else {
                throw ex;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
        }


        return retObj;

    }

    
    /**
     * Reads the stored callback key for the REST product; when none is stored it asks again
     * through the overload that takes a true flag.
     */
    private static String getRequestCallBackApiKey() throws Exception{
        String apiKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("SDPRESTAPI","request_callback_key");
        if(apiKey == null){
            apiKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("SDPRESTAPI","request_callback_key",true);
        }
        return apiKey;

    }

    /**
     * Builds the callback URL from the canonical local host name and the web server port,
     * preferring HTTPS whenever an HTTPS port is listed. Entity and source are appended as given,
     * without encoding, and a missing property appears as the text "null"; for example props with
     * only source S give entity=null and source=S in the query.
     */
    public String getRequestCallBackURL(final Properties props) throws Exception{
        String hostName =  InetAddress.getLocalHost().getCanonicalHostName();
        String protocol = "" ;
        String port = "";
        final HashMap portdetails = NmsUtil.getWebServerPortDetails();
        if (portdetails.containsKey("HTTPS_PORT")) {
            port = (String)portdetails.get("HTTPS_PORT");
            protocol = "https://";

        } 
        else {
            port = (String)portdetails.get("HTTP_PORT");
            protocol = "http://";
        }
        return (new StringBuilder()).append(protocol)
                .append(hostName)
                .append(":")
                .append(port)
                .append("/servlets/TPIActionServlet")
                .append("?entity=")
                .append(props.getProperty("entity"))
                .append("&apiKey=")
                .append(getRequestCallBackApiKey())
                .append("&action=clear&source=")
                .append(props.getProperty("source"))
                .append("&productName=")
                .append("SDPRESTAPI").toString();



    }




    /**
     * Raises a network-flow request, always as new: the id is 0 and no source asset is attached.
     * Routing follows sendRequest's order of MSP, servlet, stored "v1/v2" and V3, but there is no
     * note or reopen handling, and exceptions reach the caller.
     */
    public void addNFARequest(final Properties postProps) throws Exception {
        final SDPRequest reqModel = new SDPRequest(Long.valueOf(0l),postProps.getProperty("title"),postProps.getProperty("ticketCategory")
                ,postProps.getProperty("ticketSubcategory"),postProps.getProperty("ticketItem")
                ,postProps.getProperty("ticketTechnician"),postProps.getProperty("ticketGroup")
                ,postProps.getProperty("ticketPriority"),postProps.getProperty("ticketDescription")
                ,(NmsUtil.getParameter("SDPUserName") == null ) ? service.getTpiSettings().getUserName() : NmsUtil.getParameter("SDPUserName"),postProps.getProperty("entity")
                ,postProps.getProperty("createTime"),null,"");

        if (service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI")) {
        	reqModel.setSiteName(getTpiProp("mspSiteName"));
    		reqModel.setAccountName(getTpiProp("mspAccountName"));
            final SDPRequest retObj = service.addMSPRequest(reqModel);
            if(retObj.getwoId() != null){
                getService().getTpilogout().log(Level.INFO, "NFA-SDP-MSP::  Ticket raised in SDP-MSP "+retObj.getwoId());
            }
            else{
                getService().getTpilogerr().log(Level.INFO, "NFA-SDP-MSP :: Request failed to log !"); 
            }           
        }
        else if (service.getTpiSettings().getProductName().equalsIgnoreCase("SDPSERVLETAPI")) {
                     
            SDPAPIUtil.processTicket(reqModel);
        }
        else if(getSdpRestAPIVersion().equalsIgnoreCase("v1/v2")){
            final SDPRequest retObj = service.addRequest(reqModel);
            if(retObj.getwoId() != null){

                getService().getTpilogout().log(Level.INFO, "NFA-SDP::  Ticket raised in SDP V1 restApi "+retObj.getwoId());
            }
            else{
                getService().getTpilogerr().log(Level.INFO, "NFA-SDP :: Request failed to log !"); 
            }
        }
        else {
        	// The V3 request has an empty source, bvName and callback URL.
        	final SDPV3Request request = new SDPV3Request(Long.valueOf(0l),postProps.getProperty("title"),postProps.getProperty("ticketCategory")
                    ,postProps.getProperty("ticketSubcategory"),postProps.getProperty("ticketItem")
                    ,postProps.getProperty("ticketTechnician"),postProps.getProperty("ticketGroup")
                    ,postProps.getProperty("ticketPriority"),postProps.getProperty("ticketDescription")
                    ,(NmsUtil.getParameter("SDPUserName") == null ) ? service.getTpiSettings().getUserName() : NmsUtil.getParameter("SDPUserName"),postProps.getProperty("entity")
                    ,postProps.getProperty("createTime"),"","","");

            request.setStatus(openStatusid);
            final SDPV3Request retObj = service.addV3Request(request);
            if(retObj.getWoId() != null){

                getService().getTpilogout().log(Level.INFO, "NFA-SDP::  Ticket raised in SDP V3 restApi "+retObj.getWoId());
            }
            else{
                getService().getTpilogerr().log(Level.INFO, "NFA-SDP :: Request failed to log !"); 
            }
        }

    }

    /**
     * Collects the settings the UI shows. The two REST products expose URL parts, consent,
     * connection state, a key value and every stored prop; on MSP central the MSP product adds
     * customer, account and mapping data. Any other product, or no settings at all, yields fixed
     * defaults marked disabled. Any failure becomes serverdetails_fetch_fail with code 7020.
     */
    public Properties getHelpDeskServerSettings() throws TPIException {
        final Properties prop = new Properties();
        TPISettings tpiSettings = service.getTpiSettings();
        List<TPIProps> propsList = new ArrayList<>();
        // Empty strings let the method fall through to the disabled defaults when no settings
        // exist.
        String proName = new String();
        String serverUrl = new String();
        if (service.getTpiSettings() != null) {
            tpiSettings = service.getTpiSettings();
            propsList = service.getTpiSettings().getTpiProps();
            proName = service.getTpiSettings().getProductName();
            serverUrl = service.getTpiSettings().getServerURL();
        }
        try {
            if (proName.equals("SDPRESTAPI") || proName.equals("SDPMSPRESTAPI")){
                URL url;
                url = new URL(serverUrl);
                prop.setProperty("protocol", url.getProtocol());
                prop.setProperty("host", url.getHost());
                // URL.getPort gives -1 when the server URL names no port, so "port" can be "-1".
                prop.setProperty("port", String.valueOf(url.getPort()));
                prop.setProperty("consentStatus", String.valueOf(service.getTpiSettings().getConsentStatus()));
                prop.setProperty("productName", proName);
                prop.setProperty("oldbuild", "false");
                prop.setProperty("ServiceDeskPlugin", "Enabled");
                if (isSDPConnected) {
                    prop.setProperty("isConnected", "true");
                }
                else {
                    prop.setProperty("isConnected", "false");
                }
                // When a key is stored, the fixed token is sent in its place; checkPseudoAuthToken
                // maps that token back to the stored key when the UI sends it again.
                if ((service.getTpiSettings().getApikey() == null) || service.getTpiSettings().getApikey().isEmpty()) {
                    prop.setProperty("techKey", service.getTpiSettings().getApikey());
                }
                else {
                    prop.setProperty("techKey", "CCE4FC335F63586B22ABD17AA0EB078AE41C37349D");    
                }
                Properties tpiPropsProp = new Properties();

                for (TPIProps iter : propsList) {
                    tpiPropsProp.setProperty(iter.getProperty(), iter.getValue());
                }
                // When AutoSync is set and futureSync is missing, futureSync defaults to
                // AutoSync's value; deleteCIAuto defaults to "false" in both cases. An AutoSync
                // value other than true or false adds no defaults.
                if(tpiSettings.getTPIPropWithKey("AutoSync") != null) {
                    if (tpiSettings.getTPIPropWithKey("AutoSync").getValue().equalsIgnoreCase("true")) {
                        if (tpiPropsProp.getProperty("futureSync") == null) {
                            tpiPropsProp.setProperty("futureSync", "true");
                        }
                        if (tpiPropsProp.getProperty("deleteCIAuto") == null) {
                            tpiPropsProp.setProperty("deleteCIAuto", "false");
                        }
                    }
                    else if (tpiSettings.getTPIPropWithKey("AutoSync").getValue().equalsIgnoreCase("false")) {
                        if (tpiPropsProp.getProperty("futureSync") == null) {
                            tpiPropsProp.setProperty("futureSync", "false");
                        }
                        if (tpiPropsProp.getProperty("deleteCIAuto") == null) {
                            tpiPropsProp.setProperty("deleteCIAuto", "false");
                        }
                    }   
                }
                prop.putAll(tpiPropsProp);


                if ((getService().getTpiSettings().getProductName()).equals("SDPMSPRESTAPI") && NmsUtil.isMSPCentral) {
                	prop.put("userName", service.getTpiSettings().getUserName());
                	prop.put("OPMCustomerData", getCustomerAndProbesJSON());
                	try{
                		// A failed account fetch still returns the page data, with an empty
                		// account array and an errMsg for the UI.
                		prop.put("SDPMSPAccountData", getMSPAccountsAndSitesJSON(getService().getTpiSettings().getServerURL(), getService().getTpiSettings().getApikey()));
                	}
                	catch (TPIException e) {
						e.printStackTrace();
						prop.put("SDPMSPAccountData", new JSONArray());
						prop.put("errMsg", e.getMessage()+". "+TPIConstants.SDP_MSP_ERROR_CODES.get("accountsite_fetchfail_checkconnection"));
					}
                	
                	prop.put("customerAccountMapping", getCustomerAccountData());
                }
            }
            else {
                prop.setProperty("protocol", "http");
                prop.setProperty("host", "");
                prop.setProperty("port", "");
                prop.setProperty("techKey", "");
                prop.setProperty("consentStatus", "false");
                prop.setProperty("productName", proName);
                prop.setProperty("ServiceDeskPlugin", "Disabled");
                prop.setProperty("isConnected", "true");
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
			throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("serverdetails_fetch_fail")+". "+e.getMessage() , 7020);
		}
        return prop;
        
    }

    /**
     * Builds a form-encoded POST to the server URL plus the servlet name, carrying operation,
     * username and password from the settings. getUserDomainName never returns null, so
     * DOMAIN_NAME is always added, possibly empty, and "logonDomainName" AD_AUTH follows whenever
     * an "AuthType" prop equals "adAuth". With no settings the build fails and null is returned.
     */
    public PostMethod getCustomPostMethod(final String operation,final String servletName)
    {
        PostMethod method = null;
        boolean isAdAuth = false;
        final TPISettings settings = service.getTpiSettings();
        if (settings != null) {
            final List<TPIProps> list = settings.getTpiProps();
            for (final TPIProps iter : list) {
                if (iter.getProperty().equals("AuthType") && String.valueOf(iter.getValue()).equals("adAuth")) {
                    isAdAuth = true;
                }
            }
        }
        try
        {
            final String api = settings.getServerURL()+servletName;
            method = new PostMethod(api);
            method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            method.addParameter("operation", operation);
            final String domainName = getUserDomainName(settings.getUserName());
            if(domainName != null){
                method.addParameter("DOMAIN_NAME", domainName);
                if (isAdAuth) {
                    method.addParameter("logonDomainName", "AD_AUTH");
                }
            }
            method.addParameter("username", settings.getUserName());
            method.addParameter("password", settings.getPassword());
        }
        catch (final Exception e){
            e.printStackTrace();
        }
        return method;
    }

    /**
     * Returns the user's domain, or "" when it is stored as the text "NULL" or the lookup fails.
     */
    private static String getUserDomainName(final String username) {
        String domainName = new String();
        try{
            final Properties prop = OpManagerUtil.getInstance().getUserDetails(username);
            if(!prop.getProperty("domainName").equals("NULL")){
                domainName = prop.getProperty("domainName");
            }

        }
        catch(final Exception e){
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Clears the cache and refills the top-level lists, adding the nested lists only on the first
     * run. Because the map is cleared first, readers may see it partly filled while this runs, and
     * a TPIException from a fetch leaves it that way before being rethrown.
     */
    public void refreshTicketFields(final boolean isFirstTime) throws TPIException{
        try{
            cacheMap.clear();
            cacheMap.put("CATEGORY", getCategoryList());
            cacheMap.put("PRIORITY", getPriorityList());
            cacheMap.put("GROUP", getgrpTechList());
            if (isFirstTime) {
                refreshAdditionalFields();
            }
        }
        catch(TPIException ex){
            throw ex;
        }
        catch(final Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fills a sub-category list per category "ID", an item list per sub-category "ID" and a
     * technician list per group "GROUPID", skipping empty technician lists. For example category 5
     * with sub-categories 11 and 12 yields SUBCATEGORY_5, ITEM_11 and ITEM_12. The first failure
     * stops the walk and is printed; entries already put stay.
     */
    public void refreshAdditionalFields() throws TPIException{
        try{
            for(int i=0 ;  i < cacheMap.get("CATEGORY").length(); i++ ){
                final JSONObject catObj = cacheMap.get("CATEGORY").getJSONObject(i);
                final JSONArray subcatArray = getSubCategory(String.valueOf(catObj.getInt("ID")));
                cacheMap.put("SUBCATEGORY_" + catObj.getInt("ID") , subcatArray);
                for(int j=0 ;  j < subcatArray.length(); j++ ){
                    final JSONObject subcatObj = subcatArray.getJSONObject(j);
                    cacheMap.put("ITEM_"+subcatObj.getInt("ID"),getItem(String.valueOf(subcatObj.getInt("ID"))));                   
                }
            }

            for(int k =0 ; k < cacheMap.get("GROUP").length(); k++){
                final JSONObject groupObj = cacheMap.get("GROUP").getJSONObject(k);
                final JSONArray newArray = getTechnician(String.valueOf(groupObj.getLong("GROUPID")));
                    if(newArray.length() !=0){
                        cacheMap.put("TECHNICIAN_" + groupObj.getLong("GROUPID") , newArray);
                    }
            
                            
            }

        }
        catch(final Exception e){
            e.printStackTrace();
        }

    }

    /**
     * These list getters forward to SDPAPIUtil with the shared service and let TPIException pass
     * unchanged.
     */
    public JSONArray getCategoryList() throws TPIException{
        JSONArray responseArray = new JSONArray();
        try{
            responseArray = SDPAPIUtil.getCategoryList(service);
        }
        catch(TPIException ex){
            throw ex;
        }
        return responseArray;
    }

    public JSONArray getPriorityList() throws TPIException{
        JSONArray responseArray = new JSONArray();
        try{
            responseArray = SDPAPIUtil.getPriorityList(service);
        }
        catch(TPIException ex){
            throw ex;
        }
        return responseArray;
    }

    public JSONArray getgrpTechList() throws TPIException{
        JSONArray responseArray = new JSONArray();
        try{
            responseArray = SDPAPIUtil.getgrpTechList(service);
        }
        catch(TPIException ex){
            throw ex;
        }
        return responseArray;
    }

    public JSONArray getSubCategory(final String categoryID) throws TPIException{
        JSONArray responseArray = new JSONArray();
        try{
            responseArray = SDPAPIUtil.getSubCategory(service,categoryID);
        }
        catch(TPIException ex){
            throw ex;
        }

        return responseArray;

    }


    public JSONArray getItem(final String subCategoryID) throws TPIException{
        JSONArray responseArray = new JSONArray();
        try{
            responseArray = SDPAPIUtil.getItem(service,subCategoryID);
        }
        catch(TPIException ex){
            throw ex;
        }

        return responseArray;
    }

    /**
     * Chooses the technician call by product and by the shared static version. A null result from
     * the legacy call switches the version to "V3" and calls again; a null V3 result switches it
     * back to "v1/v2" and throws. A TPIException whose message equals the TPI unexpected_error
     * text also switches to "V3" and calls again before being rethrown. Version changes persist
     * for every later caller.
     */
    public JSONArray getTechnician(final String groupid) throws TPIException{
        JSONArray responseArray = new JSONArray();
        try{
            if (getInstance().getService().getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) {
                responseArray = SDPAPIUtil.getTechnician(service,groupid);
            } else if (sdpRestAPIVersion.equalsIgnoreCase("v1/v2")) {
                responseArray = SDPAPIUtil.getTechnician(service,groupid);
                if (responseArray == null) {
                    tpilogerr.log(Level.INFO, "SDP :: Failed to fetch SDP Technician using REST API version"+ sdpRestAPIVersion);
                    sdpRestAPIVersion = "V3";
                    getTechnician(groupid);
                }else {
                    tpilogout.log(Level.INFO, "SDP :: SDP Technician fetched using REST API version" + sdpRestAPIVersion);
                }
            } else if (sdpRestAPIVersion.equalsIgnoreCase("V3")) {
                responseArray = SDPAPIUtil.getV3Technician(service, groupid);

                if (responseArray == null) {
                    tpilogerr.log(Level.INFO, "SDP :: Failed to fetch SDP Technician using " + sdpRestAPIVersion);
                    sdpRestAPIVersion = "v1/v2";
                    throw new TPIException("SDP::", 7020);
                }
                tpilogout.log(Level.INFO, "SDP :: SDP Technician fetched using REST API version" + sdpRestAPIVersion);
            }
        }
        catch(TPIException ex){
            if (ex.getMessage().equalsIgnoreCase((String)TPIConstants.TPI_ERROR_CODES.get("unexpected_error"))) {
                tpilogerr.log(Level.INFO, "SDP :: Failed to fetch SDP Technician using REST API version"+ sdpRestAPIVersion);
                sdpRestAPIVersion = "V3";
                getTechnician(groupid);
            }
            throw ex;
        }
        return responseArray;
    }

    /**
     * The MSP product keeps the id under lowercase details.workorderid, others under
     * Details.WORKORDERID; a missing key gives null.
     */
    public String getWorkOrder(final JSONObject obj){
        try{
            if("SDPMSPRESTAPI".equals(service.getTpiSettings().getProductName())) {
                return obj.getJSONObject("details").get("workorderid").toString();
            }
            else{
                return obj.getJSONObject("Details").get("WORKORDERID").toString();
            }
        }
        catch(final Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" for a null or empty id and when the lookup fails.
     */
    public static String getAssetIDForDevice(final String moid){
        if(moid == null || "".equals(moid)) {
            return "";
        }
        try{
            return SDPDao.getAssetIDForDevice(moid);
        }
        catch(final Exception ee){
            ee.printStackTrace();
            return "";
        }
    }

    // The masked key handed to the UI is swapped back for the stored technician key
    public static String checkPseudoAuthToken(final String apiKey) throws Exception {
        String authKey = null;
        // Any other value, including null or empty, comes back unchanged.
        if ((apiKey != null) && (!apiKey.isEmpty()) && (apiKey.equals("CCE4FC335F63586B22ABD17AA0EB078AE41C37349D"))) {
            authKey = service.getTpiSettings().getApikey() ;
        }
        else {
            authKey = apiKey;
        }
        return authKey;

    }



	// SDP MSP related functions
	
	  public JSONArray getCustomerAndProbesJSON() throws TPIException {
		  // Serialises the grouped customers from getCustomersAndProbes, keeping their order.
		  final List<OPMMSPCustomer> customersList = getCustomersAndProbes();
		  final JSONArray outputArray = new JSONArray();
		  for (final OPMMSPCustomer customer : customersList) {
			  outputArray.put(customer.toJSONObject());
          }
		  return outputArray;
		
    }
	  
	  /**
	   * Each account is serialised with the site list attached by getMSPAccountsAndSites.
	   */
	  public JSONArray getMSPAccountsAndSitesJSON(final String url, final String apiKey) throws TPIException{
		  final TPIModelList<SDPMSPAccount> accounts = getMSPAccountsAndSites(url, apiKey);
		  final JSONArray array = new JSONArray();
		  
		  for (final TPIModelInterface account : accounts) {
			array.put(account.toJSONObject());
		}
		  return array;
	}
	  
	  /**
	   * Fetches the accounts and then each account's sites, one call per account. A missing URL or
	   * key returns an empty list without calling SDP. An authentication failure message is
	   * rethrown with code 4003, other TPIExceptions unchanged, and any other error becomes
	   * accountsite_fetch_failure with code 5000.
	   */
	  public TPIModelList<SDPMSPAccount> getMSPAccountsAndSites(final String url, final String apiKey) throws TPIException {
			  TPIModelList<SDPMSPAccount> accounts = new TPIModelList<>();
			  
			  if ((url == null || url.equals("")) || (apiKey == null || apiKey.equals(""))) {
				  return accounts;
			  }
			  
			  
			  try {
				  accounts = getService().getMSPAccounts(url, apiKey);
				  
				  for (final TPIModelInterface accountObj : accounts) {
					final SDPMSPAccount account = (SDPMSPAccount) accountObj;
					account.setSiteList((TPIModelList<SDPMSPSite>) getService().getMSPSites(url, apiKey , account.getAccountName()));
				}
				  
			} 

			  catch (TPIException ex) {
				  ex.printStackTrace();
				  if ((ex.getMessage() != null) && (ex.getMessage().contains("API key received is not associated to any technician. Authentication failed."))) {
					  throw new TPIException(ex.getMessage(), 4003);
				  }
				else{
					throw ex;
				}
			}
			  catch (Exception e) {
				e.printStackTrace();
				throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("accountsite_fetch_failure") + " ." + e.getMessage(), 5000);  
			}

			  return accounts;
	}
	  
	  /**
	   * Serialises the mapped customers; any failure ends in the cutomermap_fetch_failed error
	   * with code 7020.
	   */
	  public JSONArray getMappedCustomerAndProbe() throws TPIException {
			final JSONArray array = new JSONArray();

			try {
				final List<OPMMSPCustomer> customers = SDPMSPDao.getInstance().getMappedCustomerAndProbe();
				for (final OPMMSPCustomer customer : customers) {
					array.put(customer.toJSONObject());
				}
				return array;
			} catch (Exception e) {
				e.printStackTrace();

			}
			throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("cutomermap_fetch_failed"), 7020);

		}
	  
	  /**
	   * Groups flat customer-probe rows by customerId, keeping first-seen order and the name from
	   * the first row of each customer. For example rows (1, p10), (2, p20), (1, p11) give
	   * customer 1 with probes p10 and p11, then customer 2 with p20. Null rows are skipped; a
	   * non-numeric id fails the whole call with code 7020.
	   */
	  public List<OPMMSPCustomer> getCustomersAndProbes() throws TPIException {
			final List<OPMMSPCustomer> customersList = new ArrayList<>();
			final Map<Long, OPMMSPCustomer> customerMap = new HashMap<>();

			try {

				final List<Properties> customers = CustomerHandler.getInstance().getAllCustomersAndProbes();
				for (final Properties customer : customers) {
					if (customer == null) {
						continue;
					}
					final long customerId = Long.parseLong(customer.getProperty("customerId"));
					OPMMSPCustomer customerObject;
					if (!customerMap.containsKey(customerId)) {
						customerObject = new OPMMSPCustomer();
						customerObject.setCustomerId(customerId);
						customerObject.setCustomerName(customer.getProperty("customerName"));
						customersList.add(customerObject);
						customerMap.put(customerId, customerObject);
					} else {
						customerObject = customerMap.get(customerId);
					}

					if (customerObject != null) {
						final OPMMSPProbe probeObject = new OPMMSPProbe();
						probeObject.setSiteId(Long.parseLong(customer.getProperty("probeId")));
						probeObject.setSiteName(customer.getProperty("probeName"));
						if (customerObject.getSites() == null) {
							final List<OPMMSPProbe> newProbeobject = new ArrayList<>();
							customerObject.setSites(newProbeobject);
							}
						customerObject.getSites().add(probeObject);
					}
				}
				return customersList;
			} catch (Exception e) {
				e.printStackTrace();
				throw new TPIException(
						(String) TPIConstants.SDP_MSP_ERROR_CODES.get("customerprobe_fetch_failure") + " . "+ e.getMessage(), 7020);
			}
		}	  
	  
	  /**
	   * Serialises the stored customer-account mappings; failures carry mapping_fetch_failure with
	   * code 7020.
	   */
	  public JSONArray getCustomerAccountData() throws TPIException {
			final JSONArray array = new JSONArray();
			try {
				final List<OPMMSPSDPMSPMapping> mappingList = SDPMSPDao.getInstance().getCustomerMappingsFromDB();
				for (final OPMMSPSDPMSPMapping mapping : mappingList) {
					array.put(mapping.toJSONObject());
				}
				return array;

			} catch (Exception e) {
				e.printStackTrace();
				throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("mapping_fetch_failure") + ". "+ e.getMessage(), 7020);
			}
	  }
	  
	  /**
	   * Stores the MSP server's version in the static sdpVersion shared with the connection probe,
	   * then returns it; failures are wrapped with code 7020.
	   */
	  public String getSdpMspVersion(final String serverUrl , final String apiKey) throws TPIException {
			
			try{
				sdpVersion = service.getSdpMspVersion(serverUrl,apiKey);

			}
			catch (Exception e) {
			
				e.printStackTrace();
				throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("mapping_fetch_failure") + ". "+ e.getMessage(), 7020);
			}

			return sdpVersion;
		}
	  
	  public void removeCustomerAccountMapping() throws TPIException {
			SDPMSPDao.getInstance().removeCustomerAccountMapping();
	  }
	  
	  /**
	   * Parses a JSON array of objects with customerId, accountId, accountName and a
	   * probeSiteMapping array of probeId, siteId and siteName into mappings, then writes them in
	   * one DAO call. Any parse error stops before the write, so a bad entry means no mapping is
	   * stored; the error becomes mapping_update_failure with code 7020.
	   */
	  public void updateCustomerAccountMapping(final String mappingData) throws TPIException {
			try {
				final List<OPMMSPSDPMSPMapping> mappingList = new ArrayList<>();
				final JSONArray array = new JSONArray(mappingData);

				for (int i = 0; i < array.length(); i++) {
					final OPMMSPSDPMSPMapping mapping = new OPMMSPSDPMSPMapping();
					final JSONObject object = array.getJSONObject(i);

					final OPMMSPCustomer customer = new OPMMSPCustomer();
					customer.setCustomerId(object.getLong("customerId"));
					final SDPMSPAccount account = new SDPMSPAccount();
					account.setAccountId(object.getLong("accountId"));
					account.setAccountName(object.getString("accountName"));

					mapping.setCustomer(customer);
					mapping.setAccount(account);

					final JSONArray probeSiteArray = object.getJSONArray("probeSiteMapping");
					final Map<OPMMSPProbe, SDPMSPSite> probeSiteMap = new HashMap<>();
					for (int j = 0; j < probeSiteArray.length(); j++) {
						final JSONObject probeSiteObject = probeSiteArray.getJSONObject(j);
						probeSiteMap.put(new OPMMSPProbe(probeSiteObject.getLong("probeId")), new SDPMSPSite(probeSiteObject.getLong("siteId"), probeSiteObject.getString("siteName")));
					}
					mapping.setProbeSiteMap(probeSiteMap);
					mappingList.add(mapping);
				}

				SDPMSPDao.getInstance().updateMappingsInDB(mappingList);

			} catch (Exception e) {
				e.printStackTrace();
				throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("mapping_update_failure"), 7020);
			}
		}

	  
	  /**
	   * Direct DAO lookup; errors come from the DAO unchanged.
	   */
	  public Properties getMappedAccountForCustomer(final long customerId) throws TPIException {
			return SDPMSPDao.getInstance().getMappedAccountForCustomer(customerId);
		}
	  
	  public Properties getMappedSiteForProbe(final long customerId, final long probeId) throws TPIException {
			return SDPMSPDao.getInstance().getMappedSiteForProbe(customerId, probeId);
		}

	  
	  public void updateSDPMSPNPMapping(final Map<String, String> propsMap, final Row profileIdRow) {
			SDPMSPDao.getInstance().updateSDPMSPNPMapping(propsMap, profileIdRow);
		}

		/**
		 * Fetches categories, priorities, groups and statuses for the account and site. When SDP
		 * reports the account or site name unknown, stored names are refreshed, but the call still
		 * fails with ticket_fields_fetch_fail, so the caller has to ask again.
		 */
		public JSONObject getMSPDefaultLogATicketValues(final String accountName, final String siteName) throws TPIException {
		
			final JSONObject object = new JSONObject();

			try {
				object.put("categoryList", service.getMSPCategories(accountName, siteName).toJSONArray());
				object.put("priorityList", service.getMSPPriorities().toJSONArray());
				object.put("groupList", service.getMSPGroups(accountName, siteName).toJSONArray());
				object.put("statusList", service.getMSPStatus().toJSONArray());
				return object;

			} catch (Exception e) {
				e.printStackTrace();
				if (e.getMessage() != null && (e.getMessage().contains("Account with the specified name not found") || e.getMessage().contains("is not found in the account"))) {
					refreshAccountNames();
				}
			}
			throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);
		}
		
		/**
		 * As with the other MSP field getters, any failure is printed and replaced by
		 * ticket_fields_fetch_fail with code 7020.
		 */
		public JSONObject getMSPSubCategories(final String accountName, final String siteName, final String categoryName) throws TPIException {
			final JSONObject object = new JSONObject();
			try {
				object.put("subCategoryList", service.getMSPSubCategories(accountName, siteName,categoryName));
				return object;

			} catch (Exception e) {
				e.printStackTrace();
			}
			throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);
		}

		public JSONObject getMSPItems(final String accountName, final String siteName, final String subCategoryName)throws TPIException {
			final JSONObject object = new JSONObject();
			try {
				object.put("itemList", service.getMSPItems(accountName, siteName, subCategoryName).toJSONArray());
				return object;

			} catch (Exception e) {
				e.printStackTrace();
			}
			throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);
		}

		public JSONObject getMSPTechnicians(final String accountName, final String siteName, final String groupName) throws TPIException {
			final JSONObject object = new JSONObject();
			try {
				object.put("technicianList", service.getMSPTechnicians(accountName, siteName, groupName).toJSONArray());
				return object;
		
			} catch (Exception e) {
				e.printStackTrace();
			}
			throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);
		}

		/**
		 * Any failure yields empty Properties instead of an error.
		 */
		public Properties getMappedCustomerForProfile(final long profileId) {
			try {
				final Properties retProp = SDPMSPDao.getInstance().getMappedCustomerForProfile(profileId);
				return retProp;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new Properties();
		}
		
		/**
		 * Refetches accounts and their sites and rewrites the stored names from them; it returns
		 * true or throws, never false.
		 */
		public boolean refreshAccountNames() throws TPIException {
			try{
				TPIModelList<SDPMSPAccount> accounts = service.getMSPAccounts(service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey());
				
				for (TPIModelInterface iterator : accounts) {
					final SDPMSPAccount account = (SDPMSPAccount) iterator;
					account.setSiteList((TPIModelList<SDPMSPSite>) service.getMSPSites(service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey() , account.getAccountName()));
				}
				SDPMSPDao.getInstance().reUpdateAccountNames(accounts);
				return true;
			}
			catch(Exception e){
				e.printStackTrace();
				throw new TPIException("Error while updating the account and site names", 7020);	
			}

		}
		
		/**
		 * Raises or closes a request for one alarm through the account and site mapped to its
		 * profile. The DAO's stored id for entity, time and profile decides the path, 0 meaning
		 * none; a non-numeric time or profile id fails with code 7020. A "Clear" with no stored id
		 * does nothing.
		 */
		public void sendMSPRequest(final String severity, final Properties props, final String entity, final String time, final String profileId, final boolean refreshNames) throws TPIException {
			try {
				final long requestId = SDPMSPDao.getInstance().getRequestId(entity, Long.parseLong(time),Long.parseLong(profileId));

				final SDPRequest request = new SDPRequest(requestId, props.getProperty("title"),props.getProperty("ticketCategory"), props.getProperty("ticketSubcategory"), props.getProperty("ticketItem"), props.getProperty("ticketTechnician"), props.getProperty("ticketGroup"), props.getProperty("ticketPriority"), props.getProperty("ticketDescription"), service.getTpiSettings().getUserName(), entity, time, "", "");

				request.setAccountName(props.getProperty("accountName"));
				request.setSiteName(props.getProperty("siteName"));
				request.setStatus(props.getProperty("openStatusName"));
				request.setCloseStatus(props.getProperty("closeStatusName"));
				
				// On a retry the names are reloaded from the ids in props "accountId" and
				// "siteId", since SDP rejected the names sent before.
				if(refreshNames) {
					request.setAccountName(SDPMSPDao.getInstance().getAccountNameFromId(Long.parseLong(props.getProperty("accountId"))));
					request.setSiteName(SDPMSPDao.getInstance().getSiteNameFromId(Long.parseLong(props.getProperty("siteId"))));
				}

				if (!severity.equalsIgnoreCase("Clear")) {

					final SDPRequest responseObject = processRequest(request , profileId);
					if(responseObject != null && responseObject.getwoId() != null){
						getService().getTpilogout().log(Level.INFO, "SDP-MSP::  Ticket raised in SDP-MSP - "+ responseObject.getwoId());
					}

				} else if (requestId != 0) {
					
					closeRequest(request);
				}

			} catch (TPIException ex) {
				// An unknown account or site name refreshes the stored names and, on success,
				// repeats the call with refreshNames set; errors in that recovery are printed, not
				// thrown.
				if (ex.getMessage() != null && (ex.getMessage().contains("Account with the specified name not found") || ex.getMessage().contains("is not found in the account"))) {
					try {
						final boolean areAccountNamesRefreshed = refreshAccountNames();
						if (areAccountNamesRefreshed) {
							sendMSPRequest(severity, props, entity, time, profileId, true);
						}
					} catch (Exception e) {
						e.printStackTrace();	
					}
				}
				else{
					ex.printStackTrace();
					throw new TPIException("Error while processing request "+ex.getMessage(), 7020);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new TPIException("Error while processing request "+e.getMessage(), 7020);
			}
		}

	  
	  
	  /**
	   * Sets the request to the close status name. The id mapping is dropped only when SDP reports
	   * that status and ReopenTicket is not "true", so with reopening enabled the mapping survives
	   * for processRequest to reopen the same ticket. Any failure ends as connection_err with code
	   * 7020.
	   */
	  public SDPRequest closeRequest(SDPRequest request) throws TPIException {
				try {
					SDPRequest closedRequest = service.updateRequestStatus(request.getwoId(), request.getCloseStatus());
					if (closedRequest.getStatus().equals(request.getCloseStatus()) &&		    		
		    		!Boolean.parseBoolean(service.getTpiSettings().getTPIPropValueWithKey("ReopenTicket"))) {
						SDPMSPDao.getInstance().removeExistingRequestIDMapping(request.getwoId());
					}
		    		return closedRequest;
				} catch (Exception e) {
					e.printStackTrace();
				}
				throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
		    	}
		    
		    /**
		     * MSP decision table keyed by the stored id. With id 0, or an id SDP no longer has, a
		     * new request is raised after dropping any old mapping. An open request gets the alarm
		     * text as a note; a closed one is reopened with a note when ReopenTicket is "true",
		     * else its mapping is dropped and a new request raised. Each new request with entity
		     * and time is mapped to its profile. Only new requests are returned; other paths give
		     * null.
		     */
		    public SDPRequest processRequest(final SDPRequest request, final String profileId) throws TPIException {
		        SDPRequest responseObject = null;
		        try {
		            final long requestId = request.getwoId();
		            if (requestId != 0) {
		                if (!service.isMSPRequestPresent(request)){
		                	getService().getTpilogout()
								.log(Level.INFO, "SDP-MSP::  Ticket has been removed in SDP MSP. Hence removing mapping - "+ request.getwoId());
		                    SDPMSPDao.getInstance().removeExistingRequestIDMapping(requestId);		                
			                responseObject = service.addMSPRequest(request);
			        
			                if(request.getEntity() != null && request.getTime() != null){
			                    SDPMSPDao.getInstance().addRequestDetailsTODB(responseObject.getwoId(), request.getEntity(), Long.parseLong(request.getTime()), Long.parseLong(profileId));                 
			                 }
		                } else {
			                // Closed means the current status equals the close status name
			                // exactly.
			                final boolean isRequestClosed = service.getMSPRequestDetails(requestId).getStatus().equals(request.getCloseStatus());
			                if (!isRequestClosed) {
			                	final SDPNotes notes = new SDPNotes();
			                    notes.setWoID(Long.toString(request.getwoId()));
			                    notes.setNotesText(request.getDescription());
			                    service.updateMSPRequest(notes);
			                    getService().getTpilogout().log(Level.INFO, "SDP-MSP::  Ticket notes added - "+ request.getwoId());
			                }
		                	else {
		                		getService().getTpilogout()
		    								.log(Level.INFO, "SDP-MSP::  Ticket has been closed in SDP MSP. Hence removing mapping - "+ request.getwoId());
		                		if (Boolean.parseBoolean(service.getTpiSettings().getTPIPropValueWithKey("ReopenTicket"))) {
		                            service.reopenMSPTicket(request, requestId);
		                            final SDPNotes notes = new SDPNotes();
		                            notes.setWoID(Long.toString(request.getwoId()));
		                            notes.setNotesText(request.getDescription());
		                            service.updateMSPRequest(notes);
		                            getService().getTpilogout().log(Level.INFO, "SDP-MSP::  Ticket reopened and notes added - "+ request.getwoId());
		                		}
								else {
		                    		SDPMSPDao.getInstance().removeExistingRequestIDMapping(request.getwoId());
				                    responseObject = service.addMSPRequest(request);
				                    if(request.getEntity() != null && request.getTime() != null){
				                        SDPMSPDao.getInstance().addRequestDetailsTODB(responseObject.getwoId(), request.getEntity(), Long.parseLong(request.getTime()), Long.parseLong(profileId));                 
				                     }
								
		                		}
		                    }
		                }
		            }
		            else {
	                	responseObject = service.addMSPRequest(request);
		                
		                if(request.getEntity() != null && request.getTime() != null){
		                    SDPMSPDao.getInstance().addRequestDetailsTODB(responseObject.getwoId(), request.getEntity(), Long.parseLong(request.getTime()), Long.parseLong(profileId));                 
		                 }
		            }
		            isSDPConnected = true;
		        } catch (TPIException ex) {
		            // Code 5404 raises the UI alert and returns null instead of throwing.
		            if (ex.getErrorCode() == 5404) {
		                sendSDPUIAlert();
		            } else {
		                throw ex;
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
		        }
		        return responseObject;
		    }
		    
		    /**
		     * Starts with a newline and a dashed rule, then the auto_message text and the product
		     * name. Any non-empty rebrand props replace the default name, so a rebrand set without
		     * "productName" gives "null".
		     */
		    public String getRequestSignatureString() {
				String productName = "OpManager MSP";
				final Properties props = RebrandingUtil.getInstance().getRebrandProps();
				if (props != null && !props.isEmpty()) {
					productName = props.getProperty("productName");
				}
				return "\n -------------- "+TPIConstants.SDP_MSP_INFO_CODE.get("auto_message") + productName;
			}

		/**
		 * Creates a test request under the first non-empty "accountName" in the array, returns its
		 * creator and deletes it. If every name is empty, the last one read, "", is used. A null
		 * response returns "" without a delete; any failure, such as a missing "accountName" key,
		 * becomes update_failure with code 7020.
		 */
		public String createTestRequest(final String accountData, final String apiKey, final String serverUrl) throws TPIException {
			String userName = "";
			try {
				String accountName = "";
				final JSONArray array = new JSONArray(accountData);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					accountName = object.getString("accountName");
					if(accountName != null && !accountName.equals("")){
						break;
					}
				}
				
				SDPRequest request = new SDPRequest();
				request.setAccountName(accountName);
				request.setDescription("Test Request from OpManager");
				final SDPRequest responseObject = service.addMSPRequest(request, apiKey, serverUrl);
				if(responseObject != null){
					userName = responseObject.getCreatedBy();
					SDPAPIHandler.deleteRequest(service.getHttpClient(), responseObject.getwoId(), serverUrl, apiKey);
					
				}
				return userName;
			} catch (Exception e) {
				e.printStackTrace();
				throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
			}
		}
}
