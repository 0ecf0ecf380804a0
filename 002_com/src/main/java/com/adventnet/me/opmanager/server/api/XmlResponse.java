/*
 * Renders REST API results as XML and writes them to the servlet response. The alarm,
 * plugin-event, device-list and add-device methods read data that must already be in the inherited
 * prop map under fixed keys. Each builds an XML fragment from that data and passes it to
 * sendResponse, which adds the XML declaration, wraps the fragment in a response root and writes
 * it. When their input is empty, the three list methods send one localized message element instead
 * of an empty container. The generate, info and error helpers only return fragments and write
 * nothing themselves.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlResponse extends APIResponse {

    /**
     * List of active alarms
     * @param params
     * @param request
     * @param response
     * @throws DataAccessException
     */
    @Override
    public void listAlarmsResponse(final APIRequestParams params, final HttpServletRequest request,
            final HttpServletResponse response) throws DataAccessException {
        // A list must already be stored under alarmList; the empty check below handles an empty
        // list, but a missing entry gives null, and isEmpty would then throw a
        // NullPointerException.
        List<Map> alarmList = (List<Map>) prop.get("alarmList");
        // With no alarms, a message element is sent instead of an empty alarms element. The
        // localized text is appended as is, not passed through cdata.
        if (alarmList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<message>").append(NmsUtil.GetString("webclient.api.listalarms.notfound")).append("</message>");
            sendResponse(response, sb.toString());
            // Returning here keeps the response from being written a second time with an empty
            // alarms element.
            return;
        }
        // The document is used only to create elements; none of them is attached to it.
        Document doc = XmlUtil.createDocument();
        Element alarm = null;
        Element alarms = doc.createElement("alarms");
        for (Map map : alarmList) {
            alarm = doc.createElement("alarm");
            // Each map entry becomes one attribute, so a map such as {severity=Critical, id=5}
            // yields an alarm element with severity="Critical" and id="5". Map keys are unique, so
            // no attribute is set twice. A null key or value throws a NullPointerException on
            // toString.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                alarm.setAttribute(entry.getKey().toString(), entry.getValue().toString());
            }
            alarms.appendChild(alarm);
        }
        sendResponse(response, alarms.toString());
    }

    /**
     * Sends the plugin events as XML, grouped by plugin
     *
     * @param params
     * @param request
     * @param response
     * @throws DataAccessException
     */
    @Override
    public void listPluginEventResponse(final APIRequestParams params, final HttpServletRequest request,
            final HttpServletResponse response) throws DataAccessException {
        // Expects a map from plugin name to that plugin's event properties under pluginEventMap.
        // As with the other list methods, a missing entry fails at isEmpty rather than reaching
        // the no-data message.
        Map<String, Collection<Properties>> pluginEventMap = (Map<String, Collection<Properties>>) this.prop.get("pluginEventMap");
        if (pluginEventMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<message>").append(NmsUtil.GetString("webclient.fault.eventlist.nodata")).append("</message>");
            sendResponse(response, sb.toString());
            return;
        }
        Document doc = XmlUtil.createDocument();
        Element event = null;
        Element plugin = null;
        Element events = doc.createElement("events");
        for (Map.Entry<String, Collection<Properties>> entry : pluginEventMap.entrySet()) {
            // The plugin name itself becomes the element name, so each key must be a legal XML
            // name. Otherwise the DOM createElement call throws a DOMException.
            plugin = doc.createElement(entry.getKey());
            for (Properties prop : entry.getValue()) {
                event = doc.createElement("event");
                // Every Properties object must hold both x and y. A missing one returns null, and
                // toString then throws a NullPointerException, which aborts the whole response.
                // For example, x=10 and y=20 give an event element with x="10" and y="20" under
                // its plugin element.
                event.setAttribute("x", prop.get("x").toString());
                event.setAttribute("y", prop.get("y").toString());
                plugin.appendChild(event);
            }
            // Plugins are appended in the map's iteration order. Each plugin element is a direct
            // child of events and holds only its own events.
            events.appendChild(plugin);
        }
        sendResponse(response, events.toString());
    }

    /**
     * List of devices
     *
     * @param params
     * @param request
     * @param response
     * @throws DataAccessException
     */
    @Override
    public void listDeviceResponse(final APIRequestParams params, final HttpServletRequest request,
            final HttpServletResponse response) throws DataAccessException {
        // Reads the list stored under deviceList in the inherited prop map. Each entry is one
        // device's attribute map.
        List<Map> deviceList = (List<Map>) prop.get("deviceList");
        if (deviceList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Unlike the alarm and plugin branches, the text is held in a local first. The message
            // is still inserted without cdata.
            String message = NmsUtil.GetString("webclient.api.listdevices.notfound");
            sb.append("<message>").append(message).append("</message>");
            sendResponse(response, sb.toString());
            return;
        }
        Document doc = XmlUtil.createDocument();
        Element device = null;
        Element devices = doc.createElement("devices");
        for (Map deviceMap : deviceList) {
            device = doc.createElement("device");
            // As with alarms, each key and value pair becomes an attribute of the device element,
            // in the map's iteration order.
            for (Map.Entry entry : (Set<Map.Entry>) deviceMap.entrySet()) {
                device.setAttribute(entry.getKey().toString(), entry.getValue().toString());
            }
            devices.appendChild(device);
        }
        sendResponse(response, devices.toString());
    }

    /**
     * This Method sends the details of the added device
     *
     * @param request
     * @param response
     * @param params
     * @throws DataAccessException
     */
    @Override
    public void addDeviceResponse(final APIRequestParams params, final HttpServletRequest request,
            final HttpServletResponse response) throws DataAccessException {
        // There is no empty check here: an empty map yields an empty device element inside the
        // response root, and a missing deviceMap entry throws a NullPointerException in the loop.
        Map<Object, Object> deviceMap = (Map<Object, Object>) prop.get("deviceMap");
        StringBuilder sb = new StringBuilder();
        Object tagName = null;
        sb.append("<device>");
        for (Map.Entry entry : deviceMap.entrySet()) {
            tagName = entry.getKey();
            // The markup is built as text rather than through DOM. Each key is written raw as both
            // opening and closing tag names, and only the value goes through cdata. A key name
            // with value router1, for example, becomes a name element whose content is
            // cdata(router1).
            sb.append("<").append(tagName).append(">").append(cdata(entry.getValue())).append("</").append(tagName).append(">");
        }
        sb.append("</device>");
        sendResponse(response, sb.toString());
    }

    /**
     * Method for sending XML response
     *
     * @param response
     * @param xmlData
     */
    @Override
    public void sendResponse(final HttpServletResponse response, final String xmlData) {
        try {
            StringBuilder sb = new StringBuilder();
            // The content type with its charset is set before getWriter, because a servlet
            // container fixes the writer's encoding when the writer is obtained. Reversing the
            // order would leave the output unencoded as UTF-8.
            response.setContentType("text/xml;charset=UTF-8");
            PrintWriter out = response.getWriter();
            // The declaration is added only here, so fragments passed in must not carry their own.
            // Every fragment ends up as the single child content of a response element.
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            sb.append("<response>").append(xmlData).append("</response>");
            out.println(sb.toString());
            // Flushing commits the response, so headers cannot be changed after this call.
            out.flush();
        } catch (Exception ex) {
            // Any failure, including one from getWriter, is only logged. The caller gets no
            // exception and the client may receive a partial or empty body.
            OpManagerLogger.printErr(1, "REST API:sendXmlResponse:: Exception occurred " , ex);
        }
    }

    @Override
    public String generateResponse(final String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<result>");
        sb.append("<message>").append(cdata(message)).append("</message>");
        sb.append("</result>");
        return sb.toString();
    }

    @Override
    public String getInfoResponse(final String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Info>");
        sb.append("<message>").append(cdata(message)).append("</message>");
        sb.append("</Info>");
        return sb.toString();
    }

    @Override
    public String getErrorResponse(final int errCode, final String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<error>");
        sb.append("<code>").append(errCode).append("</code>");
        sb.append("<message>").append(cdata(message)).append("</message>");
        sb.append("</error>");
        return sb.toString();
    }

    /**
     * Package-private delegate to APIUtil.cdata, used by the fragment builders for message and
     * device values.
     */
    String cdata(Object content) {
        return APIUtil.cdata(content);
    }

    @Override
    public void getInfraDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getInfraResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getBusinessDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getBusinessViewResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getAlarmListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getDownDevicesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getPingResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception { 
    }

    @Override
    public void getTraceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {        
    }

    @Override
    public void alarmOperationsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {        
    }

    @Override
    public void getAnnotationResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getWorkflowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void wfTriggerResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void addNotesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void allUrlResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void allVoipMetricResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void allWanMetricResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void dataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void listInterfaceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void alarmsTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void imagesTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void changeImageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void inventoryTabsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws DataAccessException {
    }

    @Override
    public void deviceDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void alarmPropertiesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void listRacksResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void listFloorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getFloorDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void updateFloorResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void listCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void listGraphNamesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getWidgetDataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getDashboardListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getWidgetsListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void listUsersResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getPollsPerSecResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void deleteDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getDataCollectionRowListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getActualScheduleRateResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void getSystemSettingseResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void listL2MapsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void alarmModuleOperation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void AdminConfigResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void VendorMonitorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getLanguageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

    }

    @Override
    public void pluginEvtListViewResp(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getReportsDataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getMapResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void getListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    @Override
    public void listStorageCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

}
