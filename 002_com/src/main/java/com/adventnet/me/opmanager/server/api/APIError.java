/*
 * Sends API error replies. The void helpers each pair a fixed numeric code with a localized text
 * from NmsUtil.GetString and pass both to sendResponse, while the ...Msg methods return the text
 * alone. sendResponse normalizes the request URI, picks JsonResponse for the JSON API paths and
 * XmlResponse for the rest, and lets that object build and write the body. The second sendResponse
 * overload skips that choice and writes a JSON error object directly. The class has no fields, so
 * calls share no state.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIError {

    public static String genErrMsg() {
        return NmsUtil.GetString("webclient.api.xml.generr");
    }

    /**
     * authFailed passes in the apiKey request parameter. Null means none was sent and gives the
     * not-available text; any other value, an empty one included, gives the authentication-failed
     * text.
     */
    public static String authFailMsg(String apiKey) {
        if (apiKey == null) {
            return NmsUtil.GetString("webclient.api.xml.apikeynotavialable");
        }
        return NmsUtil.GetString("webclient.api.xml.authfailed");
    }

    /**
     * A present token is substituted as argument 0 of the localized pattern through MessageFormat.
     */
    public static String pluginAuthFailMsg(String authtoken) {
        if (authtoken == null) {
            return NmsUtil.GetString("webclient.api.xml.authtokennotavialable");
        } else {
            return MessageFormat.format(NmsUtil.GetString("webclient.api.xml.pluginauthfailed"), authtoken);
        }
    }

    public static String unKnownURLErrMsg() {
        return NmsUtil.GetString("webclient.api.xml.urlincorrect");
    }

    public static String urlBlockedMsg() {
        return NmsUtil.GetString("webclient.api.xml.blockedurl");
    }

    public static String unSupportedMethodMsg(String method) {
        return MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"), method);
    }

    public static void genError(HttpServletRequest request, HttpServletResponse response) {
        // Code 5000 is also used for auth, privilege and probe failures, so only the message text
        // tells these cases apart.
        sendResponse(request, response, 5000, genErrMsg());
    }

    public static void authFailed(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5000, authFailMsg(request.getParameter("apiKey")));
    }

    public static void pluginAuthFailed(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5000, pluginAuthFailMsg(request.getParameter("APM_AUTHTOKEN")));
    }

    public static void unKnownURLErr(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5002, unKnownURLErrMsg());
    }

    public static void urlBlocked(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5004, urlBlockedMsg());
    }

    /**
     * Any method other than POST, such as GET or PUT, is told to use POST.
     */
    public static void unSupportedMethod(HttpServletRequest request, HttpServletResponse response) {
        // Suggest the other method than the one that was used
        sendResponse(request, response, 5005, unSupportedMethodMsg(request.getMethod().equals("POST") ? "GET"
                : "POST"));
    }

    public static void unAuthorizedAccess(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.noprivilege"));
    }

    public static void opmeePostBlockErr(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5000, NmsUtil.GetString("Post request is blocked from Central to Probe"));
    }

    public static void opmeeRequestInvalid(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5000, NmsUtil.GetString("Invalid key request is invoked from Central"));
    }

    public static String dbLockedMsg() {
        return NmsUtil.GetString("webclient.api.json.dblocked");
    }

    public static void dbLocked(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5012, dbLockedMsg());
    }

    public static String internalAPIMsg() {
        return NmsUtil.GetString("webclient.api.json.internalapi");
    }

    public static void internalAPI(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5013, internalAPIMsg());
    }

    public static void maintenanceMode(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 4999, NmsUtil.GetString("webclient.api.json.maintenance"));
    }

    /**
     * Example: /client//api/json/alarms matches the double-slash pattern, becomes
     * /client/api/json/alarms, and is answered by JsonResponse; /api/xml/alarms gets XmlResponse.
     */
    public static void sendResponse(HttpServletRequest request, HttpServletResponse response, int respCode, String msg) {
        String uri = request.getRequestURI();
        // matches() needs the whole URI to fit, which the .* on both sides allows; URIs without a
        // // pair skip the rewrite.
        Boolean uriContainsDoubleSlash = Pattern.compile("(.*)//(.*)").matcher(uri).matches();
        if (uriContainsDoubleSlash) {
            // Collapses each run of slashes to one so the prefix tests below still match. Only
            // this local copy changes, not the request.
            uri = uri.replaceAll("(/)+", "/");
        }
        // The prefix tests are case sensitive, so /API/json falls back to XML.
        APIResponse resp = (uri.startsWith("/api/json") || uri.startsWith("/client/api/json") || uri.startsWith("/apmplugin/api/json")) ? new JsonResponse()
                : new XmlResponse();
        resp.sendResponse(response, resp.getErrorResponse(respCode, msg));
    }

    /**
     * Produces {"error": {..., "code": respCode}}. The caller's respBody object itself gains the
     * code key, overwriting any code it already held.
     */
    public static void sendResponse(HttpServletResponse response, int respCode, JSONObject respBody) throws Exception {
        // Type and encoding are set before getWriter because the servlet API ignores an encoding
        // that is set after the writer has been obtained.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        JSONObject jsonResponse = new JSONObject();
        respBody.put("code", respCode);
        jsonResponse.put("error", respBody);

        response.getWriter().write(jsonResponse.toString());
    }

    public static void urlBlockedForBase(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5500, urlBlockedMsgForBase());
    }

    /**
     * The text depends on NmsUtil.isOPMStandardEdition at call time.
     */
    public static String urlBlockedMsgForBase() {
        if (NmsUtil.isOPMStandardEdition) {
            return NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition");
        } else {
            return NmsUtil.GetString("webclient.api.standardedition.blockedurl");
        }
    }

    public static void urlBlockedForLite(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5800, urlBlockedMsgForLite());
    }

    public static String urlBlockedMsgForLite() {
        return NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
    }

    /**
     * The probe a central request is forwarded to could not be connected.
     */
    public static void probeNotReachable(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5000, NmsUtil.GetString("webclient.api.probe.notreachable"));
    }

    /**
     * The probe answered a forwarded request with a failure.
     */
    public static void probeRequestFailed(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 5000, NmsUtil.GetString("webclient.api.probe.requestfailed"));
    }

}
