/*
 * Connects the monitoring server to an external help desk server (called SDP throughout) through
 * one shared handler. The handler keeps the integration settings up to date, copies managed
 * devices there as configuration items, and raises, annotates, reopens or closes tickets for
 * alarms. There are three connection modes, chosen by product name: a servlet API, a REST API in
 * two request formats (v1/v2 and v3), and an MSP REST API with customer-to-account mappings. The
 * static `service` must be set through `setService` before almost any other call, because nearly
 * every method reads the stored settings from it. The connection test and version checks fill
 * shared static state that later ticket, field and technician calls rely on: the REST version, the
 * server version, the open and closed status ids and the admin-API flag in `SDPConstants`.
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
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPStatus;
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

public class SDPTPIHandler implements TPIHandlerInterface {
    
    /**
     * Both loggers are created with the same logger name. They are static, so a call to
     * `setLogger` replaces them for every user of the class, not only for one instance.
     */
    private static Logger tpilogout = Logger.getLogger(SDPTPIHandler.class.getName());    
    private static Logger tpilogerr = Logger.getLogger(SDPTPIHandler.class.getName());
    public boolean callbackFlag=true;
    /**
     * Request format in use: `canConnectSDPfromOPM` sets it to "v3" or "v1/v2", and
     * `getTechnician` can switch it to "V3" or back to "v1/v2". Readers compare it ignoring case,
     * so "v3" and "V3" select the same path.
     */
    public static String sdpRestAPIVersion="v3";
    /**
     * Version text from the help desk server, parsed with `Long.parseLong` wherever it is used. It
     * is compared against `SDPConstants.SDP_V3_VERSION` for REST and against 10600 for MSP. It is
     * written by the connection test, `checkSDPVersion` and `getSDPMSPVersion`.
     */
    public static String sdpVersion="";
    /**
     * Ids of the statuses whose internal names are Closed and Open, filled by `getAllStatus`. V3
     * ticket code passes the closed id to the closed-state check and sets the open id as the
     * status of new and reopened requests.
     */
    public static String closedStatusid="";
    public static String openStatusid="";
    /**
     * User name tied to the technician key, recorded by a successful connection test. For the
     * v1/v2 and MSP formats it is taken from the test request's createdby field.
     */
    public static String sdpUserName="";
    private static SDPTPIHandler handle=null;
    /**
     * Cleared by `sendSDPUIAlert` when a ticket call fails with error code 5404. Set back to true
     * after any ticket call that completes. `getHelpDeskServerSettings` reports it as
     * "isConnected".
     */
    public static boolean isSDPConnected=true;
    /**
     * Static, so every handler reference shares one service and its settings. Most methods
     * dereference `service.getTpiSettings()` without a null check, so they need settings to be
     * configured.
     */
    private static SDPService service;
    /**
     * Ticket-field lookup cache filled by `refreshTicketFields` and `refreshAdditionalFields`.
     * Keys are CATEGORY, PRIORITY and GROUP, plus SUBCATEGORY_<categoryId>, ITEM_<subcategoryId>
     * and TECHNICIAN_<groupId>. It is a plain HashMap that is cleared before each refresh, so a
     * reader during a refresh can find keys missing.
     */
    public static Map<String,JSONArray> cacheMap= new HashMap<>();

    /**
     * Guard that `startAssetSync` reads and sets to true before starting a sync thread. Nothing in
     * this class sets it back to false.
     */
    public static boolean isAssetSyncInprocess=false;
    
    /**
     * Lazily creates the single handler. The second null check inside the lock stops two threads
     * that both saw null from each creating an instance; the first check skips locking once the
     * handler exists.
     */
    public static SDPTPIHandler getInstance() {
        if(handle==null) {
            synchronized (SDPTPIHandler.class) {
                handle=handle==null?new SDPTPIHandler():handle;
            }
        }
        
        return handle;
    }
    
    public SDPService getService() {
        return service;
    }
    
    /**
     * The argument must be an `SDPService`, otherwise the cast throws `ClassCastException`. When
     * settings already exist, a startup handler for "SDP" runs on a new thread. This method
     * returns at once without waiting for that thread.
     */
    public void setService(TPIService service) {
        this.service=(SDPService)service;
        if(service.getTpiSettings() != null) {
            TPIStartupHandler handler = new TPIStartupHandler("SDP");
            Thread thread = new Thread(handler);
            thread.start();
        }
    }
    
    public void setLogger(Logger tpilogout, Logger tpilogerr) {
        this.tpilogout = tpilogout;
        this.tpilogerr = tpilogerr;
    }
    
    /**
     * Needs configured settings, since the alert text joins the "connection_err" message with the
     * server URL. Callers use this for error code 5404 in place of throwing.
     */
    public void sendSDPUIAlert()
    {
        isSDPConnected=false;
        (new TPIAlertUtil((String)TPIConstants.SDP_ERROR_CODES.get("connection_err")+"\n ServiceDesk Plus : "+service.getTpiSettings().getServerURL(),"sendTPIAlert",false)).sendAlertToUI();
    }
    /**
     * Turns submitted form fields into a property list. Each map entry pairs a stored property
     * name (key) with a request parameter name (value). A parameter absent from the request yields
     * a prop whose value is null. For example, on a NetFlow, FWA or NCM build the AutoSync entry
     * is stored as "false" whatever the form sent. On a build that is neither OPM nor OPM Plus,
     * the futureSync and deleteCIAuto entries are left out entirely.
     */
    public List<TPIProps> setDetailsInPropsList(HttpServletRequest request, String productName) {
        List<TPIProps> propsList = new ArrayList<TPIProps>();
        Map<String, String> propsMap = SDPConstants.SDP_PROPS_MAP;
        
        // On an MSP central build saving the MSP REST product, the MSP-specific property map
        // replaces the default map.
        if(NmsUtil.isMSPCentral && productName.equals("SDPMSPRESTAPI")) {
            propsMap = SDPConstants.SDP_MSP_OPM_MSP_PROPS;
        }
        
        for (Map.Entry<String, String> iterator : propsMap.entrySet()) {
            if(iterator.getValue().equals("AutoSync") && (NmsUtil.isNetFlow || NmsUtil.isFWA || NmsUtil.isNCM)) {
                propsList.add(new TPIProps(iterator.getKey(), "false"));
            }
            else if((iterator.getValue().equals("futureSync") || iterator.getValue().equals("deleteCIAuto")) && ((!NmsUtil.isOPMPLUS) && (!NmsUtil.isOPM))) {
                //ignore futureSync and deleteCIAuto props for non OPM and non OPM plus users
            }
            else {
                propsList.add(new TPIProps(iterator.getKey(), request.getParameter(iterator.getValue())));
            }
        }
        
        // On a non-central build, the MSP REST product needs the extra MSP fields, such as account
        // and site, appended after the general ones.
        if(productName.equals("SDPMSPRESTAPI") && (!NmsUtil.isMSPCentral)) {
            for (Map.Entry<String, String> iterator : SDPConstants.MSP_PROPS_MAP.entrySet()) {
                propsList.add(new TPIProps(iterator.getKey(), request.getParameter(iterator.getValue())));
            }
        }

        // Carries the two rename flags over from the stored settings, but only when they are
        // "true", so that saving the form does not drop them. `updateAsset` renames a CI whenever
        // one of these flags is absent, so losing them would make every later update rename again.
        if((service.getTpiSettings() != null) && !service.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) {
            TPIProps moNameProp = service.getTpiSettings().getTPIPropWithKey("isMoNameUpdated");
            TPIProps displayNameProp = service.getTpiSettings().getTPIPropWithKey("isMoNameUpdatedAsDisplayName");

            if(moNameProp != null && moNameProp.getValue() != null && moNameProp.getValue().equals("true")) {
                propsList.add(new TPIProps("isMoNameUpdated", "true"));
            }
            if(displayNameProp != null && displayNameProp.getValue() != null && displayNameProp.getValue().equals("true")) {
                propsList.add(new TPIProps("isMoNameUpdatedAsDisplayName", "true"));
            }
        }
        
        return propsList;
    }
    
    /**
     * Appends a prop without checking whether the key is already present. Adding the same key
     * twice leaves two entries, and `getTpiProp` then returns the later one. The whole settings
     * object is saved, and the copy returned by `updateTPIService` replaces the cached one. A
     * failure is only printed, and the in-memory list keeps the added prop.
     */
    public void addNewPropsValue(String key,String value) {
        TPIProps props;
        TPISettings model;
        try {
            props=new TPIProps(key,value);
            model=service.getTpiSettings();
            model.getTpiProps().add(props);
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(model));
        }
        catch(TPIException ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the value of every prop whose name matches exactly, case included. If no prop matches,
     * nothing changes, but the settings are still saved and reloaded. Use `addNewPropsValue` for
     * keys that may not exist yet.
     */
    public void updatePropValue(String key,String value) {
         TPISettings model;
         try {
            model=service.getTpiSettings();
            for(int i=0;i<model.getTpiProps().size();i++)
            {                
               if(model.getTpiProps().get(i).getProperty().equals(key)){
                   model.getTpiProps().get(i).setValue(value);
               }
            }            
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(model));
         }
         catch(TPIException ex) {
             ex.printStackTrace();
         }
         
    }
    
    /**
     * Reads the stored "SDPRestApiVersion" prop, not the static `sdpRestAPIVersion` field, and
     * gives "" when the prop is absent. The callers that pick a ticket path compare this value
     * with "v1/v2".
     */
    public String getSdpRestAPIVersion() {
        String version = getTpiProp("SDPRestApiVersion");
       
        if(version!=null)
        {
            return version;
        }
        return "";
    }

    /**
     * Records the REST version and server version once, for REST settings that lack a stored
     * version. The connection test fills the static fields, and those values are then saved as
     * props. If the test returns false or throws, nothing is saved and the error is only printed.
     */
    public void setSDPRestApiVersion() {
        try {
            if(service.getTpiSettings()!=null ) {
                if(service.getTpiSettings().getProductName().equalsIgnoreCase("SDPRESTAPI") && (getSdpRestAPIVersion().isEmpty() || (getSdpRestAPIVersion() == null))) {
                    TPISettings settings = service.getTpiSettings();
                    // The MSP account and site props are passed along, but for the REST product
                    // the connection test does not read them.
                    boolean isConnected = canConnectSDPfromOPM(settings.getServerURL(), settings.getApikey(), settings.getProductName(), settings.getTPIPropValueWithKey("mspAccountName"), settings.getTPIPropValueWithKey("mspSiteName"));
                    if(isConnected) {
                        addNewPropsValue("SDPRestApiVersion", sdpRestAPIVersion);
                        addNewPropsValue("SDPVersion", sdpVersion);
                    }
                }
            }
        }
        catch (TPIException e) {
            e.printStackTrace();
        }
    }
     
    /**
     * Returns false when the lookup throws, so a database error reads the same as "not mapped".
     */
    public boolean isDeviceAlreadyMapped(String moID) {
        boolean isMapped = false;
        try {
            isMapped = SDPDao.getInstance().isDeviceAlreadyMapped(moID);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isMapped;
    }

    /**
     * Finds the CI types that exist both in the local category map and on the server, then adds
     * whatever attributes each type lacks on the server. It also makes sure an "Unknown" type
     * exists. A failure to list categories is printed and stops the whole run.
     */
    public void addCITypeandFields() {
        try {
            /**
             * STEP 1 : Find the CI types which are present in both OPM and SDP.
             * 
             * STEP 2 : Add the fields/Attributes OPM needs which are missing in SDP for each of these CI types.
             * 1.Get all the attributes present for CI in OPM [From POJO class].
             * 2.Get all the attributes present for CI in SDP.
             * 3.Add the remaining attributes to the corresponding CI type.
             */
            
            //Step 1
            Map<String, String> opmCategoryMap = SDPConstants.CATEGORY_CLASS_MAP;
            List<String> categoriesInOPM = new ArrayList<>(opmCategoryMap.keySet());
            List<String> categoriesFromSDP = getAssetCategoriesFromSDP();
            List<String> matchingCategories = new ArrayList<>();
            for(String iter : categoriesFromSDP) {
                // The server names the desktop type "Workstation" while the local map uses
                // "Desktop", so the name is translated here. For example, server types ["Server",
                // "Workstation", "Printer"] against a map holding "Server" and "Desktop" give
                // ["Server", "Desktop"]. "Printer" is skipped when the map lacks it.
                if ( categoriesInOPM.contains(iter) || iter.equals("Workstation")) {
                    String category = iter.equals("Workstation")?"Desktop":iter;
                    matchingCategories.add(category);
                    // Removing the matched name means a type listed twice by the server is matched
                    // only once.
                    categoriesInOPM.remove(iter);
                }
            }
            //Step 2
            addAttributesForCommonTypes(matchingCategories);
            
            /**
             * STEP 3 : Add Unknown Category if it is not present, along with its fields.
             */
            addUnknownAssetCategory(categoriesFromSDP);
            
        } 
        catch (TPIException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates the "Unknown" CI type only when the given list lacks it. Attributes are then added
     * only if the type exists or its creation reported success. Every exception, including
     * `TPIException`, is printed here and not thrown, despite the `throws` clause.
     */
    public void addUnknownAssetCategory(List<String> categoryList) throws TPIException {
        boolean isUnknownAdded = false;
        try {
            if(categoryList.contains("Unknown")) {
                isUnknownAdded = true;
            }
            else {
                SDPAddCategory addCategory = new SDPAddCategory("Unknown", false, false, "");
                SDPAddCategory responseObject = addSDPCategory(addCategory);
                if(responseObject.isAdded()) {
                    isUnknownAdded = true;
                }
            }
            
            if(isUnknownAdded) { //Add attributes for unknown category
                List<String> list = new ArrayList<>();
                list.add("Unknown");
                addAttributesForCommonTypes(list);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
   
    /**
     * Returns the object the service sends back, whose `isAdded` tells the outcome. If the service
     * call throws, the error is printed and the caller's object comes back unchanged. Success and
     * failure are logged to the common info and error loggers.
     */
    public SDPAddCategory addSDPCategory(SDPAddCategory addCategory) throws TPIException {
        try {
            TPISettings settings = service.getTpiSettings();
            addCategory = service.addSDPCategory(addCategory,settings.getServerURL(), settings.getApikey());
            if(addCategory.isAdded()) {
                Logger.getLogger(TPIConstants.getCommonConfHandler().getInfoLogger()).info("Category "+addCategory.getName()+" has been added");
            }
            else {
                Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger()).severe("Category "+addCategory.getName()+" has failed to add");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return addCategory;
    }

    /**
     * Reads the type names from
     * API.response.operation.Details.field-values.record.sub-record[*].value, but only when
     * result.status is "Success" (ignoring case). Any other status gives an empty list. A JSON
     * shape that is missing a key is printed and ends with the names collected so far.
     */
    private List<String> getAssetCategoriesFromSDP() throws TPIException {
        List<String> returnList = new ArrayList<String>();
        try {
            TPISettings settings = service.getTpiSettings();
            JSONObject jsonResponse = service.getAllCategories(settings.getServerURL(),settings.getApikey());
            if(((String)jsonResponse.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("status")).equalsIgnoreCase("Success")) {
                JSONArray array = jsonResponse.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("Details").getJSONObject("field-values").getJSONObject("record").getJSONArray("sub-record");
                for(int i=0;i<array.length();i++) {
                    JSONObject innerObject = array.getJSONObject(i);
                    returnList.add((String)innerObject.get("value"));
                }
            }
        }
        catch (TPIException ex) {
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return returnList;
    }

    /**
     * Makes one attribute-add call per category, and only when that category has missing fields.
     * Every missing field is sent as a "single-line" attribute. "Desktop" is sent as "Workstation"
     * both for the lookup and as the CI type. The add response is not checked here.
     */
    public void addAttributesForCommonTypes(List<String> commonCategories) throws TPIException  {
        try {
            for(String iter : commonCategories)  {
                SDPAssetAttributes assetAttributes = null;
                List<String> missingFields = getMissingFieldsForthisType(iter.equalsIgnoreCase("Desktop")?"Workstation":iter);
               
                if(missingFields!=null && (!missingFields.isEmpty())) {
                    assetAttributes = new SDPAssetAttributes();
                    List<SDPAssetAttribute> list = new ArrayList<SDPAssetAttribute>();
                    assetAttributes.setCiType(iter.equalsIgnoreCase("Desktop")?"Workstation":iter);
                    for(String innerIter:missingFields) {
                        SDPAssetAttribute attr = new SDPAssetAttribute();
                        attr.setNameRecord(new SDPRecordParameter("Attribute Name", innerIter));
                        attr.setTypeRecord(new SDPRecordParameter("Type", "single-line"));
                        list.add(attr);
                    }
                    assetAttributes.setAttributeList(list);
                    service.addAttributesCI(assetAttributes, service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey());
                }
            }
        }
        catch (TPIException ex) {
            throw ex;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This method returns all the fields missing for the given category type in SDP.
     * @param category category who's missing fields needs to be added
     * @return List of Fields which are not present in SDP.
     */
    private List<String> getMissingFieldsForthisType(String category) throws TPIException {
        // Creates the category's field model by reflection, from the class name in
        // `CATEGORY_CLASS_MAP`, through its public no-argument constructor. It then removes every
        // field the server already has. If reflection or the lookup fails (other than a
        // `TPIException`), the error is printed and the result stays null, which
        // `addAttributesForCommonTypes` treats as nothing missing.
        List<String> fieldsInOpm = null;
        try {
            Class<?> c = Class.forName(SDPConstants.CATEGORY_CLASS_MAP.get(category));
            Constructor<?> cons = c.getConstructor();
            SDPCategory categoryObject = (SDPCategory) cons.newInstance();
            fieldsInOpm = categoryObject.getFields();
            
            List<String> fieldsInSDP = getFeildsForthisTypeinSDP(category);
            for(String iter : fieldsInSDP) {
                if(fieldsInOpm.contains(iter)) {
                    fieldsInOpm.remove(iter);
                }
            }
        }
        catch (TPIException ex) {
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fieldsInOpm;
    }
    
    /**
     * Collects the first element of each record's "value" array for one CI type. Each level of the
     * response is tested with `has`, so a missing level gives an empty list rather than an error.
     * When the result exists but has a statuscode other than 200, or lacks Details, the server's
     * message and statuscode are thrown.
     */
    private List<String> getFeildsForthisTypeinSDP(String category) throws TPIException {
        List<String> returnList = null;
        returnList = new ArrayList<String>();
        try {
            TPISettings settings = service.getTpiSettings();
            JSONObject object = service.getCITypeFields(category, settings.getServerURL(), settings.getApikey());
            if (object.has("API")) {
                if (object.getJSONObject("API").has("response")) {
                    if (object.getJSONObject("API").getJSONObject("response").has("operation")) {
                        if (object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").has("result")) {
                            // The cast needs statuscode to be a JSON integer. Any other type
                            // throws `ClassCastException`, which the last catch wraps as error
                            // code 7020.
                            int statuscode = (Integer) object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("statuscode");
                            String message = (String) object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("message");
                            if (!object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").has("Details") || (statuscode != 200)) {
                                throw new TPIException(message, statuscode);
                            }
                            if (object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("Details").has("field-values")) {
                                if (object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("Details").getJSONObject("field-values").has("record")) {
                                    JSONArray details = object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("Details").getJSONObject("field-values").getJSONArray("record");
                                    for (int i = 0; i < details.length(); i++) {
                                        if (details.getJSONObject(i).has("value")) {
                                            JSONArray array = details.getJSONObject(i).getJSONArray("value");
                                            returnList.add((String) array.get(0));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(TPIException ex) {
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException(e.getMessage(), 7020);
        }
        return returnList;
    }
    
    /**
     * Starts one sync thread and blocks the caller until it finishes. If a sync is already flagged
     * as running, no thread is created and the method returns at once without waiting. The flag is
     * only set here; it is not cleared here.
     */
    public void startAssetSync() throws InterruptedException {
        SDPAssetSync syncInstance = null;
        if(!isAssetSyncInprocess) {
            syncInstance = new SDPAssetSync();
            isAssetSyncInprocess = true;
            syncInstance.start();
        }
        if(syncInstance != null) {
            syncInstance.join();
        }
    }
    
    /**
     * In servlet mode, reads the "MergeAsset" prop; the last matching entry wins, and a missing
     * one means false. The asset then goes through the servlet API (AddAsset when merging,
     * SaveAsset otherwise), or through REST for the REST product and for MSP REST on a central
     * build. A non-central MSP build makes no call. When the record comes back with a CI id, the
     * device-to-CI mapping is saved.
     */
    public void addAsset(ManagedObject obj) throws TPIException, IOException,SAXException,ParserConfigurationException
    {
        boolean isMerge = false;
        SDPAssetRecord asset = null;
        if(service.getTpiSettings().getProductName().equals("SDPSERVLETAPI")) {
            for(TPIProps iter : service.getTpiSettings().getTpiProps()) {
                if(iter.getProperty().equals("MergeAsset")) {
                    isMerge = Boolean.parseBoolean(iter.getValue());
                }
            }
        }
        try
        {
            Properties prop = obj.getProperties();
            Map<String, String> additionalProps = new HashMap<>();
            additionalProps.put("probeID", prop.getProperty("probeID"));
            
            asset = SDPAssetUtil.getAssetModelFrommoobj(obj);
            if(asset != null) {
                if(service.getTpiSettings().getProductName().equals("SDPSERVLETAPI")) {
                    String operationName = isMerge?"AddAsset":"SaveAsset";
                    SDPServletService.addAsset(asset, operationName, additionalProps);
                }
                else if(service.getTpiSettings().getProductName().equals("SDPRESTAPI") || (NmsUtil.isMSPCentral && service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI"))) {
                    TPISettings settings = service.getTpiSettings();
                    asset = service.addCI(asset, settings.getServerURL(), settings.getApikey());
                }
                // Only a non-empty CI id counts as created; otherwise no mapping is written. The
                // servlet path does not reassign `asset`, so this check reads whatever id the
                // asset model already carried.
                if(((asset.getCiId() != null) && (!asset.getCiId().equals(""))) ) { //If CI creation is success
                    SDPDao.addAssetDetailinDB(asset);
                }
            }
        }
        catch (TPIException ex) {
            // Error code 3016 with an "Invalid column(s) specified" message means the server
            // rejected unknown attribute names. They are added from the asset's XML and the whole
            // method runs again for the same object. Any other `TPIException` is dropped here
            // without being logged.
            if(ex.getErrorCode().intValue() == 3016 && ex.getMessage() != null && ex.getMessage().contains("Invalid column(s) specified")) {
                if(addMissingfieldsinthisXML(asset)) {
                    addAsset(obj);
                }
            }
        }
        catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Looks up the device by name and resends it through `updateAsset`, whose rename rules decide
     * the new CI name. A `TPIException` is logged at INFO and rethrown; other errors are only
     * printed.
     */
    public void updateMoNameasDisplayName(String devName) throws TPIException{
        try {
            ManagedObject mObj = getManagedObject(devName);
            updateAsset(mObj);
        }
        catch (TPIException ex) {
            tpilogout.log(Level.INFO,"Exception while updating MO Name ad display name "+ex);
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same lookup-and-update path as `updateMoNameasDisplayName`. Only the log text
     * differs.
     */
    public void updateDnsNameasMoName(String deviceName) throws TPIException {
        try {
            ManagedObject obj = getManagedObject(deviceName);
            updateAsset(obj);
        }
        catch (TPIException ex) {
            tpilogout.log(Level.INFO,"Exception while updating DNS Name ad MO Name "+ex);
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the current device data to the matching CI. It may also rename the CI, depending on
     * two flags that `setDetailsInPropsList` keeps. On error code 3025 the missing attributes are
     * added and the update runs again. Other `TPIException`s are rethrown, and all remaining
     * exceptions are printed.
     */
    public void updateAsset(ManagedObject obj) throws TPIException,
            IOException, SAXException, ParserConfigurationException 
    {
        TPISettings settings = service.getTpiSettings();
        SDPAssetRecord asset = null;
        try
        {
            asset = SDPAssetUtil.getAssetModelFrommoobj(obj);
            if(asset != null) {
                Properties moProps = obj.getProperties();
                TPIProps props = service.getTpiSettings().getTPIPropWithKey("isMoNameUpdated");
                TPIProps props1 = service.getTpiSettings().getTPIPropWithKey("isMoNameUpdatedAsDisplayName");
                if(!NmsUtil.isMSPCentral && props == null) {
                    asset.setCiName(OpManagerDBUtil.getInstance().getDNSName(moProps.getProperty("name")));
                    asset.setUpdateCiName(true);
                    asset.setNewCiName(moProps.getProperty("displayName"));
                }
                else if(!NmsUtil.isMSPCentral && props1 == null){
                    asset.setCiName(moProps.getProperty("name"));
                    asset.setUpdateCiName(true);
                    asset.setNewCiName(moProps.getProperty("displayName"));
                }
                if (settings.getProductName().equals("SDPSERVLETAPI")) {
                    SDPServletService.addAsset(asset, "UpdateAsset", new HashMap<>());
                }
                else if(service.getTpiSettings().getProductName().equals("SDPRESTAPI") || (NmsUtil.isMSPCentral && service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI"))) {
                    asset = service.updateCI(asset, settings.getServerURL(),settings.getApikey());
                }
            }
            
        }
        catch (TPIException ex) {
            if(ex.getErrorCode().intValue()==3025) {
               if(addMissingfieldsinthisXML(asset)) {
                   
                   updateAsset(obj);
               }
            }
            else {
                throw ex;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Finds the attribute names in the asset's XML that the server does not have for this CI type,
     * and creates them as "single-line" attributes in one call. For example, XML names [IP
     * Address, Serial, RAM] against server fields [IP Address] add Serial and RAM. Returns false
     * when the add statuscode is not 200 or any step throws. Callers retry only on true.
     */
    private boolean addMissingfieldsinthisXML(SDPAssetRecord asset) throws IOException, SAXException {
        boolean isAdded=true;
        try {
            List<String> nameParamList = getAllNameParametersinthisXML(asset.toXMLString());
            List<String> fieldsInSDPForthisType = getInstance().getFeildsForthisTypeinSDP(asset.getCiType());
            for(String iter : fieldsInSDPForthisType) {
                if(nameParamList.contains(iter)) {
                    nameParamList.remove(iter);
               }
            }
            
            SDPAssetAttributes assetAttributes = new SDPAssetAttributes();
            List<SDPAssetAttribute> list = new ArrayList<SDPAssetAttribute>();
            assetAttributes.setCiType(asset.getCiType());
            for(String iter:nameParamList) {
                SDPAssetAttribute attr = new SDPAssetAttribute();
                attr.setNameRecord(new SDPRecordParameter("Attribute Name", iter));
                attr.setTypeRecord(new SDPRecordParameter("Type", "single-line"));
                list.add(attr);
            }
            
            assetAttributes.setAttributeList(list);
            JSONObject addAttributeResponse = service.addAttributesCI(assetAttributes, service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey());
            int statuscode = (int) addAttributeResponse.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result").get("statuscode");
            if(statuscode!=200) {
                isAdded = false;
            }
        }
        catch(Exception e) {
            isAdded = false;
            e.printStackTrace();
        }
        
        return isAdded;
    }
    
    /**
     * Parses with the shared document builder from `TPIConstants` and returns the text of every
     * "name" element at any depth, in document order, duplicates included.
     */
    private List<String> getAllNameParametersinthisXML(String xmlContent) throws IOException,SAXException {
        List<String> retList = new ArrayList<>();
        DocumentBuilder db = TPIConstants.getXmlDocumentBuilder();
        Document doc = db.parse(new InputSource(new StringReader(xmlContent)));
        NodeList nodeList = doc.getElementsByTagName("name");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            retList.add(node.getTextContent());
        }
        return retList;
    }
    
    /**
     * Inserts or updates the stored settings, and caches the copy the DAO returns. The rest of the
     * handler reads its settings from that cached copy.
     */
    public void updateHelpDeskServerSettings(TPISettings model,boolean addService) throws TPIException
    {
        if(addService) {
            service.setTpiSettings (TPIDao.getInstance().addTPIService(model));
        }
        else {
            service.setTpiSettings (TPIDao.getInstance().updateTPIService(model));
        }
        
        
    }

    /**
     * Deletes the stored ticket mappings before removing the service record, then clears the
     * cached settings. After success, any method that reads the settings without a null check will
     * fail. On an exception it returns false, but steps already done are not undone.
     */
    public boolean removeSdpService(String prodName) {
        boolean retFlag=false;
        try {
            SDPDao.getInstance().deleteMappedTickets();
            TPIDao.getInstance().removeTPIService(prodName);
            service.setTpiSettings (null);
            retFlag=true;
        }
        catch(Exception e) {
            retFlag=false;
            e.printStackTrace();
        }
        
        return retFlag;
    }

    /**
     * Removes the stored service for the product name. Errors are printed, never thrown, despite
     * the `throws` clause.
     */
    public static void deleteExistingSDPconfig(String proName) throws TPIException {
        try {
            TPIDao.getInstance().removeTPIService(proName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds each device in list order. `addAsset` catches failures from its own try block, so one
     * failing device does not stop the rest of the list.
     */
    public void addAssets(List<ManagedObject> list) throws TPIException,
            ParserConfigurationException, SAXException, IOException {
        for (ManagedObject managedObject : list) {
            addAsset(managedObject);
        }
    }

    /**
     * The local category decides the CI type, with "Desktop" sent as "Workstation". The servlet
     * path removes the local mapping right after the delete call. The REST path removes it only
     * when the server confirms deletion. The moID must parse as a long or `Long.valueOf` throws.
     */
    public void deleteAsset(String source, String moid) throws TPIException
    {
        String category = EventLogDBUtil.getInstance().getCategoryForDevice(source);
        if(category.equals("Desktop")) {
            category = "Workstation";
        }
        SDPAssetRecord asset = SDPAssetUtil.getAssetObjectForDeletion(category, source);
        TPISettings settings = service.getTpiSettings();
        if (settings.getProductName().equals("SDPSERVLETAPI")) { 
            SDPServletService.deleteAsset(asset.getCiName(), asset.getMoID());
            SDPDao.removeEntryfrommaptable(Long.valueOf(asset.getMoID()));
        }
        else {
            asset = service.deleteCI(asset, settings.getServerURL(), settings.getApikey());
            if(asset.isDeleted()) {
                SDPDao.removeEntryfrommaptable(Long.valueOf(asset.getMoID()));
            }
        }
    }

    /**
     * Tests the connection and, as a side effect, fills the static version, status-id and
     * user-name fields. MSP sends a test request with account, site, requester and status. Other
     * products read the server version and status list, and return true as soon as statuses come
     * back. That non-MSP path never sets `response`, so when it does not return early the parsing
     * below starts from "{}" and ends in "update_failure". A `JSONException` becomes
     * "unexpected_error"; other non-`TPIException` errors are printed and give false.
     */
    public boolean canConnectSDPfromOPM(String serverUrl, String technicianKey, String productName, String accountName,String siteName) throws TPIException{
        boolean canConnect = false;
        OpManagerResponse response = null;
        try {
            if (productName.equals("SDPMSPRESTAPI")) {
                JSONObject object = getDefaultJsonObject(productName,accountName,siteName);
                JSONObject itemObj =  object.getJSONObject("operation").getJSONObject("details");
                itemObj.put("requester","administrator");
                itemObj.put("status","Open");
                response = SDPAPIHandler.canConnect(getService().getHttpClient(), object, serverUrl, technicianKey, productName);
            }
            else
            {
                sdpVersion= getService().getSDPVersion(serverUrl, technicianKey);
                if (sdpVersion != null && !sdpVersion.isEmpty()) {
                    // A server version at or above `SDP_V3_VERSION` switches the ticket-field
                    // lookups to the V3 admin calls. Nothing here sets the flag back to false.
                    if(Long.parseLong(sdpVersion)>=SDPConstants.SDP_V3_VERSION) {
                        SDPConstants.isSDPAdminApiV3 = true;
                    }
                    
                    TPIModelList<SDPStatus> statusList = getAllStatus(serverUrl, technicianKey);
                    // A non-empty status list is enough to accept the connection as v3. The user
                    // name for the key is fetched at this point.
                    if(statusList != null && !statusList.isEmpty() && (closedStatusid != null) && (openStatusid != null) ) {
                        sdpRestAPIVersion = "v3";
                        sdpUserName = service.getUserNameForAPIKey(serverUrl, technicianKey);        
                        return true;
                    } 
                }
            }
            String failureMessage=""; 
             // A null response, which covers every non-MSP path that reaches here, parses as an
             // empty object. An empty object matches none of the branches below, so it ends in the
             // last "update_failure" throw.
             JSONObject object = new JSONObject((response!=null) ? response.getContent() : "{}");
			 // Newer MSP servers return "details" as an array, so the user name comes from its
			 // first element. An older MSP server falls through to the next branch, which reads
			 // "details" as an object.
			 if (productName.equals("SDPMSPRESTAPI")&& SDPConstants.isLatestSDPMSP && object.has("operation")) {
                     if(object.getJSONObject("operation").has("result")) {
                         if(object.getJSONObject("operation").getJSONObject("result").has("status")) {
                             if (object.getJSONObject("operation").getJSONObject("result").getString("status").equals("Success")) {
                                 canConnect = true;
                                 sdpRestAPIVersion = "v1/v2";
                                 //fetch the user name
                                 if(object.getJSONObject("operation").has("details")) {
                                     JSONArray itemArray  =  object.getJSONObject("operation").getJSONArray("details");
                                     JSONObject itemObj = itemArray.getJSONObject(0);
                                     sdpUserName=itemObj.getString("createdby");
                                 }
                             }
                             else {
                                 if (object.getJSONObject("operation").getJSONObject("result").getString("status").equals("Failed") && object.getJSONObject("operation").getJSONObject("result").has("message")) {
                                     failureMessage = object.getJSONObject("operation").getJSONObject("result").getString("message");
                                 }
                                 if (failureMessage.isEmpty()) {
                                     throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                                 }
                                 else {
                                     throw new TPIException(failureMessage, 7020);
                                 }
                             }
				         }
                         else {
                             throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                         }
                     }
                     else {
                         throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                     }
			 }
            else if(object.has("operation")) {
                if (object.getJSONObject("operation").has("result")) {//response for sdp rest api version 2
                    if(object.getJSONObject("operation").getJSONObject("result").has("status")) {
                       if(object.getJSONObject("operation").getJSONObject("result").getString("status").equals("Success")) {
                           canConnect=true;
                           sdpRestAPIVersion = "v1/v2";
                           //fetch the user name
                           if( object.getJSONObject("operation").has("details"))
                               if(object.getJSONObject("operation").getJSONObject("details").has("createdby")) {
                               sdpUserName= object.getJSONObject("operation").getJSONObject("details").getString("createdby");
                           }
                           
                       }
                       else {
                           if(object.getJSONObject("operation").getJSONObject("result").getString("status").equals("Failed")) {
                                if (object.getJSONObject("operation").getJSONObject("result").has("message")) {
                                    failureMessage = object.getJSONObject("operation").getJSONObject("result").getString("message");
                                }
                            }
                            if (failureMessage.isEmpty()) {
                                throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                            }
                            else {
                                throw new TPIException(failureMessage, 7020);
                            }
                       }
                    }
                    else {
                        throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                    }
                }
                else {
                    throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                }
            }
            else if(object.has("response_status")) {//response for sdp rest api version 3
                failureMessage = object.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
                if(failureMessage.equalsIgnoreCase("Please fill the mandatory fields")) {
                               failureMessage = failureMessage+" "+object.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONArray("fields");
                }
                if (failureMessage.isEmpty()) {
                    throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                }
                throw new TPIException(failureMessage, 7020);
            }
            else {
                throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
            }
        }
        
        catch (TPIException e) {
            throw e;
        }
        catch(JSONException jsonex) {
            jsonex.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
        
        catch (Exception e) {
            e.printStackTrace();
        }
        return canConnect;
    }

    /**
     * Deletes the request created by a connection test, taking its id from the create response:
     * operation.details.workorderid for MSP, request.id for v3, and operation.Details.WORKORDERID
     * otherwise. When the id key is absent, the id stays "", parsing it fails, and the catch
     * reports the top-level result.message if one exists.
     */
    private void deleteTestRequest(String responseString, String serverUrl, String technicianKey, String productName) throws TPIException {
        String woID = "";
        JSONObject object;
        try {
            object = new JSONObject(responseString);
            if (productName.equals("SDPMSPRESTAPI")) {
                try {
                    if(object.has("operation")) {
                        woID = object.getJSONObject("operation").getJSONObject("details").get("workorderid").toString();
                    }
                    SDPMSPAPIHandler.deleteMSPRequest(getService().getHttpClient(), Long.parseLong(woID), serverUrl, technicianKey);
                }
                catch (Exception e) {
                    // The failure text comes from a top-level "result" object. If that is missing
                    // too, the resulting `JSONException` reaches the outer catch and is only
                    // printed.
                    String failureMessage = object.getJSONObject("result").get("message").toString();
                    if (failureMessage.isEmpty()) {
                        throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                    }
                    else {
                        throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure")+" "+failureMessage, 7020);
                    }
                }
            }
            else {
                try {
                    if(sdpRestAPIVersion.equalsIgnoreCase("v3")) {
                    if(object.has("request"))
                        woID =  object.getJSONObject("request").getString("id");
                    SDPV3APIHandler.deleteRequest(woID, getService().getHttpClient(), technicianKey, serverUrl);
                    }
                    else {
                        if(object.has("operation"))
                            woID = object.getJSONObject("operation").getJSONObject("Details").get("WORKORDERID").toString();
                        SDPAPIHandler.deleteRequest(service.getHttpClient(), Long.parseLong(woID), serverUrl, technicianKey);
                    }
                }
                catch (Exception e) {
                    String failureMessage = object.getJSONObject("result").get("message").toString();
                    if (failureMessage.isEmpty()) {
                        throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
                    }
                    else {
                        throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("update_failure")+" "+failureMessage, 7020);
                    }
                }
            }
        }
        catch(TPIException ex) {
            throw ex;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    /**
     * Fetches the V3 status list and records the ids of the statuses whose internal names are
     * Closed and Open (ignoring case). Statuses without an internal name are skipped. The two
     * fields are static and are not reset here, so they keep earlier values unless a matching
     * status overwrites them. Any failure, including a null list, becomes a `TPIException` with
     * error code 7020.
     */
    private TPIModelList<SDPStatus> getAllStatus(String url,String apiKey) throws TPIException {
    	TPIModelList<SDPStatus> statusList = null;
        try {
            statusList = service.getAllStatusV3(url,apiKey);
            for(TPIModelInterface status : statusList) {
                SDPStatus statusObject = (SDPStatus) status;
                if((statusObject.getInternalName() == null) || (statusObject.getInternalName().equals("")) ) {
                    continue;
                }
                if(statusObject.getInternalName().equalsIgnoreCase("Closed")) {
                    closedStatusid= String.valueOf(statusObject.getId());
                }
                else if(statusObject.getInternalName().equalsIgnoreCase("Open")) {
                    openStatusid= String.valueOf(statusObject.getId());
                }
                // Scanning stops as soon as both ids are non-empty.
                if((closedStatusid != null) && (!closedStatusid.equals("")) && (openStatusid != null) && (!openStatusid.equals("")) ) {
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException(e.getMessage(), 7020);
        }
        
        return statusList;
    }

    /**
     * Builds the base body {"operation":{"details":{}}}. The literal uses single quotes, which the
     * org.json parser accepts. For MSP the mandatory site and account are filled in. If parsing
     * ever fails, an empty object is returned, and callers reading "operation" from it would then
     * fail.
     */
    private JSONObject getDefaultJsonObject(String productName, String accountName, String siteName) {
        JSONObject object;
        try {
            object = new JSONObject("{'operation': {'details': {}}}");
            if (productName.equals("SDPMSPRESTAPI")) {//Mandatory account and site fields for the connection test from OpManager
                JSONObject toPut =  object.getJSONObject("operation").getJSONObject("details");
                toPut.put("site", siteName);
                toPut.put("account", accountName);
            }
            return object;
        }
        catch (Exception e) {  // This should never happen. If you see this exception at least once, then please modify the  constructor in the try block with needed values.
            e.printStackTrace();
        }
        return new JSONObject();

    }

    /**
     * Joins the server URL with the CI details path; server URL S and id 42 give
     * S/ViewCIDetails.do?ciId=42. A null or empty id gives "", and an error while building gives
     * the value built so far, which is "".
     */
    public String getAssetLinkForDevice(String assetid) {
        String url= "";
        try {
            TPISettings settings = service.getTpiSettings();
            if((assetid == null) || (assetid.equals("")) ) {
                return "";
            }
            url = settings.getServerURL() + "/ViewCIDetails.do?ciId=" + assetid;
        }
        catch (Exception e) {
           e.printStackTrace();
        }
        return url;
    }
    
    /**
     * Reads the server URL, key and product name from the current settings for either value of the
     * flag, and leaves the deletion to `SDPAPIUtil`.
     */
    public void deleteSDPRequest(Long woID,boolean flag) throws TPIException { 
        String serverUrl = "";
        String key = "";
        String proName = "";
        if(flag) {
            serverUrl = service.getTpiSettings().getServerURL();
            key = service.getTpiSettings().getApikey();
            proName = service.getTpiSettings().getProductName();
        }
        else {
            serverUrl = service.getTpiSettings().getServerURL();
            key = service.getTpiSettings().getApikey();
            proName = service.getTpiSettings().getProductName();
        }
        SDPAPIUtil.deleteSDPRequest(service,woID,serverUrl,key,proName);
    }
    
    /**
     * Returns null when the topology API is unavailable, the name is unknown, or the lookup
     * throws. Callers such as `updateMoNameasDisplayName` pass that null on unchecked.
     */
    public static ManagedObject getManagedObject(String objName) {
        ManagedObject obj = null;
        TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        try {                
            if(tApi == null) {
                return null;
            }
            obj = (ManagedObject)tApi.getByName(objName);
            if(obj == null) {
                return null;
            }
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    /**
     * True only when API.response.operation.result.statuscode is 200. A parse failure or missing
     * key is logged and reads as "not present"; only a `TPIException` from the service reaches the
     * caller.
     */
    public boolean isDevicePresent(String deviceName) throws TPIException{
        boolean isPresent=false;
        String response ="";
        try {                
            response = service.isCIPresent(deviceName, service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey());
            JSONObject object = new JSONObject(response);
            JSONObject newObject = object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result");
            int status = (int) newObject.get("statuscode");
            if(status == 200) {
                isPresent = true;
            }
        }
        catch(TPIException ex) {
            throw ex;
        }
        catch(JSONException jsonex) {
            service.getTpilogerr().log(Level.INFO,"Exception while parsing response for the device :"+deviceName+" Content "+response);
        }
        catch(Exception e) {
            service.getTpilogerr().log(Level.INFO,"Exception occurred while checking the device : "+deviceName);
        }
        return isPresent;
    }

    /**
     * Same check as `isDevicePresent`, for an asset record on an MSP server. Here each level is
     * tested with `has`, so a missing statuscode leaves 0 and gives false.
     */
    public boolean isDevicePresentInMSP(SDPAssetRecord asset) throws TPIException {
        boolean isPresent=false;
        String response ="";
        try {                
            response = service.isCIPresentInMSP(asset, service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey());
            JSONObject object = new JSONObject(response);
            if (object.has("API")) {
                if (object.getJSONObject("API").has("response")) {
                    if (object.getJSONObject("API").getJSONObject("response").has("operation")) {
                        if (object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").has("result")) {
                            JSONObject statusObject = object.getJSONObject("API").getJSONObject("response").getJSONObject("operation").getJSONObject("result");
                            int status = 0;
                            if(statusObject.has("statuscode")) {
                                status = (int) statusObject.get("statuscode");
                            }
                            if(status == 200) {
                                isPresent = true;
                            }
                        }
                    }
                }
            }
        }
        catch(TPIException ex) {
            throw ex;
        }
        catch(JSONException jsonex) {
            service.getTpilogerr().log(Level.INFO,"Exception while parsing response "+response);
        }
        catch(Exception e) {
            service.getTpilogerr().log(Level.INFO,"Exception occurred while checking the device : "+response);
        }
        return isPresent;
    }

    /**
     * Matches the property name ignoring case. The loop does not break, so with duplicate entries
     * the last one wins; with none it returns null. It needs configured settings.
     */
    public String getTpiProp(String propName) {
        String propValue = null;
        for (TPIProps prop : service.getTpiSettings().getTpiProps()) {
             if (prop.getProperty().equalsIgnoreCase(propName)) {
                  propValue = prop.getValue();
             }
        }
        return propValue;
   }

    /**
     * Only the REST product is tested, with empty account and site. A success still updates the
     * static version, status and user fields. A failure logs only the generic connection error
     * text.
     */
    public void checkConnection() {
        try {
            if(service.getTpiSettings().getProductName().equalsIgnoreCase("SDPRESTAPI")) {
                TPISettings settings = service.getTpiSettings();
                boolean canConnect=canConnectSDPfromOPM(settings.getServerURL(), settings.getApikey(), settings.getProductName(), "", "");
                if(canConnect) {
                    getService().getTpilogout().log(Level.INFO, "SDP Connection Successful ");
                }
            }
        }
        catch (TPIException e) {
            getService().getTpilogerr().log(Level.INFO, (String)TPIConstants.SDP_ERROR_CODES.get("connection_err"));
        }
    }
    
    /**
     * Raises, updates or closes a ticket for an alarm. The "source" device is resolved to its CI
     * id when it is known locally, so the ticket can link to the asset. The requester is the
     * "SDPUserName" server parameter if set, else the configured user. "Clear" closes the ticket
     * only when a work-order id is given, and always returns null. Other severities go to the MSP,
     * servlet or REST path. A `TPIException` is rethrown; other errors are printed and give null.
     */
    public JSONObject sendRequest(String sev,Properties postProps,Long woID,String bvName) throws Exception {
        String source="";
        try {
            if( (postProps.getProperty("source") != null) && (!postProps.getProperty("source").isEmpty()) ) {
                if(APIUtil.getInstance().getMO(postProps.getProperty("source")) != null) {
                    source= SDPDao.getAssetIDForDevice(String.valueOf(APIUtil.getInstance().getMO(postProps.getProperty("source")).getMoID()));
                }
            }
            SDPRequest reqModel = new SDPRequest(woID,postProps.getProperty("title"),postProps.getProperty("ticketCategory"),postProps.getProperty("ticketSubcategory"),postProps.getProperty("ticketItem"),postProps.getProperty("ticketTechnician"),postProps.getProperty("ticketGroup"),postProps.getProperty("ticketPriority"),postProps.getProperty("ticketDescription"),NmsUtil.getParameter("SDPUserName")==null?service.getTpiSettings().getUserName():NmsUtil.getParameter("SDPUserName"),postProps.getProperty("entity"),postProps.getProperty("createTime"),source,bvName);

            if(sev.equals("Clear")) {
                if(woID != null)  { 
                    // The "ReopenTicket" prop is passed along so the close logic in `SDPAPIUtil`
                    // can take it into account.
                    String reopenFlag = getTpiProp("ReopenTicket");
                    SDPAPIUtil.docloseRequest(reqModel, woID, reopenFlag);
                }
                return null;
            }
            else {
                if(service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI")) {
                    reqModel.setSiteName(getTpiProp("mspSiteName"));
                    reqModel.setAccountName(getTpiProp("mspAccountName"));
                    SDPRequest retObj = processMSPTicket(reqModel);

                    if(retObj.getwoId() != null) {
                        getService().getTpilogout().log(Level.INFO,"SDP-MSP::  Ticket raised in SDP-MSP "+ retObj.getwoId());
                        return retObj.toJSONObject();
                    }
                    else {
                        getService().getTpilogerr().log( Level.INFO,"SDP-MSP :: Request failed to log !");
                        return null;
                    }
                }
                else if(service.getTpiSettings().getProductName().equalsIgnoreCase("SDPSERVLETAPI")){
                    SDPAPIUtil.processTicket(reqModel);
                }
                else {//SDPRestAPI here

                    
                    // The stored version prop picks the format. Anything other than "v1/v2",
                    // including an empty prop, goes to the V3 path.
                    if(getSdpRestAPIVersion().equalsIgnoreCase("v1/v2")) {
                        SDPRequest retObj = sendV1Request(reqModel);
                        if( (retObj != null) && retObj.getwoId() !=0  ) {
                            return retObj.toJSONObject();
                        }
                    }                              
                    else {
                        SDPV3Request req = new SDPV3Request(woID == null?0:woID, 
                                postProps.getProperty("title"), 
                                postProps.getProperty("ticketCategory"), 
                                postProps.getProperty("ticketSubcategory"),
                                postProps.getProperty("ticketItem"), 
                                postProps.getProperty("ticketTechnician"), 
                                postProps.getProperty("ticketGroup"),
                                postProps.getProperty("ticketPriority"), 
                                postProps.getProperty("ticketDescription"), 
                                NmsUtil.getParameter("SDPUserName")==null?service.getTpiSettings().getUserName():NmsUtil.getParameter("SDPUserName"),
                                postProps.getProperty("entity"),
                                postProps.getProperty("createTime"),
                                source,bvName,getRequestCallBackURL(postProps));

                        // New V3 requests are created with the status id found by the last
                        // connection test, so that test must have run.
                        req.setStatus(openStatusid);
                        SDPV3Request retObj = sendV3Request(req);
                        if (retObj.getWoId()!=0){
                            return retObj.toJSONObject();
                        }                         
                    }
                }
            }
        }
        catch(TPIException e) {
            e.printStackTrace();
            throw e;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Creates or updates a V3 ticket and logs the new id when it is non-zero. A `TPIException` is
     * rethrown with error code 7020, which loses the original code. Error 5404 never arrives here,
     * because `processV3Ticket` turns it into a UI alert.
     */
    public SDPV3Request sendV3Request(SDPV3Request req) throws TPIException {
        SDPV3Request retObj=null;
        try {
            retObj =processV3Ticket(req); 
            if ( retObj.getWoId() !=0  ) {
                getService().getTpilogout().log( Level.INFO,"SDP ::  Ticket raised using RestAPI(V3):  "+ retObj.getWoId());
            }
        }
        catch(TPIException e) {
            getService().getTpilogerr().log(Level.INFO,"SDP :: Request failed to log in RestAPI(V3) ! INPUT "+req.toJSONObject());
            throw new TPIException(e.getMessage(),7020);
        }
        return retObj;
    }
    
    /**
     * v1/v2 counterpart of `sendV3Request`, with the same logging and the same re-coding of errors
     * to 7020.
     */
    public SDPRequest sendV1Request(SDPRequest req) throws TPIException {
        SDPRequest retObj=null;
        try {
            retObj = processTicket(req);
             if( (retObj != null) && retObj.getwoId() !=0  ) {
                 getService().getTpilogout().log(Level.INFO,"SDP :: Ticket raised using RestAPI(V1):  "+ retObj.getwoId());
             }
         }
        catch(TPIException ee) {
            getService().getTpilogerr().log(Level.INFO,"SDP :: Request failed to log in RestAPI(V1) ! "+req.toJSONObject());
            throw new TPIException(ee.getMessage(),7020);
        }
        return retObj;
    }

    /**
     * For an existing, closed ticket with reopening on, it reopens and adds the description as a
     * note. With reopening off, it creates a new ticket and records its entity and time. For an
     * existing, open ticket it adds a note. Anything else creates a new ticket. Only the create
     * paths fill the returned object; the others return an empty `SDPRequest`. Error code 5404
     * raises a UI alert and returns that object; other `TPIException`s are rethrown, and any other
     * error becomes "connection_err".
     */
    public SDPRequest processTicket(SDPRequest reqModel) throws TPIException {
        SDPRequest retObj  = new SDPRequest();
        try {
            Long woID = reqModel.getwoId();
            if((woID != null) && (service.isrequestPresent(woID))) {
                if(service.checkrequestClosed(reqModel).getisClosed()) {
                    if(Boolean.valueOf(getTpiProp("ReopenTicket"))){
                        service.reopenTicket( reqModel, reqModel.getwoId());
                        SDPNotes notes = new SDPNotes();
                        notes.setWoID(Long.toString(reqModel.getwoId()));
                        notes.setNotesText(reqModel.getDescription());
                        service.updateRequest(notes);
                    }
                    else {
                        retObj = service.addRequest(reqModel);
                        if(reqModel.getEntity() != null && reqModel.getTime() != null) {
                            SDPDao.addReqDetailstoDB(retObj.getwoId(),reqModel.getEntity(),reqModel.getTime());
                        }
                    }
                }
                else {
                    SDPNotes notes = new SDPNotes();
                    notes.setWoID(Long.toString(reqModel.getwoId()));
                    notes.setNotesText(reqModel.getDescription());
                    service.updateRequest(notes);
                }
            }
            else {
                retObj = service.addRequest(reqModel);
                if(reqModel.getEntity() != null && reqModel.getTime() != null) {
                    SDPDao.addReqDetailstoDB(retObj.getwoId(),reqModel.getEntity(),reqModel.getTime());
                }
            }
            isSDPConnected=true;
        }
        catch(TPIException ex) {
            // Error code 5404 is not thrown to the caller; the handler is marked disconnected and
            // an alert is shown.
            if(ex.getErrorCode().intValue() == 5404) {
                 sendSDPUIAlert();
            }else{
            	throw ex;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
        }
        return retObj;
    }
    
    /**
     * MSP counterpart of `processTicket`. A zero work-order id also counts as "no ticket yet".
     * Reopening clears the requester and sets the status name "Open". Reopening is read with
     * `getTPIPropValueWithKey` rather than `getTpiProp`. Errors are handled as in `processTicket`.
     */
    public SDPRequest processMSPTicket(SDPRequest reqModel) throws Exception {
        SDPRequest retObj  = new SDPRequest();
        try {
            Long woID = reqModel.getwoId();
            
            if(woID != null && woID != 0l && service.isMSPRequestPresent(reqModel)) {
                if(service.checkMSPrequestClosed(reqModel).getisClosed()) {
                    if(Boolean.parseBoolean(service.getTpiSettings().getTPIPropValueWithKey("ReopenTicket"))){
                        reqModel.setRequester(null);
                        reqModel.setStatus("Open");
                        service.reopenMSPTicket( reqModel, reqModel.getwoId());
                        SDPNotes notes = new SDPNotes();
                        notes.setWoID(Long.toString(reqModel.getwoId()));
                        notes.setNotesText(reqModel.getDescription());
                        service.updateMSPRequest(notes);
                    }
                    else {
                        retObj = service.addMSPRequest(reqModel);
                        if(reqModel.getEntity() != null && reqModel.getTime() != null) {
                            SDPDao.addReqDetailstoDB(retObj.getwoId(),reqModel.getEntity(),reqModel.getTime());
                        }
                    }
                }
                else {
                    SDPNotes notes = new SDPNotes();
                    notes.setWoID(Long.toString(reqModel.getwoId()));
                    notes.setNotesText(reqModel.getDescription());
                    service.updateMSPRequest(notes);
                }
            }
            else {
                retObj = service.addMSPRequest(reqModel);
                if(reqModel.getEntity() != null && reqModel.getTime() != null) {
                    SDPDao.addReqDetailstoDB(retObj.getwoId(),reqModel.getEntity(),reqModel.getTime());
                }
            }
            isSDPConnected=true;
        }
        catch(TPIException ex) {
            if(ex.getErrorCode().intValue() == 5404) {
                 sendSDPUIAlert();
            }else{
            	throw ex;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
        }
        return retObj;
    }

    /**
     * V3 counterpart of `processTicket`. The server version comes from the stored "SDPVersion"
     * prop (0 when absent) and is passed to the note update. Whether a ticket is closed is judged
     * against `closedStatusid`. A reopen sends a fresh request carrying only the requester,
     * subject and `openStatusid`.
     */
    public SDPV3Request processV3Ticket(SDPV3Request reqModel) throws TPIException {
        SDPV3Request retObj  = new SDPV3Request();
         try {
            Long woID = reqModel.getWoId();
            Long sdpversion=0l;
            if(getTpiProp("SDPVersion") != null) {
                sdpversion = Long.valueOf(getTpiProp("SDPVersion"));
            }

            // Zero means no earlier ticket; `sendRequest` maps a null id to 0 before building the
            // request.
            if((woID != 0l) && (service.isV3requestPresent(woID))) {
                if(service.checkV3requestClosed(reqModel,closedStatusid).getisClosed()) {
                    if(Boolean.valueOf(getTpiProp("ReopenTicket"))){
                        SDPV3Request request = new SDPV3Request();
                        request.setRequester(NmsUtil.getParameter("SDPUserName")==null?service.getTpiSettings().getUserName():NmsUtil.getParameter("SDPUserName"));
                        request.setSubject(reqModel.getSubject());
                        request.setStatus(openStatusid);
                        service.reopenV3Ticket( request, reqModel.getWoId());
                        SDPV3Notes notes = new SDPV3Notes(reqModel.getDescription());
                        service.updateV3Request(notes,woID,sdpversion);
                    }
                    else {
                        retObj = service.addV3Request(reqModel);
                        if(reqModel.getEntity() != null && reqModel.getTime() != null) {
                            SDPDao.addReqDetailstoDB(retObj.getWoId(),reqModel.getEntity(),reqModel.getTime());
                        }
                    }
                }
                else {
                    SDPV3Notes notes = new SDPV3Notes(reqModel.getDescription());
                    service.updateV3Request(notes,woID,sdpversion);
                }
            }
            else {
                retObj = service.addV3Request(reqModel);
                if(reqModel.getEntity() != null && reqModel.getTime() != null) {
                    SDPDao.addReqDetailstoDB(retObj.getWoId(),reqModel.getEntity(),reqModel.getTime());
                }
            }
            isSDPConnected=true;
        }
        catch(TPIException ex) {
            if(ex.getErrorCode().intValue() == 5404) {
                 sendSDPUIAlert();
            }else{
            	throw ex;
            }
         }
        catch(Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
        }
        return retObj;
    }
    
    /**
     * Fetches the stored callback key for the REST product. When none is returned, it asks again
     * with a third argument of true.
     */
    private static String getRequestCallBackApiKey() throws Exception{
        String apiKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("SDPRESTAPI", "request_callback_key");
        if(apiKey == null) {
            apiKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("SDPRESTAPI", "request_callback_key", true);
        }
        return apiKey;
    }

    public String getRequestCallBackURL(Properties props) throws Exception {
        String hostName = InetAddress.getLocalHost().getCanonicalHostName();
        String protocol = "";
        String port= "";
        HashMap portdetails = NmsUtil.getWebServerPortDetails();
        if(portdetails.containsKey("HTTPS_PORT")){
            port = (String)portdetails.get("HTTPS_PORT");
            protocol = "https://";
        }
        else {
            port = (String) portdetails.get("HTTP_PORT");
            protocol = "http://";
        }
       return new String(protocol+hostName+":"+port+"/servlets/TPIActionServlet"+"?entity="+props.getProperty("entity")+"&apiKey="+getRequestCallBackApiKey()+"&action=clear&source="+props.getProperty("source")+"&productName="+"SDPRESTAPI");
   }

   /**
    * Always creates a new ticket, with work-order id 0, no asset source and no bound-value name.
    * Unlike `processTicket`, it stores no entity/time record for later updates. The MSP, servlet
    * or REST format is chosen the same way as in `sendRequest`.
    */
   public void addNFARequest(Properties postProps) throws Exception{
     SDPRequest reqModel = new SDPRequest(0l,postProps.getProperty("title"),postProps.getProperty("ticketCategory"),postProps.getProperty("ticketSubcategory"),postProps.getProperty("ticketItem"),postProps.getProperty("ticketTechnician"),postProps.getProperty("ticketGroup"),postProps.getProperty("ticketPriority"),postProps.getProperty("ticketDescription"),NmsUtil.getParameter("SDPUserName")==null?service.getTpiSettings().getUserName():NmsUtil.getParameter("SDPUserName"),postProps.getProperty("entity"),postProps.getProperty("createTime"),null,"");
        if(service.getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI")) {
            reqModel.setSiteName(getTpiProp("mspSiteName"));
            reqModel.setAccountName(getTpiProp("mspAccountName"));
            SDPRequest retObj = service.addMSPRequest(reqModel);

            if(retObj.getwoId() != null) {
                getService().getTpilogout().log(Level.INFO,"NFA-SDP-MSP::  Ticket raised in SDP-MSP "+ retObj.getwoId());
            }
            else {
                getService().getTpilogerr().log(Level.INFO,"NFA-SDP-MSP :: Request failed to log !");
            }
        }
        else if(service.getTpiSettings().getProductName().equalsIgnoreCase("SDPSERVLETAPI")){
             SDPAPIUtil.processTicket( reqModel);                 
        }
        else {//SDPRestAPI here
            if(getSdpRestAPIVersion().equalsIgnoreCase("v1/v2")) {
                SDPRequest retObj = service.addRequest(reqModel);
                if(retObj.getwoId() != null) {
                    getService().getTpilogout().log(Level.INFO,"NFA-SDP::  Ticket raised in SDP V1 restApi "+ retObj.getwoId());
                }
                else {
                    getService().getTpilogerr().log(Level.INFO,"NFA-SDP :: Request failed to log !");
                }
            }
            else {
                SDPV3Request request =new SDPV3Request(0l, 
                        postProps.getProperty("title"), 
                        postProps.getProperty("ticketCategory"), 
                        postProps.getProperty("ticketSubcategory"),
                        postProps.getProperty("ticketItem"), 
                        postProps.getProperty("ticketTechnician"), 
                        postProps.getProperty("ticketGroup"),
                        postProps.getProperty("ticketPriority"),
                        postProps.getProperty("ticketDescription"), 
                        NmsUtil.getParameter("SDPUserName")==null?service.getTpiSettings().getUserName():NmsUtil.getParameter("SDPUserName"),
                        postProps.getProperty("entity"), 
                        postProps.getProperty("createTime"),
                        "",
                        "",
                        "");
                request.setStatus(openStatusid);
                SDPV3Request retObj = service.addV3Request(request);
                if(retObj.getWoId() != null) {
                    getService().getTpilogout().log(Level.INFO,"NFA-SDP::  Ticket raised in SDP V3 restApi "+ retObj.getWoId());
                }
                else {
                    getService().getTpilogerr().log(Level.INFO,"NFA-SDP :: Request failed to log !");
                }
            }
         }
    }
    /**
     * Builds the values the settings page shows. Products other than the two REST ones get fixed
     * placeholders with the plugin marked Disabled; this includes having no settings at all, since
     * the product name is then "". REST products get protocol, host and port split from the server
     * URL, then the stored props. Every stored prop must have a non-null value, since `Properties`
     * rejects nulls and the catch turns that into "serverdetails_fetch_fail".
     */
    public Properties getHelpDeskServerSettings() throws TPIException {
        Properties prop = new Properties();
        TPISettings tpiSettings = service.getTpiSettings();
        List<TPIProps> propsList = new ArrayList<>();
        String proName = new String();
        String serverUrl = new String();
        
        if(service.getTpiSettings() != null){
            tpiSettings =  service.getTpiSettings();
            propsList = service.getTpiSettings().getTpiProps();
            proName = service.getTpiSettings().getProductName();
            serverUrl= service.getTpiSettings().getServerURL();
        }
        
        try {
            if( (!(proName.equals("SDPRESTAPI"))) && (!(proName.equals("SDPMSPRESTAPI")))) {
                prop.setProperty("protocol", "http");
                prop.setProperty("host", "");
                prop.setProperty("port", "");
                prop.setProperty("techKey", "");
                prop.setProperty("consentStatus", "false");
                prop.setProperty("productName", proName);
                prop.setProperty("ServiceDeskPlugin", "Disabled");
                prop.setProperty("isConnected", "true");
                prop.setProperty("showPrerequisite", "true");
            }
            else { //if the selected SDP product
                URL url = new URL(serverUrl);
                prop.setProperty("protocol", url.getProtocol());
                prop.setProperty("host", url.getHost());
                // `URL.getPort` returns -1 when the server URL has no explicit port, so "-1" is
                // shown in that case.
                prop.setProperty("port", String.valueOf(url.getPort()));
                prop.setProperty("consentStatus", String.valueOf(service.getTpiSettings().getConsentStatus()));
                prop.setProperty("productName", proName);
                prop.setProperty("oldbuild", "false");
                prop.setProperty("ServiceDeskPlugin", "Enabled");
                if(isSDPConnected) {
                    prop.setProperty("isConnected","true");                
                }
                else {
                    prop.setProperty("isConnected","false");
                }
                prop.setProperty("showPrerequisite", "false");
                if(proName.equals("SDPMSPRESTAPI") && SDPConstants.showSDPMSPConfigAlert) {
                    prop.setProperty("showPrerequisite", "true");
                }
                Properties tpiPropsProp =new Properties();
                for(TPIProps iter:propsList) {
                    tpiPropsProp.setProperty(iter.getProperty(), iter.getValue());
                }
                //Default entries for futureSync and deleteCIAuto when they are not in the props.
                if(tpiSettings.getTPIPropWithKey("AutoSync") != null) {                
                    // Fills in futureSync and deleteCIAuto only when they are absent. With
                    // AutoSync "true", futureSync defaults to true; with AutoSync "false", it
                    // defaults to false; deleteCIAuto defaults to false either way.
                    if((tpiSettings.getTPIPropWithKey("AutoSync").getValue().equalsIgnoreCase("true"))) {
                        if(tpiPropsProp.getProperty("futureSync") == null) {
                            tpiPropsProp.setProperty("futureSync", "true");
                        }
                        if(tpiPropsProp.getProperty("deleteCIAuto") == null) {
                            tpiPropsProp.setProperty("deleteCIAuto","false");
                        }
                    }
                    else if(tpiSettings.getTPIPropWithKey("AutoSync").getValue().equalsIgnoreCase("false")) {
                        if(tpiPropsProp.getProperty("futureSync") == null) {
                            tpiPropsProp.setProperty("futureSync","false");
                        }
                        if(tpiPropsProp.getProperty("deleteCIAuto") == null) {
                            tpiPropsProp.setProperty("deleteCIAuto","false");
                        }
                    }
                }
                prop.putAll(tpiPropsProp);
                // Only an MSP central build adds customers, probes, accounts, sites and their
                // mappings.
                if((getService().getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) && NmsUtil.isMSPCentral) {
                    prop.put("userName", service.getTpiSettings().getUserName());
                    prop.put("OPMCustomerData", getCustomerAndProbesJSON());
                    try {
                        prop.put("SDPMSPAccountData", getMSPAccountsAndSitesJSON(getService().getTpiSettings().getServerURL(), getService().getTpiSettings().getApikey()));
                    }
                    catch (TPIException e) {
                        e.printStackTrace();
                        prop.put("SDPMSPAccountData",new JSONArray());
                        prop.put("errMsg", e.getMessage()+". "+(String)TPIConstants.SDP_MSP_ERROR_CODES.get("accountsite_fetchfail_checkconnection"));
                    }
                    prop.put("customerAccountMapping", getCustomerAccountData());
                }
            }
            return prop;
        } 
        catch (Exception e) {
            e.printStackTrace();
        throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("serverdetails_fetch_fail")+". "+e.getMessage(), 7020);
        }
    }

    /**
     * Builds a form-encoded POST to the server URL plus the servlet name, carrying the operation
     * and the configured user name and password. With the "AuthType" prop set to "adAuth", a
     * logonDomainName of AD_AUTH is also sent. When settings are null the builder throws inside
     * the try and null is returned.
     */
    public PostMethod getCustomPostMethod(String operation,String servletName) {
        PostMethod method = null;
        boolean isAdAuth=false;
        TPISettings settings = service.getTpiSettings();
        if(settings != null)
        {
            List<TPIProps> list= settings.getTpiProps();
            for(TPIProps iter:list)
            {
                if(iter.getProperty().equals("AuthType") && String.valueOf(iter.getValue()).equals("adAuth")) {
                    isAdAuth=true;
                }
            }
        }
        try {
            String api = settings.getServerURL()+servletName;
            method = new PostMethod(api);
            method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            method.addParameter("operation", operation);
            // `getUserDomainName` returns "" rather than null when no domain is found, so
            // DOMAIN_NAME is always sent, possibly empty.
            String domainName = getUserDomainName(settings.getUserName());
            if(domainName != null)
            {
                method.addParameter("DOMAIN_NAME", domainName);
                if(isAdAuth)
                    method.addParameter("logonDomainName","AD_AUTH");
            }
            method.addParameter("username", settings.getUserName());
            method.addParameter("password", settings.getPassword());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return method;
    }
    /**
     * A domain stored as the literal text "NULL" counts as none and gives "". A lookup failure is
     * printed and also gives "".
     */
    private static String getUserDomainName(String username)
    { 
        String domainName = new String();
        try {
            Properties prop = OpManagerUtil.getInstance().getUserDetails(username);
            if(!(prop.getProperty("domainName").equals("NULL"))) {
                domainName = prop.getProperty("domainName");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }
    /**
     * Reloads the ticket-field cache. The REST product first rechecks the server version unless
     * the V3 admin flag is already set, because that flag picks which lookup calls the getters
     * use. Categories, priorities and groups are always loaded. Subcategories, items and
     * technicians are loaded only when `isFirstTime` is true.
     */
    public void refreshTicketFields(boolean isFirstTime) throws TPIException {
        try {
        	// Clearing first means old lookups are gone even if the reload below fails part-way.
        	cacheMap.clear();
            if (service.getTpiSettings() != null) {
                if(service.getTpiSettings().getProductName().equals("SDPRESTAPI")) {
                    if(!SDPConstants.isSDPAdminApiV3) {
                        checkSDPVersion(service.getTpiSettings().getServerURL(),service.getTpiSettings().getApikey());
                    }
                }
            }
            cacheMap.put("CATEGORY",getCategoryList());
            cacheMap.put("PRIORITY",getPriorityList());
            cacheMap.put("GROUP",getgrpTechList());
            if(isFirstTime) {
            	refreshAdditionalFields();
            }
        }
        catch(TPIException ex) {
            throw ex;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Walks the cached categories and groups to fill the deeper keys. For example, category ID 5
     * with subcategory 12 gives "SUBCATEGORY_5" and "ITEM_12", and group 3 gives "TECHNICIAN_3".
     * It needs CATEGORY and GROUP already cached. The first failure stops the walk and is printed,
     * keeping the entries already added.
     */
    public void refreshAdditionalFields() throws TPIException {
    	try {
    		for (int i = 0; i < cacheMap.get("CATEGORY").length(); i++) {
				JSONObject catObj = cacheMap.get("CATEGORY").getJSONObject(i);
				JSONArray subcatArray = getSubCategory(String.valueOf(catObj.getInt("ID")));
				cacheMap.put("SUBCATEGORY_"+String.valueOf(catObj.getInt("ID")), subcatArray);
				for (int j = 0; j < subcatArray.length(); j++) {
					JSONObject subcatObj = subcatArray.getJSONObject(j);
					cacheMap.put("ITEM_"+String.valueOf(subcatObj.getInt("ID")), getItem(String.valueOf(subcatObj.getInt("ID"))));
				}
			}
			for (int k = 0; k < cacheMap.get("GROUP").length(); k++) {
				JSONObject groupObj = cacheMap.get("GROUP").getJSONObject(k);
				JSONArray newArray = getTechnician(String.valueOf(groupObj.getLong("GROUPID")));
				// Groups without technicians get no key, so readers must handle a missing
				// TECHNICIAN_ entry.
				if(newArray.length() != 0)
					cacheMap.put("TECHNICIAN_"+String.valueOf(groupObj.getLong("GROUPID")), newArray);
			}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The V3 admin call is used only for the REST product once the V3 flag is set; every other
     * case goes through `SDPAPIUtil`. The same choice is repeated in the priority, subcategory and
     * item getters.
     */
    public JSONArray getCategoryList() throws TPIException {
            JSONArray responseArray;
            try {
                if(service.getTpiSettings().getProductName().equals("SDPRESTAPI") && SDPConstants.isSDPAdminApiV3) {
                    responseArray = service.getAllCategoriesV3().toJSONArray();
                }
                else {
                    responseArray = SDPAPIUtil.getCategoryList(service);
                }
                return responseArray;
            }
            catch (TPIException ex) {
                throw ex;
            }
    }
    
    public JSONArray getPriorityList() throws TPIException {
            JSONArray responseArray;
            try {
                if(service.getTpiSettings().getProductName().equals("SDPRESTAPI") && SDPConstants.isSDPAdminApiV3) {
                    responseArray = service.getAllPriorityV3().toJSONArray();
                }
                else {
                    responseArray = SDPAPIUtil.getPriorityList(service);
                }
                return responseArray;
            }
            catch (TPIException ex) {
                throw ex;
            }
    }

    /**
     * Groups with their technicians always come from `SDPAPIUtil`, whatever the version flags say.
     */
    public JSONArray getgrpTechList() throws TPIException {
            JSONArray responseArray = new JSONArray();
            try{
                    responseArray = SDPAPIUtil.getgrpTechList(service);
                    return responseArray;
            }
            catch (TPIException ex) {
                throw ex;
            }
    }

    public JSONArray getSubCategory(String categoryID) throws TPIException {
            JSONArray responseArray;
            try  {
                if(service.getTpiSettings().getProductName().equals("SDPRESTAPI") && SDPConstants.isSDPAdminApiV3) {
                    responseArray = service.getAllSubcategoriesV3(categoryID).toJSONArray();
                }
                else {
                    responseArray = SDPAPIUtil.getSubCategory(service,categoryID);
                }
                return responseArray;
            }
            catch(TPIException ex) {
                throw ex;
            }
    }

    public JSONArray getItem(String subCategoryID) throws TPIException {
            JSONArray responseArray;
            try  {
                if(service.getTpiSettings().getProductName().equals("SDPRESTAPI") && SDPConstants.isSDPAdminApiV3) {
                    responseArray = service.getAllItemsV3(subCategoryID).toJSONArray();
                }
                else {
                    responseArray = SDPAPIUtil.getItem(service,subCategoryID);
                }
                return responseArray;
            }
            catch (TPIException ex) {
                throw ex;
            }
    }

    /**
     * MSP uses the V3 technician call on newer servers and `SDPAPIUtil` otherwise. For REST, the
     * static version picks the call. A null from v1/v2 switches the static version to "V3" and
     * tries again. A null from V3 switches it back to "v1/v2" and throws, so the next call tries
     * v1/v2.
     */
    public JSONArray getTechnician(String groupid) throws TPIException {
        JSONArray responseArray =new JSONArray();
        try {
        	if(getInstance().getService().getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) {
                if(SDPConstants.isLatestSDPMSP) {
                	responseArray = getTechniciansArray(groupid);
                }
                else {
                    responseArray = SDPAPIUtil.getTechnician(service,groupid);
                }
			}
        	else {
        		if(sdpRestAPIVersion.equalsIgnoreCase("v1/v2")) {
        			responseArray =SDPAPIUtil.getTechnician(service,groupid);
					if(responseArray == null)
					{
						tpilogerr.log(Level.INFO,"SDP :: Failed to fetch SDP Technician using REST API version"+sdpRestAPIVersion);
						sdpRestAPIVersion = "V3";
						responseArray = getTechnician(groupid);
					}
					else {
						tpilogout.log(Level.INFO,"SDP :: SDP Technician fetched using REST API version"+sdpRestAPIVersion);
					}	
				}
				else if(sdpRestAPIVersion.equalsIgnoreCase("V3"))
				{
					responseArray = getTechniciansArray(groupid);	
					if(responseArray == null)
					{
						tpilogerr.log(Level.INFO,"SDP :: Failed to fetch SDP Technician using "+sdpRestAPIVersion);
						sdpRestAPIVersion = "v1/v2";
						throw new TPIException("SDP::",7020);
					}
					else {
						tpilogout.log(Level.INFO,"SDP :: SDP Technician fetched using REST API version"+sdpRestAPIVersion);
					}
				}
        	}
        	return responseArray;
        }
        catch (TPIException ex) {
        	// When the message equals the "unexpected_error" text, the version is switched to "V3"
        	// and the lookup runs again. The original exception is still rethrown afterwards, so
        	// the caller always sees the failure while the static version stays at V3.
        	if(ex.getMessage().equalsIgnoreCase((String)TPIConstants.TPI_ERROR_CODES.get("unexpected_error")))
        	{
        		tpilogerr.log(Level.INFO,"SDP :: Failed to fetch SDP Technician using REST API version"+sdpRestAPIVersion);
				sdpRestAPIVersion = "V3";
				getTechnician(groupid);
        	}
            throw ex;
        }
    }
    public JSONArray getTechniciansArray(String groupId) throws TPIException {
        return (service.getAllTechniciansV3(groupId).toJSONArray());
    }
    
    /**
     * MSP responses hold the id under lowercase details.workorderid, while the other formats use
     * Details.WORKORDERID. A missing key gives null.
     */
    public String getWorkOrder(JSONObject obj) {
        try {
            if("SDPMSPRESTAPI".equals(service.getTpiSettings().getProductName())) {
                return obj.getJSONObject("details").get("workorderid").toString();
            }
            return obj.getJSONObject("Details").get("WORKORDERID").toString();
        }
        
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Gives "" for a null or empty id and when the lookup throws, so callers can append it without
     * a null check.
     */
    public static String getAssetIDForDevice(String moid)
    {
        if(moid == null || "".equals(moid))
            return "";
        try {
            return SDPDao.getAssetIDForDevice(moid);
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
        return "";
    }
    
    public JSONArray getCustomerAndProbesJSON() throws TPIException {
        List<OPMMSPCustomer> customersList = getCustomersAndProbes();
        JSONArray outputArray = new JSONArray();
        for (OPMMSPCustomer customer : customersList) {
            outputArray.put(customer.toJSONObject());
        }
        return outputArray;
    }
    
    /**
     * Converts each account, including the site list attached by `getMSPAccountsAndSites`, to JSON
     * in server order.
     */
    public JSONArray getMSPAccountsAndSitesJSON(String url, String apiKey) throws TPIException {
        TPIModelList<SDPMSPAccount> accounts = getMSPAccountsAndSites(url, apiKey);
        JSONArray array = new JSONArray();
        for(TPIModelInterface account : accounts) {
            array.put(account.toJSONObject());
        }
        return array;
    }
    
    /**
     * Gives an empty list without contacting the server when the URL or key is missing or empty.
     * Otherwise every account is listed and then filled with its sites, at one extra call per
     * account.
     */
    public TPIModelList<SDPMSPAccount> getMSPAccountsAndSites(String url, String apiKey) throws TPIException {
       TPIModelList<SDPMSPAccount> accounts = new TPIModelList<>();
            if (url != null && !url.equals("") && apiKey != null && !apiKey.equals("")) {
                try {
                    accounts = getService().getMSPAccounts(url, apiKey);
                    for(TPIModelInterface accountObj : accounts) {
                        SDPMSPAccount account = (SDPMSPAccount) accountObj;
                        account.setSiteList(getService().getMSPSites(url, apiKey, account.getAccountName()));
                    }
                } 
                catch (TPIException ex) 
                {                
                    ex.printStackTrace();
                    // The technician-key authentication failure message is re-thrown with error
                    // code 4003, so callers can tell a bad key from other errors. Other
                    // non-`TPIException` failures become error code 5000.
                    if ( (ex.getMessage() != null) && ex.getMessage().contains("API key received is not associated to any technician. Authentication failed.")) {
                        throw new TPIException(ex.getMessage(), 4003);
                    }
                    else {
                        throw ex;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES.get("accountsite_fetch_failure") +" ."+ e.getMessage(), 5000);
                }
            }
            return accounts;
    }

    public JSONArray getMappedCustomerAndProbe() throws TPIException {
        JSONArray array = new JSONArray();
        try {
            List<OPMMSPCustomer> customers = SDPMSPDao.getInstance().getMappedCustomerAndProbe();
            for(OPMMSPCustomer customer : customers) {
                array.put(customer.toJSONObject());
            }
            return array;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES.get("cutomermap_fetch_failed"), 7020);
        }
    }
    
    /**
     * The source rows hold one customer-probe pair each, and are grouped by customer id in the
     * order customers first appear. For example, rows (1,A,probe 10), (2,B,probe 11) and
     * (1,A,probe 12) give A with probes 10 and 12, then B with probe 11. Null rows are skipped. A
     * non-numeric id fails the whole call as "customerprobe_fetch_failure".
     */
    public List<OPMMSPCustomer> getCustomersAndProbes() throws TPIException {
        List<OPMMSPCustomer> customersList = new ArrayList<>();
        Map<Long, OPMMSPCustomer> customerMap = new HashMap<>();
        try {
            List<Properties> customers = CustomerHandler.getInstance().getAllCustomersAndProbes();
            OPMMSPProbe probeObject;
            for (Properties customer : customers) {
                if (customer != null) {
                    long customerId = Long.parseLong(customer.getProperty("customerId"));
                    OPMMSPCustomer customerObject;
                    if (!customerMap.containsKey(customerId)) {
                        customerObject = new OPMMSPCustomer();
                        customerObject.setCustomerId(customerId);
                        customerObject.setCustomerName(customer.getProperty("customerName"));
                        customersList.add(customerObject);
                        customerMap.put(customerId, customerObject);
                    }
                    else {
                        customerObject = customerMap.get(customerId);
                    }
                    if (customerObject != null) {
                        probeObject = new OPMMSPProbe();
                        probeObject.setSiteId(Long.parseLong(customer.getProperty("probeId")));
                        probeObject.setSiteName(customer.getProperty("probeName"));
                        // A new customer object has no site list yet, so one is created before the
                        // first probe is added.
                        if(customerObject.getSites() == null) {
                            List<OPMMSPProbe> newProbeobject = new ArrayList<>();
                            customerObject.setSites(newProbeobject);
                        }
                        customerObject.getSites().add(probeObject);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES.get("customerprobe_fetch_failure") +" . "+e.getMessage(), 7020);
        }
        return customersList;
    }

    public JSONArray getCustomerAccountData() throws TPIException{
        JSONArray array = new JSONArray();
        try {
            List<OPMMSPSDPMSPMapping> mappingList =  SDPMSPDao.getInstance().getCustomerMappingsFromDB();
            for(OPMMSPSDPMSPMapping mapping : mappingList) {
                array.put(mapping.toJSONObject());
            }
            return array;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES.get("mapping_fetch_failure")+". "+e.getMessage(), 7020);
        }
        
    }
 
    /**
     * Stores the MSP server version in the static `sdpVersion`, which `validateSDPMSPVersion`
     * reads afterwards. The technician-key authentication failure becomes error code 4003.
     */
    public String getSDPMSPVersion(String serverUrl, String apiKey) throws TPIException {
        try {
            sdpVersion = service.getSDPMSPVersion(serverUrl, apiKey);
         }
        catch (TPIException e) {
            e.printStackTrace();
            if( (e.getMessage() != null) && e.getMessage().contains("API key received is not associated to any technician. Authentication failed.")) {
                throw new TPIException(e.getMessage(), 4003);
            }
            else {
                throw e; 
            }
        }
        return sdpVersion;
    }

    /**
     * Needs `sdpVersion` set first, usually through `getSDPMSPVersion`. The config alert is reset,
     * then a version of 10600 or more marks the server as a newer MSP server. The alert is turned
     * on when that server does not list this application as configured. `isLatestSDPMSP` is only
     * ever set to true here.
     */
    public void validateSDPMSPVersion(String serverUrl, String technicianKey) throws TPIException {
        SDPConstants.showSDPMSPConfigAlert = false;
        
        if((sdpVersion!=null) && (!sdpVersion.equals("")) && Long.parseLong(sdpVersion)>= 10600L) {
            SDPConstants.isLatestSDPMSP = true;
            if(!isOpManagerConfiguredInSDP(serverUrl, technicianKey)) {
               SDPConstants.showSDPMSPConfigAlert = true;
            }
        }
    }
    
    /**
     * Reads the version fresh instead of using the static field. For example, "10600" triggers the
     * configuration check, which throws "unexpected_error" with error code 1234 when it fails,
     * while "10599" passes untouched. `throw e` compiles against the `TPIException` clause because
     * only that checked type can come from the try block. A non-numeric version is rethrown as a
     * runtime exception.
     */
    public void versionAndConfigValidation(String serverUrl, String apiKey) throws TPIException {
        try {
            String version = service.getSDPMSPVersion(serverUrl, apiKey);
            if(version != null && (!version.equals("")) && Long.parseLong(version)>= 10600L) {
                if(!isOpManagerConfiguredInSDP(serverUrl, apiKey)) {
                    throw new TPIException((String) TPIConstants.TPI_ERROR_CODES.get("unexpected_error"), 1234); // Config failure and version failure codes
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if( (e.getMessage() != null) && e.getMessage().contains("API key received is not associated to any technician. Authentication failed.")) {
                throw new TPIException(e.getMessage(), 4003);
            }
            else {
                throw e; 
            }
        }
    }
    
    /**
     * True when any entry in associated_applications has the name compared below and a non-null
     * "server". An empty response gives false. Any parse or call failure becomes
     * "err_associated_applications".
     */
    public boolean isOpManagerConfiguredInSDP(String url, String technicianKey) throws TPIException {
        boolean isConfigured = false;
        try {
            JSONObject associatedApplications = service.getAssociatedApplications(url,technicianKey);
            
            if(associatedApplications != null && (!associatedApplications.isEmpty()) ) {
                JSONArray array = associatedApplications.getJSONArray("associated_applications");
                for(int i=0; i<array.length(); i++) {
                    JSONObject appObject = array.getJSONObject(i);
                    if((appObject != null) && (!appObject.isEmpty()) && (appObject.getString("name") != null) && (!appObject.getString("name").equals("")) ) {
                        if(appObject.getString("name").equals("OpManager") && (!appObject.isNull("server"))) {
                            isConfigured = true;
                        }
                    }
                }
            }
            return isConfigured;
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.TPI_ERROR_CODES.get("err_associated_applications"), 7020);
        }
    }
    
    public void removeCustomerAccountMapping() throws TPIException {
        SDPMSPDao.getInstance().removeCustomerAccountMapping();
    }
    
    /**
     * Expects a JSON array of {customerId, accountId, accountName, probeSiteMapping:[{probeId,
     * siteId, siteName}]}. The whole input is parsed before anything is written, so malformed
     * input leaves the stored mappings unchanged and throws "mapping_update_failure".
     */
    public void updateCustomerAccountMapping(String mappingData) throws TPIException {
        try {
            List<OPMMSPSDPMSPMapping> mappingList = new ArrayList<>();
            JSONArray array = new JSONArray(mappingData);
            for(int i=0; i<array.length(); i++) {
                OPMMSPSDPMSPMapping mapping = new OPMMSPSDPMSPMapping();
                JSONObject object = array.getJSONObject(i);
                OPMMSPCustomer customer = new OPMMSPCustomer();
                customer.setCustomerId(object.getLong("customerId"));
                SDPMSPAccount account = new SDPMSPAccount();
                account.setAccountId(object.getLong("accountId"));
                account.setAccountName(object.getString("accountName"));
                
                mapping.setCustomer(customer);
                mapping.setAccount(account);
                
                JSONArray probeSiteArray = object.getJSONArray("probeSiteMapping");
                Map<OPMMSPProbe, SDPMSPSite> probeSiteMap = new HashMap<>();
                for(int j=0; j<probeSiteArray.length(); j++) {
                    JSONObject probeSiteObject = probeSiteArray.getJSONObject(j);    
                    probeSiteMap.put(new OPMMSPProbe(probeSiteObject.getLong("probeId")), new SDPMSPSite(probeSiteObject.getLong("siteId"),probeSiteObject.getString("siteName")));
                }
                mapping.setProbeSiteMap(probeSiteMap);
                mappingList.add(mapping);
            }
            SDPMSPDao.getInstance().updateMappingsInDB(mappingList);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("mapping_update_failure"),7020);
        }
    }
   
   public Properties getMappedAccountForCustomer(long customerId) throws TPIException {
        return SDPMSPDao.getInstance().getMappedAccountForCustomer(customerId);
   }
   
   public Properties getMappedSiteForProbe(long customerId, long probeId) throws TPIException {
        return SDPMSPDao.getInstance().getMappedSiteForProbe(customerId, probeId);
   }

   public void updateSDPMSPNPMapping(Map<String, String> propsMap, Row profileIdRow) {
        SDPMSPDao.getInstance().updateSDPMSPNPMapping(propsMap, profileIdRow);
   }
   
   /**
    * Loads the category, priority, group and status lists for one account and site. When the
    * server reports the account or site as not found, the stored account names are refreshed
    * before the error is thrown. The caller still gets "ticket_fields_fetch_fail" and must ask
    * again.
    */
   public JSONObject getMSPDefaultLogATicketValues(String accountName, String siteName) throws TPIException {
        JSONObject object = new JSONObject();
        try {
            object.put("categoryList", service.getMSPCategories(accountName, siteName).toJSONArray());
            object.put("priorityList", service.getMSPPriorities().toJSONArray());
            object.put("groupList", service.getMSPGroups(accountName, siteName).toJSONArray());
            object.put("statusList", service.getMSPStatus().toJSONArray());
            return object;
        }
        catch (Exception e) {
            e.printStackTrace();
            if(e.getMessage().contains("Account with the specified name not found") || e.getMessage().contains("is not found in the account")) {
                 refreshAccountNames();
            }
            throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);            
        }
   }
   
   public JSONObject getMSPSubCategories(String accountName, String siteName, String categoryName) throws TPIException {
        JSONObject object = new JSONObject();
           try {
               object.put("subCategoryList", service.getMSPSubCategories(accountName, siteName, categoryName));
               return object;
           }
        catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);            
        }
   }
     
   public JSONObject getMSPItems(String accountName, String siteName, String subcategoryID) throws TPIException {
        JSONObject object = new JSONObject();
        try {
            object.put("itemList", service.getMSPItems(accountName, siteName, subcategoryID).toJSONArray());
            return object;
        }
     catch (Exception e) {
        e.printStackTrace();
         throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);    
     }
   }
   
   /**
    * On newer MSP servers the technicians come from the V3 group call, which uses only the group
    * id, not the account or site.
    */
   public JSONObject getMSPTechnicians(String accountName, String siteName, String groupid) throws TPIException {
       JSONObject object = new JSONObject();
       try {
           if(SDPConstants.isLatestSDPMSP) {
               JSONArray responseArray = getTechniciansArray(groupid);
               object.put("technicianList", responseArray);
           }
           else {
               object.put("technicianList", service.getMSPTechnicians(accountName, siteName, groupid).toJSONArray());
           }
           return object;
       }
       catch (Exception e) {
           e.printStackTrace();
           throw new TPIException((String)TPIConstants.SDP_MSP_ERROR_CODES.get("ticket_fields_fetch_fail"), 7020);    
       }
   }
   
   /**
    * Gives an empty `Properties` on any failure, so callers cannot tell "no mapping" from an
    * error.
    */
   public Properties getMappedCustomerForProfile(long profileId) {
        try {
             Properties retProp = SDPMSPDao.getInstance().getMappedCustomerForProfile(profileId);
             return retProp;
        }
        catch (Exception e) {
            e.printStackTrace();
            return new Properties();
        }
   }

   /**
    * Fetches every account and its sites from the server and rewrites the stored names from them.
    * It returns true on success and throws otherwise.
    */
   public boolean refreshAccountNames() throws TPIException {
        try {
            TPIModelList<SDPMSPAccount> accounts = service.getMSPAccounts(service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey());
            for(TPIModelInterface iterator : accounts) {
                SDPMSPAccount account = (SDPMSPAccount) iterator;
                account.setSiteList(service.getMSPSites(service.getTpiSettings().getServerURL(), service.getTpiSettings().getApikey(),account.getAccountName()));
            }
            SDPMSPDao.getInstance().reUpdateAccountNames(accounts);
            return true;
        }
         catch (Exception e) {
            e.printStackTrace();
           throw new TPIException("Error while updating the account and site names", 7020);
        }
   }
   
   /**
    * Looks up the existing ticket for this entity, time and profile; the clear check below treats
    * 0 as no ticket. The open and close status names come from the caller's props. With
    * `refreshNames`, the account and site names are resolved from stored ids instead of the props.
    * "Clear" closes a mapped ticket and returns null. Other severities create or update the ticket
    * through `processRequest`.
    */
   public JSONObject sendMSPRequest(String severity,Properties props,String entity, String time, String profileId, boolean refreshNames) throws TPIException {
       try {
           long requestId = SDPMSPDao.getInstance().getRequestId(entity,Long.parseLong(time),Long.parseLong(profileId));
           SDPRequest request = new SDPRequest(requestId, props.getProperty("title"), props.getProperty("ticketCategory"), props.getProperty("ticketSubcategory"), props.getProperty("ticketItem"), props.getProperty("ticketTechnician"), props.getProperty("ticketGroup"), props.getProperty("ticketPriority"), props.getProperty("ticketDescription"), service.getTpiSettings().getUserName(), entity, time, "", "");
           request.setAccountName(props.getProperty("accountName"));
           request.setSiteName(props.getProperty("siteName"));
           request.setStatus(props.getProperty("openStatusName"));
           request.setCloseStatus(props.getProperty("closeStatusName"));
           
           if(refreshNames) {
               request.setAccountName(SDPMSPDao.getInstance().getAccountNameFromId(Long.parseLong(props.getProperty("accountId"))));
               request.setSiteName(SDPMSPDao.getInstance().getSiteNameFromId(Long.parseLong(props.getProperty("siteId"))));
           }

           if(severity.equalsIgnoreCase("Clear")) { //close the request here
               if(requestId != 0) {
                    closeRequest(request);
               }
               return null;
           }
           
           SDPRequest responseObject = processRequest(request, profileId);
           if(responseObject != null && responseObject.getwoId() != null) {
           getService().getTpilogout().log(Level.INFO,"SDP-MSP::  Ticket raised in SDP-MSP - "+ responseObject.getwoId());
           return responseObject.toJSONObject();
           }
           return null;
       }
       catch (TPIException ex) {
           // An account or site that no longer matches by name triggers a name refresh and a
           // second call with `refreshNames` true. The result of that call is not passed back;
           // this call returns null.
           if( (ex.getMessage() != null) && (ex.getMessage().contains("Account with the specified name not found") || ex.getMessage().contains("is not found in the account")) ) {//refresh the account names and try one more time
                try {
                    boolean areAccountNamesRefreshed = refreshAccountNames();
                    if(areAccountNamesRefreshed) {
                        sendMSPRequest(severity, props, entity, time, profileId, true);
                    }
                    return null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
           }
           else {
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
    * Sets the ticket to the configured close status. The local mapping is removed only when the
    * status took effect and reopening is off. With reopening on, the mapping is kept so
    * `processRequest` can reopen the same ticket later.
    */
   public SDPRequest closeRequest(SDPRequest request) throws TPIException {
       try {
           SDPRequest closedRequest = service.updateRequestStatus(request.getwoId(), request.getCloseStatus());
           if(closedRequest.getStatus().equals(request.getCloseStatus()) && (!Boolean.parseBoolean(service.getTpiSettings().getTPIPropValueWithKey("ReopenTicket")))) {
                SDPMSPDao.getInstance().removeExistingRequestIDMapping(request.getwoId());
           }
           return closedRequest;
       }
       catch (Exception e) {
           e.printStackTrace();
           throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
       }
   }
   
   /**
    * For a mapped ticket that no longer exists on the server, it drops the mapping and creates a
    * new ticket. For a closed ticket, it either reopens it and adds a note, or replaces it. For an
    * open ticket, it adds the description as a note. An unmapped alarm gets a new ticket. Only the
    * create paths return a request and store its entity, time and profile; the others return null.
    * Error code 5404 raises the UI alert and returns null.
    */
   public SDPRequest processRequest(SDPRequest request, String profileId) throws TPIException {
       SDPRequest responseObject = null;
          try {
                long requestId = request.getwoId();
                if(requestId != 0l) {//Check if this has the mapping
                    if((!service.isMSPRequestPresent(request))) {//mapping present, but request ID not present
                        getService().getTpilogout().log(Level.INFO,"SDP-MSP::  Ticket has been removed in SDP MSP. Hence removing mapping - "+ request.getwoId());
                        SDPMSPDao.getInstance().removeExistingRequestIDMapping(requestId);
                        responseObject = service.addMSPRequest(request);
                        if(request.getEntity() != null && request.getTime() != null) {
                           SDPMSPDao.getInstance().addRequestDetailsTODB(responseObject.getwoId(), request.getEntity(), Long.parseLong(request.getTime()), Long.parseLong(profileId));
                        }
                    }
                    else {
                        // "Closed" means the server's current status name equals the configured
                        // close status name exactly.
                        boolean isRequestClosed = service.getMSPRequestDetails(requestId).getStatus().equals(request.getCloseStatus());
                        if(isRequestClosed) {//Check if the request is closed or not
                            getService().getTpilogout().log(Level.INFO,"SDP-MSP::  Ticket has been closed in SDP MSP. Hence removing mapping - "+ request.getwoId());
                            if(Boolean.parseBoolean(service.getTpiSettings().getTPIPropValueWithKey("ReopenTicket"))) {
                                request.setRequester(null);
                                service.reopenMSPTicket(request, requestId); //reopen the closed ticket
                                SDPNotes notes = new SDPNotes();
                                notes.setWoID(Long.toString(request.getwoId()));
                                notes.setNotesText(request.getDescription());
                                service.updateMSPRequest(notes); //add notes
                                getService().getTpilogout().log(Level.INFO,"SDP-MSP::  Ticket reopened and notes added - "+ request.getwoId());
                            }
                            else {
                                SDPMSPDao.getInstance().removeExistingRequestIDMapping(request.getwoId());
                                responseObject = service.addMSPRequest(request);
                                if(request.getEntity() != null && request.getTime() != null) {
                                    SDPMSPDao.getInstance().addRequestDetailsTODB(responseObject.getwoId(), request.getEntity(), Long.parseLong(request.getTime()), Long.parseLong(profileId));
                                }
                            }
                        }
                        else {
                            SDPNotes notes = new SDPNotes();
                            notes.setWoID(Long.toString(request.getwoId()));
                            notes.setNotesText(request.getDescription());
                            service.updateMSPRequest(notes);
                            getService().getTpilogout().log(Level.INFO,"SDP-MSP::  Ticket notes added - "+ request.getwoId());
                        }
                    }
              }
            else {
               responseObject = service.addMSPRequest(request);
               if(request.getEntity() != null && request.getTime() != null) {
                          SDPMSPDao.getInstance().addRequestDetailsTODB(responseObject.getwoId(), request.getEntity(), Long.parseLong(request.getTime()), Long.parseLong(profileId));
                    }
           }
          isSDPConnected=true;
          }
          catch(TPIException ex) {
              if(ex.getErrorCode().intValue() == 5404) {
                   sendSDPUIAlert();
              }else{
            	  throw ex;
              }
          }
          catch(Exception e) {
              e.printStackTrace();
              throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("connection_err"), 7020);
          }
      return responseObject;
      }
   
   	/**
   	 * Adds a signature line to ticket text. It uses the rebranded product name when rebranding
   	 * props exist, and the default name below otherwise.
   	 */
   	public String getRequestSignatureString() {
   		String productName = "OpManager MSP";
   		Properties props = RebrandingUtil.getInstance().getRebrandProps();
   		if(props != null && !props.isEmpty()) {
   			productName = props.getProperty("productName");
   		}
   		return "\n -------------- "+(String)TPIConstants.SDP_MSP_INFO_CODE.get("auto_message")+productName; 
   	}
   	
	/**
	 * Uses the first non-empty account name from the given JSON; if there is none, the last value
	 * read is used. A test request is created with the given key and URL instead of the stored
	 * settings. Its creator is returned as the user name and the request is then deleted. Any
	 * failure, including a missing accountName key, becomes "update_failure".
	 */
	public String createTestRequest(String accountData, String apiKey, String serverUrl) throws TPIException {
		String userName = "";
		try {
			String accountName = "";
			JSONArray array = new JSONArray(accountData);
			for(int i=0; i< array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				accountName = object.getString("accountName");
				if(accountName != null && (!accountName.equals(""))) {
					break;
				}
			}
			SDPRequest request = new SDPRequest();
			request.setAccountName(accountName);
			request.setDescription("Test Request from OpManager");
			request.setSubject("Test Request from OpManager");
			request.setRequester("administrator");
			request.setStatus("Open");
			
			SDPRequest responseObject  = service.addMSPRequest(request, apiKey, serverUrl);//Work based on obtaining the request ID to test the connection
			if(responseObject != null) {
				userName = responseObject.getCreatedBy();
				SDPMSPAPIHandler.deleteMSPRequest(getService().getHttpClient(), responseObject.getwoId(), serverUrl, apiKey);
			}
			return userName;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String)TPIConstants.SDP_ERROR_CODES.get("update_failure"), 7020);
		}
	}

	/**
	 * Joins the first message with its "fields" array and/or "field" value. For example, message
	 * "Invalid" with field "subject" gives "Invalid subject". The org.json `get` throws when
	 * response_status is absent, so null comes back only for a response_status without a usable
	 * first message.
	 */
	public  String getV3ErrorMessage(String responseString)
	{
		JSONObject errmsgObj = new JSONObject(responseString);
		String msg = null;
		if( (errmsgObj.get("response_status")!=null)&& (errmsgObj.getJSONObject("response_status").has("messages") )&& (errmsgObj.getJSONObject("response_status").getJSONArray("messages").length()!=0) &&(errmsgObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).has("message")) )
		{
			msg=  errmsgObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message")+" ";
			if(errmsgObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).has("fields"))
				msg+=errmsgObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONArray("fields");
			if(errmsgObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).has("field"))
				msg+=errmsgObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field");
		}
			return msg;
		}
    /**
     * True when REST settings have no props, no stored version, or a version below 11000, and also
     * on any error such as a non-numeric version. For example, "10500" gives true and "11000"
     * gives false. There are no settings, or MSP settings, gives false.
     */
    public boolean showSDPUpgradeWarning() {
        try {
            if(service.getTpiSettings() == null) {
                return false;
            }
            if(service.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) {
                return false;
            }
            List<TPIProps> propsList = service.getTpiSettings().getTpiProps();
            if(propsList == null || propsList.isEmpty()) {
                return true;
            }
            String version = service.getTpiSettings().getTPIPropValueWithKey("SDPVersion");
            if(version == null || version.isEmpty() || (Long.parseLong(version) < 11000)) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * True only when the configured product is the MSP REST one and `validateSDPMSPVersion` turned
     * the alert on. Missing service, settings or product name all give false.
     */
    public boolean showSDPMSPConfigAlert() {
        try {
            if((service == null) || (service.getTpiSettings() == null) || (service.getTpiSettings().getProductName() == null) || (service.getTpiSettings().getProductName().equals("")) || (!service.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) || (!SDPConstants.showSDPMSPConfigAlert)) {
                return false;
            }
            return true;       
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Repeats the version step of the connection test: a version at or above `SDP_V3_VERSION`
     * turns on the V3 admin flag, which is never turned off here. Errors are printed, and the
     * static version keeps whatever was last assigned.
     */
    public void checkSDPVersion(String url, String apiKey) {
        try {
            sdpVersion = getService().getSDPVersion(url, apiKey);
            if (sdpVersion != null && !sdpVersion.isEmpty()) {
                if(Long.parseLong(sdpVersion)>=SDPConstants.SDP_V3_VERSION) {
                     SDPConstants.isSDPAdminApiV3 = true;
                }
            }
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
